/*
 * Maps the stored reader background choice to a drawable resource, an ARGB color int or a hex
 * color string. All three lookups read the "read_backgroud" key from the private "pref_read"
 * preferences. That key holds a flag from "1" to "5", and each lookup picks the matching entry
 * from parallel constant sets. getSharePrefValue reads any other key from the same file. Nothing
 * here writes the preference.
 */
package com.dangdang.ReaderHD.epubreader;

import android.content.Context;
import android.content.SharedPreferences;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.log.LogM;

public class ReadChangeBackgroud {
	public static final String TAG = "ReadChangeBackgroud";
	
	/**
	 * Opaque ARGB forms of the hex strings below, numbered by the same flag.
	 */
	public static final int BACKGROUD_COLOR_1 = 0xFF000000;
	public static final int BACKGROUD_COLOR_2 = 0xFFFFFFFF;
	public static final int BACKGROUD_COLOR_3 = 0xFFDAC7AF;
	public static final int BACKGROUD_COLOR_4 = 0xFFFCE1E7;
	public static final int BACKGROUD_COLOR_5 = 0xFFC8EDCC;
	

	public static final String BACKGROUD_COLOR_RGB_1 = "#000000";
	public static final String BACKGROUD_COLOR_RGB_2 = "#ffffff";
	public static final String BACKGROUD_COLOR_RGB_3 = "#dac7af";
	public static final String BACKGROUD_COLOR_RGB_4 = "#fce1e7";
	public static final String BACKGROUD_COLOR_RGB_5 = "#c8edcc";

	public static final String PREF_READ = "pref_read";
	public static final String PREF_KEY_BACKGROUND = "read_backgroud";
	
	public static final String BACKGROUD_FLAG_1 = "1";
	public static final String BACKGROUD_FLAG_2 = "2";
	public static final String BACKGROUD_FLAG_3 = "3";
	public static final String BACKGROUD_FLAG_4 = "4";
	public static final String BACKGROUD_FLAG_5 = "5";
	
	public static final int BACKGROUD_RES_ID_1 = R.drawable.backgroud_1_bg;
	public static final int BACKGROUD_RES_ID_2 = R.drawable.backgroud_2_bg;
	public static final int BACKGROUD_RES_ID_3 = R.drawable.backgroud_3_bg;
	public static final int BACKGROUD_RES_ID_4 = R.drawable.backgroud_4_bg;
	public static final int BACKGROUD_RES_ID_5 = R.drawable.backgroud_5_bg;
	
	public static final String KEY_RES_ID = "bg_res_id";
	public static final String KEY_BG_ICON = "bg_icon";
	public static final String KEY_BG_ICON_LABEL = "bg_label";
	public static final String KEY_BG_ICON_FLAG = "bg_icon_flag";
	
	public static String getSharePrefValue(Context context,String key){
		SharedPreferences sPreferences = context.getSharedPreferences(PREF_READ, Context.MODE_PRIVATE);
		// Returns null when the key has never been stored.
		String value = sPreferences.getString(key, null);
		return value;
	}

	public static int getBackgroundResID(Context context){
		SharedPreferences sPreferences = context.getSharedPreferences(PREF_READ, Context.MODE_PRIVATE);
		// With no stored flag, or one outside "1" to "5", the result is the flag 2 drawable; for
		// example, "4" gives BACKGROUD_RES_ID_4.
		String bgflag = sPreferences.getString(PREF_KEY_BACKGROUND, BACKGROUD_FLAG_2);
		LogM.d(TAG, "getBackgroundResID:" + bgflag);
		int resid = BACKGROUD_RES_ID_2;
		if(BACKGROUD_FLAG_3.equals(bgflag)){
			resid =  BACKGROUD_RES_ID_3;
		}else if (BACKGROUD_FLAG_1.equals(bgflag)) {
			resid = BACKGROUD_RES_ID_1;
		}else if(BACKGROUD_FLAG_4.equals(bgflag)){
			resid = BACKGROUD_RES_ID_4;
		}else if(BACKGROUD_FLAG_5.equals(bgflag)){
			resid = BACKGROUD_RES_ID_5;
		}
		return resid;
	}

	public static int getBackgroundColor(Context context){
		SharedPreferences sPreferences = context.getSharedPreferences(PREF_READ, Context.MODE_PRIVATE);
		// Same flag lookup as getBackgroundResID; an absent or unknown flag yields 0xFFFFFFFF.
		String bgflag = sPreferences.getString(PREF_KEY_BACKGROUND, BACKGROUD_FLAG_2);
		LogM.d(TAG, "getBackgroundResID:" + bgflag);
		int bgColor = BACKGROUD_COLOR_2;
		if(BACKGROUD_FLAG_3.equals(bgflag)){
			bgColor =  BACKGROUD_COLOR_3;
		}else if (BACKGROUD_FLAG_1.equals(bgflag)) {
			bgColor =  BACKGROUD_COLOR_1;
		}else if(BACKGROUD_FLAG_4.equals(bgflag)){
			bgColor = BACKGROUD_COLOR_4;
		}else if(BACKGROUD_FLAG_5.equals(bgflag)){
			bgColor = BACKGROUD_COLOR_5;
		}
		return bgColor;
	}
	
	public static String getHexBackgroundColor(Context context){
		SharedPreferences sPreferences = context.getSharedPreferences(PREF_READ, Context.MODE_PRIVATE);
		// Here both the preference default and the starting value are flag 3, so an absent or
		// unknown flag yields "#dac7af".
		String bgflag = sPreferences.getString(PREF_KEY_BACKGROUND, BACKGROUD_FLAG_3);
		LogM.d(TAG, "getBackgroundResID:" + bgflag);
		String bgColor = BACKGROUD_COLOR_RGB_3;
		if(BACKGROUD_FLAG_2.equals(bgflag)){
			bgColor = BACKGROUD_COLOR_RGB_2;
		}else if (BACKGROUD_FLAG_1.equals(bgflag)) {
			bgColor = BACKGROUD_COLOR_RGB_1;
		}else if(BACKGROUD_FLAG_4.equals(bgflag)){
			bgColor = BACKGROUD_COLOR_RGB_4;
		}else if(BACKGROUD_FLAG_5.equals(bgflag)){
			bgColor = BACKGROUD_COLOR_RGB_5;
		}
		return bgColor;
	}
}
