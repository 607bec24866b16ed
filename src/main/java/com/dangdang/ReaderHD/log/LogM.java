package com.dangdang.ReaderHD.log;

import android.util.Log;

/**
 * 日志工具，输出到 android.util.Log。
 * <p>
 * 静态方法 LogM.d/e/i/v/w(tag, msg) 直接按 tag 输出；只给 msg 时用默认 tag。
 * 每个类也可以用 LogM.getLog(X.class) 得到自己的 logger，tag 为类名（可用 setOrderTag 改）。
 * logger 的方法第一个参数是这一行的开关：true 总是输出，false 只在 {@link #DEBUG} 打开时输出。
 */
public final class LogM {

	/** 调试开关：打开后 logger 里开关为 false 的行也输出 */
	public static boolean DEBUG = false;

	private static final String DEFAULT_TAG = "ReaderHD";

	private String mTag;

	private LogM(String tag) {
		mTag = tag;
	}

	public static LogM getLog(Class<?> clazz) {
		return new LogM(clazz.getSimpleName());
	}

	/** 改变这个 logger 输出时用的 tag */
	public void setOrderTag(String tag) {
		mTag = tag;
	}

	// ====================================================== 静态 tag 方法

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void d(String msg) {
		Log.d(DEFAULT_TAG, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(DEFAULT_TAG, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	// ====================================================== 按类的 logger

	public void d(boolean print, String msg) {
		if (print || DEBUG) {
			Log.d(mTag, String.valueOf(msg));
		}
	}

	public void i(boolean print, String msg) {
		if (print || DEBUG) {
			Log.i(mTag, String.valueOf(msg));
		}
	}

	public void v(boolean print, String msg) {
		if (print || DEBUG) {
			Log.v(mTag, String.valueOf(msg));
		}
	}

	public void w(boolean print, String msg) {
		if (print || DEBUG) {
			Log.w(mTag, String.valueOf(msg));
		}
	}
}
