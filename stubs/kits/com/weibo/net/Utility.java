/*
 * Stand-in for the Sina Weibo Android SDK v1 (com.weibo.net.Utility), which no Maven registry serves.
 * Only setStrictMode() is called (ReaderSettingActivity.onCreate). In the SDK it relaxes StrictMode
 * so that its network calls may run on the main thread; the Weibo stand-in makes no network calls,
 * so there is nothing to relax and the policy is left as it is.
 */
package com.weibo.net;

/**
 * Static helpers of the Sina SDK.
 */
public class Utility {

	public static void setStrictMode() {
	}
}
