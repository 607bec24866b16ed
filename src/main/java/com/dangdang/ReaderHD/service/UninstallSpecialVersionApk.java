/*
 * On construction, posts a check to a Handler, which runs it later on the constructing thread's
 * looper. The check reads the channel from ConfigManager and, only for SPECIAL_UMENG_CHANNEL,
 * scans the installed packages for one with name PHONE_PACKAGENAME, a version name found in
 * PHONE_VERSIONNAME and a version code from 23 to 25. When such a package is found, it shows a
 * CommonDialog whose confirm button starts the system uninstall screen for that package.
 */
package com.dangdang.ReaderHD.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.uiframework.CommonDialog;
import com.dangdang.ReaderHD.utils.ConfigManager;

import java.util.List;

/**
 * 卸载专用版本的当当阅读
 */

public class UninstallSpecialVersionApk
{

	private Context mContext;// 全局Context

	public static final String PHONE_PACKAGENAME = "com.dangdang.reader";
	/**
	 * Read by isSpecialApk with a substring test, not split on commas.
	 */
	public static final String PHONE_VERSIONNAME = "1.2.3,1.2.4,1.2.5";
	public static final String SPECIAL_UMENG_CHANNEL = "40073";

	public UninstallSpecialVersionApk(Context context)
	{
		this.mContext = context;
		checkSpecialVersionDangdangReader();
	}

	/**
	 * @功能描述 检查特殊包名、特殊版本号的当当阅读
	 */
	public void checkSpecialVersionDangdangReader()
	{
		// new Handler() binds to the current thread's Looper, so the constructor must run on a
		// thread that has one. The post defers the check until the constructor and the current
		// message have finished.
		Handler handler = new Handler();
		Runnable runable = new Runnable()
		{
			
			@Override
			public void run()
			{
				unInstallSpecialDangdangReader();
			}
		};
		handler.post(runable);
	}

	/**
	 * @功能描述 卸载特殊的当当阅读
	 */
	public void unInstallSpecialDangdangReader()
	{
		ConfigManager manager = new ConfigManager(mContext);
		String channel = manager.getChannelId();
		// Puts the constant first, so a null channel simply fails the check.
		if (SPECIAL_UMENG_CHANNEL.equals(channel))
		{
			if (containSpecialApk(mContext))
			{
				// 对用户说明
				unInstallTipDialog();
			}
		}

	}

	/**
	 * @功能描述 卸载当当阅读的提示对话框
	 */
	protected void unInstallTipDialog()
	{
		final CommonDialog builder = new CommonDialog(mContext, R.style.dialog_commonbg);
		builder.setTitleInfo(mContext.getString(R.string.jw_string_good_tip));
		builder.setTitleIcon(R.drawable.tip_waring);
		builder.setInfo(mContext.getString(R.string.jw_string_uninstall_special_tip));
		builder.setSureButtonText(mContext.getString(R.string.jw_string_uninstall_special_apk));
		// Hides the cancel area, leaving the confirm button as the only action.
		builder.findViewById(R.id.make_cancel_layout).setVisibility(View.GONE);
		builder.setOnSureClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				builder.dismiss();
				unInstallSpecialApk();
			}
		});
		builder.show();
	}

	/**
	 * @功能描述 卸载阅读低版本
	 */
	public void unInstallSpecialApk()
	{
		// Targets the same package name as PHONE_PACKAGENAME. ACTION_DELETE opens the system
		// uninstall prompt; the user still has to confirm it there.
		Uri packageURI = Uri.parse("package:com.dangdang.reader");
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		// 开启卸载
		mContext.startActivity(uninstallIntent);
	}

	/**
	 * @功能描述 是否含有要删除的包
	 * 
	 * @return 判断当前apk是否是特定的apk（按包名和版本号）
	 */
	public boolean containSpecialApk(Context context)
	{
		boolean b = false;
		PackageManager pManager = context.getPackageManager();
		// Stops at the first matching package; b stays false if the list has no match.
		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++)
		{
			PackageInfo pak = paklist.get(i);
			if (isSpecialApk(pak.packageName, pak.versionName, pak.versionCode))
			{
				b = true;
				break;
			}
		}
		return b;
	}

	/** 判断当前apk是否是特定的apk */
	public boolean isSpecialApk(String pName, String versionN, int vCode)
	{
		boolean tag = false;
		if (versionN != null && pName != null)
		{
			boolean pnboolean = PHONE_PACKAGENAME.equals(pName);
			// A substring check: "1.2.4" is found inside the list string and passes. The version
			// code must also fall within 23 to 25 for the result to be true.
			boolean vnboolean = PHONE_VERSIONNAME.contains(versionN);
			if (pnboolean && vnboolean)
			{
				if (vCode >= 23 && vCode <= 25)
				{
					tag = true;
				}
			}
		}
		return tag;
	}
}
