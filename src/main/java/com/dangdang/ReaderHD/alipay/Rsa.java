/*
 * Signs outgoing order strings with the merchant private key and checks returned results with the
 * service's public key. Both use SHA1withRSA over UTF-8 bytes, with keys and signatures as Base64
 * text. Neither method throws: any exception is logged, then sign returns "" and doCheck returns
 * false.
 */
package com.dangdang.ReaderHD.alipay;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import android.util.Base64;

import com.dangdang.ReaderHD.log.LogM;

/**
 * RSA签名工具：SHA1withRSA，密钥和签名都是Base64文本。
 * 私钥为PKCS#8格式（订单签名），公钥为X.509格式（校验支付宝返回结果）。
 */
public class Rsa {

	private static final String TAG = "Rsa";
	private static final String ALGORITHM = "RSA";
	private static final String SIGN_ALGORITHM = "SHA1WithRSA";
	private static final String CHARSET = "UTF-8";

	/**
	 * 用商户私钥对订单串签名
	 * @param content 待签名的订单串
	 * @param privateKey Base64编码的PKCS#8私钥
	 * @return Base64签名；密钥不可用时返回""（支付宝会拒绝这笔未签名的订单）
	 */
	public static String sign(String content, String privateKey) {
		try {
			// Base64.DEFAULT accepts key text with line breaks. The decoded bytes must be PKCS#8,
			// or generatePrivate throws and the method returns "".
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance(ALGORITHM).generatePrivate(keySpec);
			Signature signature = Signature.getInstance(SIGN_ALGORITHM);
			signature.initSign(key);
			signature.update(content.getBytes(CHARSET));
			// NO_WRAP keeps the signature on one line, so it can be added to the order string
			// without newlines.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			LogM.e(TAG, "sign failed: " + e);
			return "";
		}
	}

	/**
	 * 用支付宝公钥校验签名
	 * @param content 被签名的内容
	 * @param sign Base64签名
	 * @param publicKey Base64编码的X.509公钥
	 * @return 签名正确时返回true
	 */
	public static boolean doCheck(String content, String sign, String publicKey) {
		try {
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT));
			PublicKey key = KeyFactory.getInstance(ALGORITHM).generatePublic(keySpec);
			Signature signature = Signature.getInstance(SIGN_ALGORITHM);
			signature.initVerify(key);
			signature.update(content.getBytes(CHARSET));
			// A signature that is not valid Base64 makes decode throw IllegalArgumentException,
			// which is caught and returned as false, the same as a mismatch.
			return signature.verify(Base64.decode(sign, Base64.DEFAULT));
		} catch (Exception e) {
			LogM.e(TAG, "check sign failed: " + e);
			return false;
		}
	}
}
