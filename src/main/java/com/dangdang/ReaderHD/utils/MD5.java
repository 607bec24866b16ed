package com.dangdang.ReaderHD.utils;

import java.nio.charset.StandardCharsets;

/**
 * 字符串的 MD5。
 */
public class MD5 {

	/** UTF-8 字节的 MD5，32 位小写十六进制 */
	public static String hexdigest(String s) {
		return DROSUtility.getMd5(s.getBytes(StandardCharsets.UTF_8));
	}
}
