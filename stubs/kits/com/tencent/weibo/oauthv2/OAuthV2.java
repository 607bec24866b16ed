/*
 * Stand-in for the Tencent Weibo open-platform SDK v2 (com.tencent.weibo.oauthv2.OAuthV2), which no
 * Maven registry serves and whose service has closed. It holds the OAuth 2 state of one Tencent
 * Weibo sign-in. Nothing in this build authorises it: getStatus() stays non-zero (not authorised)
 * unless a test's own call sets it to 0 with setStatus.
 */
package com.tencent.weibo.oauthv2;

import java.io.Serializable;

/**
 * OAuth 2 parameters and result of a Tencent Weibo sign-in. Serializable, because it travels as the
 * "oauth" extra to and from OAuthV2AuthorizeWebView.
 */
public class OAuthV2 implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Status of a sign-in that has not succeeded. */
	public static final int STATUS_NOT_AUTHORIZED = 1;

	private String redirectUri;
	private String clientId;
	private String clientSecret;
	private String accessToken = "";
	private String openid = "";
	private String expiresIn = "";
	private int status = STATUS_NOT_AUTHORIZED;

	public OAuthV2(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	/** Lifetime of the access token in seconds, as text ("" when unknown). */
	public String getExpiresIn() {
		return expiresIn;
	}

	/** 0 when the sign-in succeeded, anything else when it did not. */
	public int getStatus() {
		return status;
	}

	/**
	 * For tests only: nothing in this build calls it. A test sets 0 (with an access token and openid)
	 * to play a successful sign-in.
	 */
	public void setStatus(int status) {
		this.status = status;
	}
}
