/*
 * Groups static helpers for the shopping cart, prices, cover addresses and bitmaps, storage
 * directories, hashing and sharing. The private singleton only carries setContext, which stores
 * the application context in a static field. getPreferences and the storage helpers read that
 * field, so setContext must run before them or they fail on a null context. Preferences are
 * reached through a fresh ConfigManager on each call, so the cart values live in the same file as
 * the rest of the app's configuration.
 */
package com.dangdang.ReaderHD.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.database.DbUserService;
import com.dangdang.ReaderHD.network.NetUtils;
import com.tencent.weibo.oauthv2.OAuthV2;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 系统相关的静态工具：购物车状态、价格格式、图片地址、缓存目录、分享、网络、MD5 等。
 * 单例只用来保存应用的 Context（DDAplication 启动时设置），供静态方法使用。
 */
public class DROSUtility {

	/** 配置中购物车 id 的键 */
	private static final String KEY_CART_ID = "init_cartId";
	/** 配置中购物车商品数（购物车按钮上的提示数）的键 */
	private static final String KEY_PROMPT_NUM = "prompt_num";
	/** 配置中购物车登录 id 的键，"2012" 表示还没有生成 */
	private static final String KEY_PERMANENT_ID = "init_permanentId";
	/**
	 * A stored value equal to this sentinel is handled as no id at all, so getPermanentId
	 * generates one.
	 */
	private static final String NO_PERMANENT_ID = "2012";
	/** 大于这个数的商品 id 是电子书，其余是纸书 */
	private static final long EBOOK_ID_MIN = 1900000000L;
	/** 书架封面的宽高比 150:200 */
	private static final int COVER_W = 3;
	private static final int COVER_H = 4;

	private static DROSUtility sInstance;
	private static Context sContext;

	private DROSUtility() {
	}

	public static synchronized DROSUtility getOSUtilityInstance() {
		if (sInstance == null) {
			sInstance = new DROSUtility();
		}
		return sInstance;
	}

	/** 保存应用的 Context；传入 Activity 时只留它的 Application */
	public void setContext(Context context) {
		// Keeping only the application context means the static field does not hold on to an
		// Activity that is passed in.
		sContext = context.getApplicationContext();
	}

	private static SharedPreferences getPreferences() {
		return new ConfigManager(sContext).getPreferences();
	}

	// ====================================================== 购物车

	/** 当前购物车 id，没有时为 null */
	public static String getCartId() {
		return getPreferences().getString(KEY_CART_ID, null);
	}

	/** 当前购物车里的商品数 */
	public static int getCartNum() {
		// Reads the same preference as the button prompt, so setBroughtPrompt changes both values.
		return getBroughtPrompt();
	}

	/** 购物车按钮上的提示数 */
	public static int getBroughtPrompt() {
		return getPreferences().getInt(KEY_PROMPT_NUM, 0);
	}

	public static void setBroughtPrompt(int num) {
		getPreferences().edit().putInt(KEY_PROMPT_NUM, num).commit();
	}

	/**
	 * 已登录用户在 my_order 表中保存的购物车 id；未登录或没有记录时为 ""。
	 */
	public static String getDataBaseCartId(Context context) {
		AccountManager account = new AccountManager(context);
		// Without a valid token there is no user to match, and the database is never opened.
		if (!account.checkTokenValid()) {
			return "";
		}
		String userName = account.getUsername();
		String cartId = null;
		DbUserService dbUser = new DbUserService(context);
		dbUser.open();
		Cursor cursor = dbUser.fetchData(null);
		// Rows are scanned in cursor order and the first row whose user name matches wins; a
		// matching row with a null cart id also yields "".
		while (cursor.moveToNext()) {
			if (userName.equals(cursor.getString(cursor.getColumnIndex(DbUserService.KEY_USER_NAME)))) {
				cartId = cursor.getString(cursor.getColumnIndex(DbUserService.KEY_CART_ID));
				break;
			}
		}
		cursor.close();
		dbUser.close();
		return cartId == null ? "" : cartId;
	}

	/**
	 * 购物车登录 id：第一次用时由时间（yyyyMMddhhmmssSSS）和三个六位随机数生成并保存，以后不变。
	 */
	public static String getPermanentId() {
		SharedPreferences sp = getPreferences();
		String permanentId = sp.getString(KEY_PERMANENT_ID, NO_PERMANENT_ID);
		if (NO_PERMANENT_ID.equals(permanentId)) {
			// Seventeen characters of time plus three six-digit numbers give a 35-character id.
			permanentId = new SimpleDateFormat("yyyyMMddhhmmssSSS").format(new Date())
					+ randomSixDigits() + randomSixDigits() + randomSixDigits();
			sp.edit().putString(KEY_PERMANENT_ID, permanentId).commit();
		}
		return permanentId;
	}

	private static int randomSixDigits() {
		// Math.random() * 800001 truncates to 0..800000, so the result lies in 100000..900000 and
		// always has six digits.
		return (int) (Math.random() * 800001) + 100000;
	}

	/** 商品 id 是否是电子书（电子书 id 大于 1900000000，纸书 id 更小） */
	public static boolean checkEbook(String productId) {
		try {
			// The comparison is strict: "1900000001" is an e-book and "1900000000" is not; null or
			// non-numeric input reaches the catch and counts as not an e-book.
			return Long.parseLong(productId.trim()) > EBOOK_ID_MIN;
		} catch (RuntimeException e) {
			return false;
		}
	}

	// ====================================================== 价格和图片

	/** 分转元，保留两位小数，例如 "1800" 得 "18.00"；不是数字时原样返回，空时为 "" */
	public static String getPrice(String price) {
		if (!Utils.checkStr(price)) {
			return "";
		}
		try {
			// movePointLeft(2) divides by 100 exactly, then setScale rounds half up: "12345" gives
			// "123.45", "5" gives "0.05", and "12.345" gives "0.12".
			return new BigDecimal(price.trim()).movePointLeft(2)
					.setScale(2, RoundingMode.HALF_UP).toPlainString();
		} catch (NumberFormatException e) {
			return price;
		}
	}

	/** 封面地址：有 coverUrl 时就用它，否则用商品 id 拼出服务器上的封面（列表尺寸 _l） */
	public static String getPicUrl(String productId, String coverUrl) {
		if (Utils.checkStr(coverUrl)) {
			return coverUrl;
		}
		return DangdangConfig.getAppHost() + "/cover/" + productId + "_l.jpg";
	}

	/** 原图地址：有 coverUrl 时就用它，否则用商品 id 拼出服务器上的原图（_o） */
	public static String getPicUrlAsOriginal(String productId, String coverUrl) {
		if (Utils.checkStr(coverUrl)) {
			return coverUrl;
		}
		return DangdangConfig.getAppHost() + "/cover/" + productId + "_o.jpg";
	}

	/** 从中间裁出书架封面比例（3:4）的新图，原图不变 */
	public static Bitmap clipBitmap(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
		int clipW = w;
		// First tries the full width with a matching 4:3 height; if the image is too short for
		// that, it uses the full height instead. A 300x500 image gives 300x400 with top 50; a
		// 600x600 image gives 450x600 with left 75.
		int clipH = w * COVER_H / COVER_W;
		if (clipH > h) {
			clipH = h;
			clipW = h * COVER_W / COVER_H;
		}
		int left = (w - clipW) / 2;
		int top = (h - clipH) / 2;
		Bitmap result = Bitmap.createBitmap(clipW, clipH, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(src, new Rect(left, top, left + clipW, top + clipH),
				new Rect(0, 0, clipW, clipH), null);
		return result;
	}

	// ====================================================== 目录

	/** 应用写文件的存储：SD 卡可用时是应用在 SD 卡上的目录，否则是手机内的应用目录 */
	static File getStorageRoot() {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = sContext.getExternalFilesDir(null);
		}
		// getExternalFilesDir may return null even with a mounted card, so both the unmounted and
		// the null case land in internal storage.
		return dir != null ? dir : sContext.getFilesDir();
	}

	/** 存储下的目录，以 "/" 结尾，不存在时创建 */
	private static String getDir(String name) {
		File dir = new File(getStorageRoot(), name);
		dir.mkdirs();
		// The trailing separator lets callers append a file name directly.
		return dir.getAbsolutePath() + File.separator;
	}

	/** 阅读时解出的图片等临时文件的目录 */
	public static String getEpubCachePath() {
		return getDir("epubCache");
	}

	/** 阅读样式 css 的目录 */
	public static String getEpubCssPath() {
		return getDir("css");
	}

	/** 网络图片缓存目录 */
	public static String getImageCache() {
		return getDir("imageCache");
	}

	/** 升级包文件 */
	public static File getApkFile(String fileName) {
		return new File(getDir("apk"), fileName);
	}

	public static void deleteEpubCache() {
		deleteFiles(new File(getEpubCachePath()));
	}

	public static void deleteImageCache() {
		deleteFiles(new File(getImageCache()));
	}

	/** 删除目录下的所有文件和子目录，目录本身保留 */
	private static void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Children are emptied first because File.delete removes only empty directories.
				deleteFiles(file);
			}
			file.delete();
		}
	}

	// ====================================================== 其他

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/** 数据的 MD5，32 位小写十六进制 */
	public static String getMd5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Each byte is split into two hex digits; masking with 0xf drops the sign bits
				// that >> copies from negative bytes, so 0xA3 (stored as -93) yields "a3".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isConnect(Context context) {
		return NetUtils.checkNetwork(context);
	}

	/**
	 * 腾讯微博昵称。昵称要由腾讯微博的用户信息接口查询，本应用没有这个接口（该服务已停止），
	 * 所以总是抛出异常，调用方会保存空昵称。
	 */
	public static String getTencentUserNickName(OAuthV2 oauth) throws Exception {
		throw new Exception("Tencent Weibo user info is not available, openid=" + oauth.getOpenid());
	}

	/** 用系统的分享选择框发送文字：标题作主题，正文是标题加内容 */
	public static void share(Activity activity, String title, String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// trim removes the joining space when the title or the content is empty, so an empty title
		// gives just the content.
		intent.putExtra(Intent.EXTRA_TEXT, (title + " " + content).trim());
		activity.startActivity(Intent.createChooser(intent,
				activity.getString(R.string.share_dialog_title)));
	}
}
