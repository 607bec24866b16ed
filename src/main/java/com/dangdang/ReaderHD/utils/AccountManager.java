/*
 * Keeps the login state in the SharedPreferences of a ConfigManager: the username, the token, the
 * token's save time and a logged-in flag. checkTokenValid needs all of these to be present and the
 * token to be under a day old. saveLoginResult writes them, then syncs the user's cart into the
 * DbUserService table and broadcasts the new token. removeLoginResult first writes the current
 * cart to the user's row, then drops the token keys and broadcasts the removal.
 */
package com.dangdang.ReaderHD.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.dangdang.ReaderHD.database.DbUserService;
import com.dangdang.ReaderHD.log.LogM;

public class AccountManager
{
	private Context context;
	private final String KEY_USERNAME = "username";
	private final String KEY_TOKEN = "token";
	private final String KEY_TOKEN_BIRTHDAY = "token_birthday";
	/**
	 * token有效期，一天
	 * 24 * 60 * 60 * 1000 
	 * */
	private final long TOKEN_VALID_PERIOD = 24 * 60 * 60 * 1000;
	private final String KEY_LOGINED_FLAG = "logined";
	
	private ConfigManager config;
	
	public AccountManager(Context context)
	{
		this(context, new ConfigManager(context.getApplicationContext()));
	}
	
	public AccountManager(Context context, ConfigManager config)
	{
		this.context = context;
		this.config = config;
	}
	
	public boolean checkTokenValid()
	{
		boolean isLogin = config.getPreferences().getBoolean(KEY_LOGINED_FLAG, false);
		
		// All three must hold. A token saved at 1,000,000 ms stays valid until just before
		// 87,400,000; at exactly that time the strict comparison fails.
		return isLogin && getToken() != null && getTokenBirthday() + TOKEN_VALID_PERIOD > System.currentTimeMillis();
	}
	
	/**
	 * Clears only the flag: the token and its time remain readable through getToken, but
	 * checkTokenValid returns false.
	 */
	public void markLogout()
	{
		SharedPreferences.Editor editor = config.getEditor();
		
		editor.remove(KEY_LOGINED_FLAG);
		
		editor.commit();
	}
	
	/**
	 * Leaves the username and the logged-in flag stored; checkTokenValid still fails afterwards
	 * because the token is gone.
	 */
	public void removeLoginResult()
	{
		saveRemoveLoginData();
		
		SharedPreferences.Editor editor = config.getEditor();
		
		editor.remove("init_cartId");
		editor.remove("prompt_num");
		editor.remove(KEY_TOKEN);
		editor.remove(KEY_TOKEN_BIRTHDAY);
		editor.commit();
		if(context!=null){
			Intent intent = new Intent();
			intent.setAction("com.dd.ReaderHD_change_del_token");
			context.sendBroadcast(intent);
		}
	}
	
	public String getUsername()
	{
		return config.getPreferences().getString(KEY_USERNAME, null);
	}
	
	public String getToken()
	{
		return config.getPreferences().getString(KEY_TOKEN, null);
	}
	
	public long getTokenBirthday()
	{
		// Returns -1 when no token was ever saved.
		return config.getPreferences().getLong(KEY_TOKEN_BIRTHDAY, -1);
	}
	
	public ConfigManager getConfig()
	{
		return config;
	}
	
	/**
	 * 将登陆后的结果保存到数据表中
	 */
	public void saveLoginData()
	{
		DbUserService dbUserData = new DbUserService(context);
		dbUserData.open();
		String login_name = getUsername();
		// 转义单引号，防止SQL注入
		Cursor cursor = dbUserData.fetchData("user_name='" + String.valueOf(login_name).replace("'", "''") + "' ");
		if (cursor != null)
		{
			// No row for this user: insert one with the current cart id and count, or an empty id
			// and 0 if there is no cart id.
			if (!cursor.moveToFirst())
			{
				// 没有记录
				String cartId = DROSUtility.getCartId();
				int cartNum = DROSUtility.getCartNum();
				if(cartId!=null){
					dbUserData.insertData(login_name, cartId, cartNum);
				}else{
					dbUserData.insertData(login_name, "", 0);
				}
			}else{
				long key_id = cursor.getLong(cursor.getColumnIndex("_id"));
				String cart_id = cursor.getString(cursor.getColumnIndex("cart_id"));
				String cartId = DROSUtility.getCartId();
				int cartNum = DROSUtility.getCartNum();
				// An existing row is updated only when its stored cart id is null or empty, so a
				// row that already has a cart is left unchanged.
				if(cart_id == null || cart_id.equals("")){
					dbUserData.updateData(key_id, login_name, cartId, cartNum);
				}
			}
		}
		if (cursor != null)
		{
			cursor.close();
		}
		dbUserData.close();
	}
	
	/**
	 * 保存用户名和token，并标记为已登录
	 */
	public void saveLoginResult(String username, String token)
	{
		LogM.d("saveLoginResult.." + username);
		SharedPreferences.Editor editor = config.getEditor();
		
		editor.putString(KEY_USERNAME, username);
		editor.putString(KEY_TOKEN, token);
		// The token's 24-hour validity counts from this moment.
		editor.putLong(KEY_TOKEN_BIRTHDAY, System.currentTimeMillis());
		editor.putBoolean(KEY_LOGINED_FLAG, true);
		editor.commit();
		//保存用户名到数据库
		saveLoginData();
		if (context != null)
		{
			Intent intent = new Intent();
			intent.setAction("com.dd.ReaderHD_change_new_token");
			context.sendBroadcast(intent);
		}
	}
	/**
	 * 退出登录时将购物车信息更新到数据表中
	 */
	public void saveRemoveLoginData()
	{
		DbUserService dbUserData = new DbUserService(context);
		dbUserData.open();
		String login_name = getUsername();
		// 转义单引号，防止SQL注入
		Cursor cursor = dbUserData.fetchData("user_name='" + String.valueOf(login_name).replace("'", "''") + "' ");
		// Logout only updates an existing row and never inserts one; with no current cart id the
		// row is left unchanged.
		if (cursor != null && cursor.moveToFirst())
		{
			int cartNum = DROSUtility.getCartNum();
			String cartId = DROSUtility.getCartId();
			if (cartId != null)
			{
				long key_id = cursor.getLong(cursor.getColumnIndex("_id"));
				dbUserData.updateData(key_id, login_name, cartId, cartNum);
			}
		}

		if (cursor != null)
		{
			cursor.close();
		}
		dbUserData.close();
	}
}
