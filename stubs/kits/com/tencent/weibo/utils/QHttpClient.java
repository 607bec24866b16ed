/*
 * Stand-in for the Tencent Weibo open-platform SDK v2 HTTP client (com.tencent.weibo.utils.QHttpClient),
 * the return type of OAuthV2Client.getQHttpClient(). The Tencent stand-ins open no connections, so
 * there is nothing to shut down.
 */
package com.tencent.weibo.utils;

/**
 * Shared HTTP client of the Tencent SDK. Opens no connections in this build.
 */
public class QHttpClient {

	public void shutdownConnection() {
	}
}
