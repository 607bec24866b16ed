/*
 * Stand-in for the Sina Weibo Android SDK v1 (com.weibo.net.Weibo), which no Maven registry serves and
 * whose API has been withdrawn. There is no Sina sign-in page and no Sina server in this build, and
 * nothing is sent anywhere:
 * - authorize() refuses (WeiboException) unless a session token has been set with setAccessToken.
 *   The app itself only ever sets null (ReaderSettingActivity), so only a test's own call can make
 *   it authorise.
 * - update/upload/showUser refuse (WeiboException) without a token; with one they answer as the
 *   service would for an accepted call, without posting anything.
 * Users: ReaderSettingActivity (getInstance, setAccessToken) and service/SinaWeiboService.
 */
package com.weibo.net;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sina Weibo client singleton: the current session token, sign-in and the calls the app makes.
 */
public class Weibo {

	private static Weibo sInstance;

	private AccessToken mAccessToken;

	public static synchronized Weibo getInstance() {
		if (sInstance == null) {
			sInstance = new Weibo();
		}
		return sInstance;
	}

	/** Sets (or, with null, drops) the session token. */
	public void setAccessToken(AccessToken token) {
		mAccessToken = token;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	/**
	 * Signs the user in and returns the session token. The stand-in shows no sign-in page: it returns
	 * the token already set with setAccessToken, and refuses when there is none.
	 */
	public AccessToken authorize(Activity activity) throws WeiboException {
		if (mAccessToken == null) {
			throw new WeiboException("Sina Weibo sign-in is not available: not authorised");
		}
		return mAccessToken;
	}

	/** Posts a text status. Returns the service's JSON answer. */
	public String update(Context context, AccessToken token, String status) throws WeiboException {
		checkToken(token);
		return answer("text", status);
	}

	/** Posts a text status with the picture at picPath. Returns the service's JSON answer. */
	public String upload(Context context, AccessToken token, String picPath, String status) throws WeiboException {
		checkToken(token);
		return answer("text", status);
	}

	/** Returns the JSON profile of user uid ("screen_name" is the nickname, unknown here). */
	public String showUser(Context context, AccessToken token, String uid) throws WeiboException {
		checkToken(token);
		return answer("screen_name", "");
	}

	private void checkToken(AccessToken token) throws WeiboException {
		if (token == null || token.getToken() == null || token.getToken().length() == 0) {
			throw new WeiboException("not authorised");
		}
	}

	private String answer(String key, String value) throws WeiboException {
		try {
			JSONObject json = new JSONObject();
			json.put(key, value);
			return json.toString();
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage());
		}
	}
}
