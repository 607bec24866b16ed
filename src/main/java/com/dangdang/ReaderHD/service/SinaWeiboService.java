package com.dangdang.ReaderHD.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dangdang.ReaderHD.OAuthConstant;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.WeiboInfo;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.utils.SystemLib;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;

import org.json.JSONObject;

import java.io.File;
import java.util.Date;

/**
 * 新浪微博服务：授权、发微博、取昵称。
 * Wraps the com.weibo.net SDK for CommentActivity and ReaderSettingActivity. A successful sign-in is
 * stored under "sina_weibo" (OAuthConstant) and reported by broadcast: with
 * setForReaderSettings(true) as {@link #ACTION_AUTHORITY_SUCCEED} with extras token/expires/uid, with
 * setForReaderSettings(false) (comment screen) as {@link #ACTION_AUTHORIZE_SUCCEED}. A refused
 * sign-in broadcasts {@link #ACTION_CANCEL_WEIBO}, so the settings switch falls back to the stored state.
 */
public class SinaWeiboService {

	private static final LogM logger = LogM.getLog(SinaWeiboService.class);

	public static final String WEIBO_ID = "sina_weibo";
	/** Sign-in succeeded, for ReaderSettingActivity (extras token, expires, uid). */
	public static final String ACTION_AUTHORITY_SUCCEED = "hd_sina_weibo_authority_succeed";
	/** Sign-in succeeded, for CommentActivity. */
	public static final String ACTION_AUTHORIZE_SUCCEED = "hd_sina_weibo_authorize_succeed";
	/** Sign-in refused or cancelled. */
	public static final String ACTION_CANCEL_WEIBO = "default_cancel_weibo";

	private Activity mActivity;
	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/** true: report for the reader settings screen; false: for the comment screen. */
	private boolean mForReaderSettings;

	public SinaWeiboService(Activity activity) {
		mActivity = activity;
		mContext = activity.getApplicationContext();
	}

	public void setForReaderSettings(boolean b) {
		mForReaderSettings = b;
	}

	/**
	 * Starts the Sina sign-in. On success the token is stored (switch on, expiry in ms since the
	 * epoch) and the broadcast chosen by setForReaderSettings is sent; otherwise "default_cancel_weibo".
	 */
	public void authorizeSina() {
		AccessToken token;
		try {
			token = Weibo.getInstance().authorize(mActivity);
		} catch (WeiboException e) {
			printLog("authorizeSina refused: " + e.getMessage());
			SystemLib.showTip(mContext, R.string.read_set_sinamicro_fail);
			mContext.sendBroadcast(new Intent(ACTION_CANCEL_WEIBO));
			return;
		}
		Weibo.getInstance().setAccessToken(token);

		// expires_in is in seconds; the stored expiry is an absolute time in ms
		long expiresIn = 0;
		String expiresText = token.getExpiresIn();
		if (expiresText != null && expiresText.trim().length() > 0) {
			expiresIn = Long.parseLong(expiresText.trim()) * 1000;
		}
		String expires = String.valueOf(new Date().getTime() + expiresIn);

		WeiboInfo info = OAuthConstant.getWeiBoSwitchState(mContext, WEIBO_ID);
		info.setmSwitch(true);
		info.setmToken(token.getToken());
		info.setmExpires(expires);
		info.setmId(token.getUid());
		OAuthConstant.updateWeiboInfo(mContext, WEIBO_ID, info);
		OAuthConstant.updateWeiboNickName(mContext, WEIBO_ID, getSinaUserNickName(token.getUid()));
		SystemLib.showTip(mContext, R.string.read_set_sinamicro_success);

		Intent intent;
		if (mForReaderSettings) {
			intent = new Intent(ACTION_AUTHORITY_SUCCEED);
			intent.putExtra("token", token.getToken());
			intent.putExtra("expires", expires);
			intent.putExtra("uid", token.getUid());
		} else {
			intent = new Intent(ACTION_AUTHORIZE_SUCCEED);
		}
		mContext.sendBroadcast(intent);
	}

	/**
	 * Posts content to Sina Weibo, with the picture at picPath when that file exists. Runs off the
	 * main thread and shows the outcome as a tip.
	 */
	public void sendInfoBySina(final String content, final String picPath) {
		final AccessToken token = getToken();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					String result;
					if (picExist(picPath)) {
						result = Weibo.getInstance().upload(mContext, token, picPath, content);
					} else {
						result = Weibo.getInstance().update(mContext, token, content);
					}
					printLog("sendInfoBySina result=" + result);
					ok = true;
				} catch (WeiboException e) {
					printLog("sendInfoBySina failed: " + e.getMessage());
				}
				final int tip = ok ? R.string.jw_string_comment_share_tip_succeed
						: R.string.jw_string_comment_share_tip_fail;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						SystemLib.showTip(mContext, tip);
					}
				});
			}
		}).start();
	}

	/** The Sina nickname ("screen_name") of user uid, or "" when it cannot be read. */
	public String getSinaUserNickName(String uid) {
		try {
			String result = Weibo.getInstance().showUser(mContext, getToken(), uid);
			return new JSONObject(result).optString("screen_name", "");
		} catch (Exception e) {
			printLog("getSinaUserNickName failed: " + e.getMessage());
			return "";
		}
	}

	/** Whether path names an existing file. */
	public boolean picExist(String path) {
		return path != null && new File(path).isFile();
	}

	/** The current session token, or the stored one when this run has not signed in. */
	private AccessToken getToken() {
		AccessToken token = Weibo.getInstance().getAccessToken();
		if (token == null) {
			WeiboInfo info = OAuthConstant.getWeiBoSwitchState(mContext, WEIBO_ID);
			if (!"".equals(info.getmToken())) {
				token = new AccessToken(info.getmToken(), null, info.getmId());
			}
		}
		return token;
	}

	private void printLog(String log) {
		logger.d(false, log);
	}
}
