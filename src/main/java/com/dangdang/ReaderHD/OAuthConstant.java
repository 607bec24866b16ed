/*
 * Reads and writes one Weibo account's switch, token, expiry, id and nickname in a
 * SharedPreferences file named by weiboId, opened in private mode (0).
 */
package com.dangdang.ReaderHD;

import android.content.Context;
import android.content.SharedPreferences;

import com.dangdang.ReaderHD.domain.WeiboInfo;

public class OAuthConstant {

  /**  微博   **/
  public static WeiboInfo getWeiBoSwitchState(Context context, String weiboId) {
	    // Missing keys come back as their defaults: switch off, empty token, id and nickname, and
	    // an expiry of "0".
	    WeiboInfo info = new WeiboInfo();
		SharedPreferences sp = context.getSharedPreferences(weiboId, 0);
		info.setmSwitch(sp.getBoolean("switch_state", false));
		info.setmToken(sp.getString("weibo_token", ""));
		info.setmExpires(sp.getString("weibo_token_expires", "0"));
		info.setmNickName(sp.getString("weibo_nick_name", ""));
		info.setmId(sp.getString("weibo_id", ""));
		return info;
	}

	public static void updateWeiboInfo(Context context, String weiboId, WeiboInfo info) {
		SharedPreferences sp = context.getSharedPreferences(weiboId, 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("switch_state", info.ismSwitch());
		editor.putString("weibo_token", info.getmToken());
		editor.putString("weibo_token_expires", info.getmExpires());
		editor.putString("weibo_id", info.getmId());
		editor.putString("weibo_nick_name", info.getmNickName());
		// commit writes the values synchronously before returning.
		editor.commit();
	}

	public static void updateWeiboNickName(Context context, String weiboId, String nickName) {
		SharedPreferences sp = context.getSharedPreferences(weiboId, 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("weibo_nick_name", nickName);
		editor.commit();
	}
}
