/*
 * Stand-in for the Tencent Weibo open-platform SDK v2 posting API (com.tencent.weibo.api.TAPI), which
 * no Maven registry serves and whose service has closed. Nothing is sent anywhere. Without an
 * authorised OAuthV2 (status 0 and an access token, which only a test's own call can produce) add and
 * addPic answer as the service did for a refused call: JSON whose "ret" is not "0". With one they
 * answer "ret" "0" without posting anything. Caller: CommentActivity.sendTencentWeibo.
 */
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tencent Weibo "t" (post) API: post text, or text with a picture.
 */
public class TAPI {

	private final String oauthVersion;

	public TAPI(String oauthVersion) {
		this.oauthVersion = oauthVersion;
	}

	/** Posts text. Returns the service's JSON answer in the given format. */
	public String add(OAuthV2 oauth, String format, String content, String clientip) throws Exception {
		return answer(oauth);
	}

	/** Posts text with the picture at picpath. Returns the service's JSON answer. */
	public String addPic(OAuthV2 oauth, String format, String content, String clientip, String picpath) throws Exception {
		return answer(oauth);
	}

	public void shutdownConnection() {
	}

	private String answer(OAuthV2 oauth) throws JSONException {
		JSONObject json = new JSONObject();
		boolean authorized = oauth.getStatus() == 0 && oauth.getAccessToken() != null
				&& oauth.getAccessToken().length() > 0;
		if (authorized) {
			json.put("ret", "0");
			json.put("msg", "ok");
		} else {
			json.put("ret", "3");
			json.put("errcode", 36);
			json.put("msg", "not authorised (" + oauthVersion + ")");
		}
		return json.toString();
	}
}
