/*
 * Static wrappers that forward lifecycle, event and error calls to MobclickAgent. Error reporting
 * is the only call that is conditional.
 */
package com.dangdang.ReaderHD.umeng;

import android.content.Context;

import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.umeng.analytics.MobclickAgent;

/**
 * 友盟统计的封装类
 */
public class UmengStatistics {

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    public static void onError(Context context) {
        // Error reporting is skipped while DangdangConfig.mIsTestEnv is true.
        if (!DangdangConfig.mIsTestEnv) {
            MobclickAgent.onError(context);
        }
    }

    /**
     * Should be paired with onEventEnd using the same event string.
     */
    public static void onEventBegin(Context context, String event) {
        MobclickAgent.onEventBegin(context, event);
    }

    public static void onEventEnd(Context context, String event) {
        MobclickAgent.onEventEnd(context, event);
    }

    public static void onEvent(Context context, String event_id) {
        MobclickAgent.onEvent(context, event_id);
    }
}
