package com.dangdang.ReaderHD.drm;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 解密 EPUB 中加密的资源文件（container.xml 里 encrypt="true" 的 file）。
 * <p>
 * 加密资源的格式：文件的前 16 字节是随机 IV，其后是用书籍密钥做
 * AES/CBC/PKCS5Padding 加密的密文，即 file = IV(16) || AES-CBC(key, IV, 明文)。
 * 书籍密钥是 16 字节（AES-128），24/32 字节的密钥也能用。
 * 书籍密钥的来历见 {@link CertificateManager}。
 */
public class Aes {

	public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	public static final int IV_LENGTH = 16;

	/**
	 * @param key  书籍密钥（原始字节）
	 * @param data IV + 密文
	 * @return 明文
	 * @throws Exception 密钥或数据不对时抛出，调用方保留原始字节
	 */
	public byte[] decrypt(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(data, 0, IV_LENGTH));
		return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
	}
}
