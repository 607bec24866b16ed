/*
 * Stand-in for the Tencent Weibo open-platform SDK v2 (com.tencent.weibo.oauthv2.OAuthV2Client), which
 * no Maven registry serves. Only getQHttpClient() is called (CommentActivity, ReaderSettingActivity),
 * to shut the shared HTTP client's connections down.
 */
package com.tencent.weibo.oauthv2;

import com.tencent.weibo.utils.QHttpClient;

/**
 * Static OAuth 2 helper of the Tencent SDK; here it only hands out the shared HTTP client.
 */
public class OAuthV2Client {

	private static final QHttpClient sQHttpClient = new QHttpClient();

	public static QHttpClient getQHttpClient() {
		return sQHttpClient;
	}
}
