/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which no Maven registry
 * serves. Only the calls made by com.dangdang.ReaderHD.umeng.UmengStatistics are here. Analytics is
 * switched off in this build: every call returns at once and nothing is recorded or sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

/**
 * Umeng usage statistics: session start/end, error reports and custom events. Records nothing.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEventBegin(Context context, String eventId) {
	}

	public static void onEventEnd(Context context, String eventId) {
	}
}
