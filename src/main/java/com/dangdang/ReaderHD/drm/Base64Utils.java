package com.dangdang.ReaderHD.drm;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 解码工具。DRM 里的所有 Base64 文本（书籍证书、设备私钥、书籍密钥、
 * book_decode_key 文件）都是标准字母表（A-Z a-z 0-9 + /，带 = 补齐）；
 * 换行和空白会被忽略，所以按行折断的文本也能读。
 */
public class Base64Utils {

	/**
	 * @param s Base64 文本
	 * @return 解码后的字节
	 * @throws IOException 文本为 null 或不是合法的 Base64
	 */
	public static byte[] decode(String s) throws IOException {
		if (s == null) {
			throw new IOException("base64 text is null");
		}
		try {
			return Base64.decode(s, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("bad base64 text: " + e.getMessage());
		}
	}
}
