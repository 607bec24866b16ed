/*
 * Wraps one private SharedPreferences file and derives the device and app identity values that
 * requests carry. Every instance opens the same file, so a value written through one instance is
 * seen by all. The channel id is cached in a static field, and the RSA key pair is generated at
 * most once and then kept in that file. Every method that writes a value does so through commit,
 * so the write has finished before the method returns.
 */
package com.dangdang.ReaderHD.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * 应用配置：包装应用的 SharedPreferences（文件 {@link #PREFERENCES_NAME}），并给出设备和应用的身份
 * （设备 id、MAC、系统版本、版本名、服务器版本、渠道号、活动号），以及本机的 RSA 密钥对。
 * 其他类直接从 getPreferences() 读写各自的键。
 */
public class ConfigManager {

	/** 应用配置文件名 */
	public static final String PREFERENCES_NAME = "dangdang_reader_hd";

	private static final String KEY_DEVICE_ID = "device_id";
	private static final String KEY_RSA_PUBLIC = "rsa_public_key";
	private static final String KEY_RSA_PRIVATE = "rsa_private_key";
	private static final String KEY_MSG_PRE_QUERY_DATE = "msg_pre_query_date";
	private static final String KEY_CURRENT_DATA_IN_SDCARD = "current_data_in_sdcard";
	private static final String KEY_INIT_IN_SDCARD = "init_data_in_sdcard";
	private static final String KEY_BOOK_RECOMMEND = "book_recommend_switch";

	/** manifest 中渠道号的 meta-data 名 */
	private static final String META_CHANNEL = "UMENG_CHANNEL";
	/** manifest 中没有渠道号时用的渠道号 */
	private static final String DEFAULT_CHANNEL_ID = "10000";
	/** 活动号：本版本不参加活动 */
	private static final String ACTIVITY_ID = "0";
	/** 客户端使用的服务器接口版本 */
	private static final String SERVER_VERSION = "1.0";
	private static final int RSA_KEY_SIZE = 1024;

	/**
	 * Shared by every instance and filled by the first getChannelId call; later calls never read
	 * the manifest again, so the process keeps its first result.
	 */
	private static String sChannelId;

	private final Context mContext;
	private final SharedPreferences mPreferences;

	public ConfigManager(Context context) {
		mContext = context;
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public SharedPreferences getPreferences() {
		return mPreferences;
	}

	/** 新的 Editor，调用方自己 commit */
	public SharedPreferences.Editor getEditor() {
		return mPreferences.edit();
	}

	/** 渠道号：manifest meta-data UMENG_CHANNEL，没有时用默认渠道号 */
	public String getChannelId() {
		if (sChannelId == null) {
			String channel = DEFAULT_CHANNEL_ID;
			try {
				ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(
						mContext.getPackageName(), PackageManager.GET_META_DATA);
				// 纯数字的值在 Bundle 里是 Integer
				if (info.metaData != null && info.metaData.get(META_CHANNEL) != null) {
					// String.valueOf also accepts the Integer that a numeric meta-data value
					// becomes, so a channel such as 10001 comes back as the string "10001".
					channel = String.valueOf(info.metaData.get(META_CHANNEL));
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Cached even when the lookup failed, so a NameNotFoundException leaves the default
			// channel in place for the rest of the process.
			sChannelId = channel;
		}
		return sChannelId;
	}

	public String getActivityId() {
		return ACTIVITY_ID;
	}

	/**
	 * 设备 id：系统的 ANDROID_ID；取不到时用第一次生成并保存在配置里的随机 id。
	 */
	public String getDeviceId() {
		String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// An empty ANDROID_ID is treated like a missing one and falls back to the stored id.
		if (id == null || id.length() == 0) {
			id = mPreferences.getString(KEY_DEVICE_ID, null);
			if (id == null) {
				// A random UUID without its dashes is 32 hex characters; it is committed at once
				// so every later call on this device returns the same value.
				id = UUID.randomUUID().toString().replace("-", "");
				getEditor().putString(KEY_DEVICE_ID, id).commit();
			}
		}
		return id;
	}

	/** WLAN 的 MAC 地址，取不到时为 null */
	public String getDeviceMacAddress() {
		WifiManager wifi = (WifiManager) mContext.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info == null ? null : info.getMacAddress();
	}

	public String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/** Base64（NO_WRAP）的 X.509 公钥，第一次用时生成密钥对 */
	public String getPublicKey() {
		// Generation runs inside this call when no key is stored yet, so the first caller may wait
		// for RSA key generation.
		makeKeyPair();
		return mPreferences.getString(KEY_RSA_PUBLIC, null);
	}

	/** Base64（NO_WRAP）的 PKCS#8 私钥，与 getPublicKey 是一对 */
	public String getPrivateKey() {
		makeKeyPair();
		return mPreferences.getString(KEY_RSA_PRIVATE, null);
	}

	/** 生成本机的 RSA 密钥对并保存，只做一次 */
	private void makeKeyPair() {
		// Locks on the class rather than the instance because every ConfigManager wraps the same
		// file; two instances calling at once would otherwise both find no key and write different
		// pairs.
		synchronized (ConfigManager.class) {
			// Only the private key is checked; both keys are written in the same commit, so its
			// presence implies the public key too.
			if (mPreferences.contains(KEY_RSA_PRIVATE)) {
				return;
			}
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(RSA_KEY_SIZE);
				KeyPair pair = generator.generateKeyPair();
				getEditor()
						.putString(KEY_RSA_PUBLIC, Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP))
						.putString(KEY_RSA_PRIVATE, Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP))
						.commit();
			} catch (NoSuchAlgorithmException e) {
				// Wrapped as an unchecked exception so getPublicKey and getPrivateKey need no
				// throws clause.
				throw new IllegalStateException(e);
			}
		}
	}

	public String getServerVesion() {
		return SERVER_VERSION;
	}

	/** 应用的版本名，取不到时为 "" */
	public String getVersionName() {
		String name = null;
		try {
			name = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A package that reports no versionName and a failed lookup both yield the empty string,
		// never null.
		return name == null ? "" : name;
	}

	/** 上次查看个人消息的时间，没有时为 0 */
	public long getMsgPreQueryDate() {
		return mPreferences.getLong(KEY_MSG_PRE_QUERY_DATE, 0);
	}

	public void setMsgPreQueryDate(long date) {
		// Each setter builds a fresh editor and commits synchronously, so the new value is stored
		// before the call returns.
		getEditor().putLong(KEY_MSG_PRE_QUERY_DATE, date).commit();
	}

	/** 书籍数据当前是否在 SD 卡上 */
	public boolean isCurrentDataInSdcard() {
		return mPreferences.getBoolean(KEY_CURRENT_DATA_IN_SDCARD, false);
	}

	public void setCurrentDataInSdcard(boolean inSdcard) {
		getEditor().putBoolean(KEY_CURRENT_DATA_IN_SDCARD, inSdcard).commit();
	}

	/** 第一次启动时书籍数据放在哪里 */
	public void setInitInSdcard(boolean inSdcard) {
		getEditor().putBoolean(KEY_INIT_IN_SDCARD, inSdcard).commit();
	}

	/** 书架推荐位是否打开，默认打开 */
	public boolean isOpenBookRecommend() {
		return mPreferences.getBoolean(KEY_BOOK_RECOMMEND, true);
	}

	public void setBookRecommendSwitch(boolean open) {
		getEditor().putBoolean(KEY_BOOK_RECOMMEND, open).commit();
	}
}
