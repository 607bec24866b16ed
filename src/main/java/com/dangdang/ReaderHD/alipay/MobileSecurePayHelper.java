/*
 * Checks whether the secure-pay package is installed and, if it is missing, offers to open its
 * app-store page in a dialog. detectMobile_sp gets its answer from isInstalled and shows the
 * dialog only on the false path, so callers can stop the payment flow on false while the user
 * decides. The dialog's Ensure button starts the store activity through the same context the
 * helper was built with.
 */
package com.dangdang.ReaderHD.alipay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.log.LogM;

/**
 * 检查支付宝安全支付服务是否已安装；没有安装时弹框提示用户去安装。
 * 本应用不附带安装包（PartnerConfig.ALIPAY_PLUGIN_NAME），安装交给应用市场。
 */
public class MobileSecurePayHelper {

	private static final String TAG = "MobileSecurePayHelper";

	/** 支付宝安全支付服务的包名 */
	public static final String ALIPAY_PACKAGE = "com.alipay.android.app";

	private Context mContext;

	public MobileSecurePayHelper(Context context) {
		mContext = context;
	}

	/**
	 * @return 已安装时返回true；未安装时弹出安装提示并返回false
	 */
	public boolean detectMobile_sp() {
		// The result is logged and returned either way; returning false does not wait for the
		// user's answer in the dialog.
		boolean installed = isInstalled();
		LogM.d(TAG, "alipay installed: " + installed);
		if (!installed) {
			showInstallConfirmDialog();
		}
		return installed;
	}

	private boolean isInstalled() {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, so reaching
			// the next line means it is installed; other exceptions are not caught here.
			mContext.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 确定后打开应用市场里支付宝安全支付服务的安装页
	 */
	private void showInstallConfirmDialog() {
		new AlertDialog.Builder(mContext)
				.setIcon(R.drawable.infoicon)
				.setTitle(R.string.confirm_install_hint)
				.setMessage(R.string.confirm_install)
				.setPositiveButton(R.string.Ensure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ALIPAY_PACKAGE));
						// NEW_TASK is added because mContext may be any Context, and starting an
						// activity from a non-activity context requires this flag.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.show();
	}
}
