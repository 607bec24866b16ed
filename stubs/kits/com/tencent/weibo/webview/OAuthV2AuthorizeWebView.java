/*
 * Stand-in for the Tencent Weibo open-platform SDK v2 sign-in page
 * (com.tencent.weibo.webview.OAuthV2AuthorizeWebView), which no Maven registry serves and whose
 * service has closed. It does NOT authorise: it shows no page and hands the "oauth" extra back as it
 * came, so its status stays non-zero (not authorised) unless a test's own call set it to 0.
 * Callers: CommentActivity.authronizedTencent and ReaderSettingActivity.authorizeTencent (request 2).
 */
package com.tencent.weibo.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.weibo.oauthv2.OAuthV2;

/**
 * Tencent Weibo OAuth 2 sign-in screen. Finishes at once with result code 2 and the "oauth" extra.
 */
public class OAuthV2AuthorizeWebView extends Activity {

	/** Result code the SDK returns with the "oauth" extra; callers check for it. */
	public static final int RESULT_CODE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OAuthV2 oauth = (OAuthV2) getIntent().getSerializableExtra("oauth");
		Intent data = new Intent();
		data.putExtra("oauth", oauth);
		setResult(RESULT_CODE, data);
		finish();
	}
}
