/*
 * Stand-in for the Sina Weibo Android SDK v1 (com.weibo.net.AccessToken), which no Maven registry
 * serves. It is the session token of a Sina sign-in: the parameter type of Weibo.setAccessToken and
 * what Weibo.authorize hands back. Only members used by ReaderSettingActivity and SinaWeiboService.
 */
package com.weibo.net;

/**
 * A Sina Weibo OAuth access token with its lifetime (seconds, as text) and the user id it belongs to.
 */
public class AccessToken {

	private final String token;
	private final String expiresIn;
	private final String uid;

	public AccessToken(String token, String expiresIn, String uid) {
		this.token = token;
		this.expiresIn = expiresIn;
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public String getExpiresIn() {
		return expiresIn;
	}

	public String getUid() {
		return uid;
	}
}
