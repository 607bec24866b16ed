/*
 * Parses the string returned by the payment service and decides whether it reports a signed,
 * successful payment. getValue cuts a key={...} section out of the whole string, and getField
 * reads key="..." pairs inside the result section. checkSign verifies the signed prefix with
 * Rsa.doCheck against the public key from PartnerConfig, and isPayOk combines the status, the
 * success flag and that check.
 */
package com.dangdang.ReaderHD.alipay;

/**
 * 解析并校验支付宝安全支付返回的结果串：
 * resultStatus={9000};memo={...};result={partner="..."&...&success="true"&sign_type="RSA"&sign="..."}
 * result里"&sign_type="之前的部分是支付宝签名的内容，用PartnerConfig里的支付宝公钥校验。
 */
public class ResultChecker {

	/** 结果里没有签名内容（取消、失败等），调用方显示memo */
	public static final int RESULT_INVALID_PARAM = 0;
	/** 签名校验失败 */
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	/** 签名校验通过 */
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	/** 支付成功的resultStatus */
	private static final String STATUS_SUCCESS = "9000";

	private String mContent;

	public ResultChecker(String content) {
		mContent = content;
	}

	/**
	 * 校验result部分的签名
	 * @return RESULT_INVALID_PARAM、RESULT_CHECK_SIGN_FAILED 或 RESULT_CHECK_SIGN_SUCCEED
	 */
	public int checkSign() {
		String result = getValue(mContent, "result");
		// The signed content ends just before "&sign_type=", so a result without it is reported as
		// invalid rather than failed. This covers a cancel or a missing result section, where
		// result is "".
		int signContentEnd = result.indexOf("&sign_type=");
		if (signContentEnd < 0) {
			return RESULT_INVALID_PARAM;
		}
		String signContent = result.substring(0, signContentEnd);
		String signType = getField(result, "sign_type");
		String sign = getField(result, "sign");
		// Both conditions must hold; any sign type other than RSA (compared case-insensitively)
		// counts as a failed check, even when the signature is valid.
		if ("RSA".equalsIgnoreCase(signType)
				&& Rsa.doCheck(signContent, sign, PartnerConfig.getInstance().getRSA_ALIPAY_PUBLIC())) {
			return RESULT_CHECK_SIGN_SUCCEED;
		}
		return RESULT_CHECK_SIGN_FAILED;
	}

	/**
	 * 支付是否成功：resultStatus为9000，result里success="true"，且签名校验通过
	 */
	public boolean isPayOk() {
		String result = getValue(mContent, "result");
		// The checks short-circuit, so RSA verification runs only for status 9000 with
		// success="true".
		return STATUS_SUCCESS.equals(getValue(mContent, "resultStatus"))
				&& "true".equalsIgnoreCase(getField(result, "success"))
				&& checkSign() == RESULT_CHECK_SIGN_SUCCEED;
	}

	/**
	 * 取 key={value} 中的value，没有时返回""
	 */
	private static String getValue(String content, String key) {
		String prefix = key + "={";
		int start = content.indexOf(prefix);
		if (start < 0) {
			return "";
		}
		start += prefix.length();
		// Sections are separated by "};", but the last one has no ";", so the end falls back to
		// the last brace. Example: in resultStatus={9000};memo={}, the memo value starts and ends
		// at the final brace, giving "".
		int end = content.indexOf("};", start);
		if (end < 0) {
			end = content.lastIndexOf("}");
		}
		return end < start ? "" : content.substring(start, end);
	}

	/**
	 * 取result中 key="value" 的value，没有时返回""
	 */
	private static String getField(String result, String key) {
		String prefix = key + "=\"";
		// Matching "&" before the key stops a key from matching the tail of a longer one, so
		// trade_no would not match inside out_trade_no. A key at index 0 has no "&" in front of
		// it.
		int start = result.startsWith(prefix) ? 0 : result.indexOf("&" + prefix);
		if (start < 0) {
			return "";
		}
		// This moves start from the match, or from the "&" before it, to the first character of
		// the value.
		start = result.indexOf(prefix, start) + prefix.length();
		int end = result.indexOf("\"", start);
		return end < 0 ? "" : result.substring(start, end);
	}
}
