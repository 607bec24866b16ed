/*
 * Small static helpers for the payment screens: a one-button alert, a progress dialog that the
 * caller must dismiss, and an info log line. None of them keeps any state.
 */
package com.dangdang.ReaderHD.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.log.LogM;

/**
 * 支付宝支付用到的界面和日志小工具
 */
public class BaseHelper {

	/**
	 * 显示只有一个确定按钮的提示对话框
	 */
	public static void showDialog(Activity context, String title, String message, int iconRes) {
		// The positive button has no listener, so pressing it only closes the dialog.
		new AlertDialog.Builder(context)
				.setIcon(iconRes)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.Ensure, null)
				.show();
	}

	/**
	 * 显示并返回进度对话框
	 */
	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		// The dialog is created and shown at once, and the returned instance is the caller's only
		// handle for dismissing it.
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}

	public static void log(String tag, String info) {
		LogM.i(tag, info);
	}
}
