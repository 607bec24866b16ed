/*
 * Short toasts, the clock time as text, and a rating string rounded to an int.
 */
package com.dangdang.ReaderHD.utils;

import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 提示和简单转换。
 */
public class SystemLib {

	/** 短时间的 Toast 提示 */
	public static void showTip(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showTip(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/** 当前时间 "HH:mm" */
	public static String getTime() {
		return new SimpleDateFormat("HH:mm").format(new Date());
	}

	/** 星级文字转整数，"4" 得 4，"3.6" 得 4；不是数字时为 0 */
	public static int stringToInt(String s) {
		try {
			// Math.round rounds halves up, so "3.5" gives 4; a null s fails at trim, and that
			// NullPointerException is caught like a bad number, giving 0.
			return Math.round(Float.parseFloat(s.trim()));
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
