/*
 * Static helpers that keep no state of their own: string checks, money and byte-size text,
 * substrings, pinyin for sorting, screen metrics, and shrinking an image file in place.
 */
package com.dangdang.ReaderHD.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 常用的字符串、数字、日期和图片工具。
 */
public class Utils {

	/** 收货地址里不允许的字符：逗号是地址各段的分隔符，其余会破坏请求参数 */
	private static final String ILLEGAL_CHARS = ",<>&'\"\\%";

	/** 不为 null，去掉首尾空白后不为空 */
	public static boolean checkStr(String s) {
		return s != null && s.trim().length() > 0;
	}

	/** 是否含有不允许的字符 */
	public static boolean checkIlleChar(String s) {
		// s must not be null; the scan stops at the first char found in ILLEGAL_CHARS, and ""
		// gives false.
		for (int i = 0; i < s.length(); i++) {
			if (ILLEGAL_CHARS.indexOf(s.charAt(i)) >= 0) {
				return true;
			}
		}
		return false;
	}

	/** 非空且全是数字 */
	public static boolean isNumeric(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** 有效期 expiry 是否还在 now 之后（授权未过期） */
	public static boolean compareLong(long expiry, long now) {
		return expiry > now;
	}

	/** 分转元，例如 1999 得 19.99 */
	public static float converYuan(float fen) {
		// Float division, so the result is the nearest float, not an exact decimal.
		return fen / 100;
	}

	/** 分转元，保留两位小数，例如 1800 得 "18.00" */
	public static String converYuanTwoDecimals(int fen) {
		// valueOf(fen, 2) takes fen as the unscaled value with scale 2, so 1800 gives 18.00 and 5
		// gives "0.05"; toPlainString never uses exponent notation.
		return BigDecimal.valueOf(fen, 2).toPlainString();
	}

	/** 列表封面地址换成原图地址：最后一个 "_" 之后的第一个 "l" 换成 "o"，例如 "x_l.jpg" 得 "x_o.jpg" */
	public static String converCoverSize(String url) {
		int index = url.lastIndexOf("_");
		if (index < 0) {
			return url;
		}
		// replaceFirst takes a regex, but "l" matches only itself; if no "l" follows the last "_",
		// as in "a_b.png", the url comes back unchanged.
		return url.substring(0, index) + url.substring(index).replaceFirst("l", "o");
	}

	/** 字节数的显示文字，整除 1024：例如 1536 得 "1KB"，5000000 得 "4MB" */
	public static String formatFileSize(int size) {
		String[] units = { "B", "KB", "MB", "GB" };
		int count = 0;
		// The test is "greater than", so 1024 stays "1024B"; each step drops the remainder
		// (5000000 to 4882, then 4), and count stops at 3, so huge sizes end in GB.
		while (size > 1024 && count < units.length - 1) {
			size /= 1024;
			count++;
		}
		return size + units[count];
	}

	/** 用参数填充资源文字中的格式符（String.format） */
	public static String formatResourceText(String template, Object... args) {
		return String.format(template, args);
	}

	/** 日期文字 "yyyy-MM-dd HH:mm:ss" */
	public static String dateFormat(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	public static int getCurrentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * str 中最后一个 split 之后到 endIndex（不含）的部分，例如 ("{id=3, category=小说}", "=", 长度-1)
	 * 得 "小说"。
	 */
	public static String getSubStringSuffix(String str, String split, int endIndex) {
		// If split is missing, lastIndexOf gives -1 and the start is split.length() - 1; an
		// endIndex before the start throws StringIndexOutOfBoundsException.
		return str.substring(str.lastIndexOf(split) + split.length(), endIndex);
	}

	/** 拼音（小写、无声调），用于排序；汉字以外的字符原样保留 */
	public static String getPingYin(String s) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			String[] pinyins = null;
			try {
				// pinyin4j returns null for a char that is not Han, so it is appended as is; a
				// char with several readings gets only its first, and ü is written as v.
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (pinyins != null && pinyins.length > 0) {
				sb.append(pinyins[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** 屏幕密度，同时刷新 DRUiUtility 的屏幕参数 */
	public static float getDensity(Activity activity) {
		DRUiUtility.getUiUtilityInstance().setContext(activity);
		return DRUiUtility.getDensity();
	}

	/** 屏幕宽高 {宽, 高} */
	public static int[] getWH(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/** 缩放到 w x h 的新图 */
	public static Bitmap zoomBitmap(Bitmap src, int w, int h) {
		return Bitmap.createScaledBitmap(src, w, h, true);
	}

	/**
	 * 把图片文件缩小到长边不超过 maxSize 像素（已经不超过时不动），以 JPEG 写回原文件。
	 */
	public static void revitionImageSize(int maxSize, File file) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels load; an
		// unreadable file leaves them non-positive, which the check below turns into an
		// IOException.
		BitmapFactory.decodeFile(file.getPath(), options);
		int longSide = Math.max(options.outWidth, options.outHeight);
		if (longSide <= 0) {
			throw new IOException("not an image: " + file);
		}
		if (longSide <= maxSize) {
			return;
		}
		// 先按 2 的幂解码到接近的大小，再精确缩放
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// The loop keeps the decoded long side at least maxSize, so the exact scale below only
		// shrinks: longSide 5000 and maxSize 1000 give sample size 4, about 1250 px, then scale
		// 0.8.
		while (longSide / (options.inSampleSize * 2) >= maxSize) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap == null) {
			throw new IOException("cannot decode image: " + file);
		}
		float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
		// The original file is overwritten as JPEG at quality 85, whatever its format was.
		OutputStream out = new FileOutputStream(file);
		try {
			scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} finally {
			out.close();
		}
		// createScaledBitmap may return the source itself when the size already matches, so scaled
		// is recycled only when it is a separate bitmap.
		if (scaled != bitmap) {
			scaled.recycle();
		}
		bitmap.recycle();
	}
}
