/*
 * Holds one weibo account binding; each initializer is the unbound value. clear() writes those
 * same values back, so a fresh instance and a cleared one hold identical state.
 */
package com.dangdang.ReaderHD.domain;

/**
 * 微博（新浪/腾讯）绑定状态：开关、token、过期时间、用户 id 和昵称，由 OAuthConstant 存入
 * SharedPreferences。未绑定时 id、token、昵称为 ""，过期时间为 "0"（调用方会对它做 Long.parseLong）。
 */
public class WeiboInfo {

	// 是否开启分享
	private boolean mSwitch = false;

	private String mToken = "";

	// token 过期时间，数字文本
	private String mExpires = "0";

	private String mId = "";

	private String mNickName = "";

	public boolean ismSwitch() {
		return mSwitch;
	}

	public void setmSwitch(boolean mSwitch) {
		this.mSwitch = mSwitch;
	}

	public String getmToken() {
		return mToken;
	}

	public void setmToken(String mToken) {
		this.mToken = mToken;
	}

	public String getmExpires() {
		return mExpires;
	}

	public void setmExpires(String mExpires) {
		this.mExpires = mExpires;
	}

	public String getmId() {
		return mId;
	}

	public void setmId(String mId) {
		this.mId = mId;
	}

	public String getmNickName() {
		return mNickName;
	}

	public void setmNickName(String mNickName) {
		this.mNickName = mNickName;
	}

	/**
	 * 恢复为未绑定状态。
	 */
	public void clear() {
		mSwitch = false;
		mToken = "";
		// Expires goes back to "0", not "", so a later Long.parseLong on it gives 0 instead of
		// throwing NumberFormatException.
		mExpires = "0";
		mId = "";
		mNickName = "";
	}
}
