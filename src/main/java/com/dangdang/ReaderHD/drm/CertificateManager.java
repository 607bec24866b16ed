package com.dangdang.ReaderHD.drm;

import android.util.Base64;

import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 从书籍证书中取出书籍密钥。
 * <p>
 * 格式（服务器按此生成证书）：
 * <ul>
 * <li>设备密钥对：RSA。私钥即 ConfigManager.getPrivateKey()，为 PKCS#8 DER 编码的
 * Base64 文本（NO_WRAP）；公钥 ConfigManager.getPublicKey() 为 X.509 SubjectPublicKeyInfo
 * DER 编码的 Base64 文本，随登录/索取试读证书的请求发给服务器。</li>
 * <li>书籍密钥：16 字节随机 AES 密钥，书中加密资源的解法见 {@link Aes}。</li>
 * <li>证书：服务器用设备公钥以 RSA/ECB/PKCS1Padding 加密书籍密钥的 16 个原始字节
 * （一个 RSA 块），把密文做标准 Base64 编码，作为 getReadBookCertificate /
 * getFullBookCertificate 的应答正文（纯文本，不是 JSON）。客户端原样存为书目录下的
 * book_key 文件。</li>
 * </ul>
 * {@link #fetchDecryptKey} 返回书籍密钥的 Base64 文本（NO_WRAP），调用方再用
 * {@link Base64Utils#decode} 得到原始密钥。内置帮助书不用证书，书目录下的
 * book_decode_key 文件直接存放这段 Base64 文本。
 */
public class CertificateManager {
	private static final LogM logger = LogM.getLog(CertificateManager.class);

	public static final String CIPHER = "RSA/ECB/PKCS1Padding";

	/**
	 * @param certPath   证书文件（book_key）路径
	 * @param privateKey 设备私钥，Base64 的 PKCS#8
	 * @return 书籍密钥的 Base64 文本；私钥解不开证书时返回 null
	 * @throws IOException 证书文件读不到，或证书/私钥不是 Base64
	 */
	public static String fetchDecryptKey(String certPath, String privateKey) throws IOException {
		byte[] cert = StreamUtils.getBytesFromStream(new FileInputStream(new File(certPath)));
		if (cert == null) {
			throw new IOException("can't read " + certPath);
		}
		byte[] encrypted = Base64Utils.decode(new String(cert, "UTF-8"));
		byte[] keyBytes = Base64Utils.decode(privateKey);
		try {
			PrivateKey key = KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] bookKey = cipher.doFinal(encrypted);
			return Base64.encodeToString(bookKey, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			logger.w(true, "fetchDecryptKey() " + certPath + ": " + e);
			return null;
		}
	}
}
