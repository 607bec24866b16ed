/*
 * Stand-in for the Alipay secure-pay app (package com.alipay.android.app) and its pay service.
 * The real app is an outside billing service that is not rebuilt. This stand-in takes the signed
 * order and answers at once with the result string the real app gives back. It answers "user
 * cancelled" (resultStatus 6001, nothing paid) unless a test has set another answer.
 */
package com.alipay.android.app;

public class SecurePayService {

	/** The answer when the user leaves the Alipay app without paying. */
	public static final String RESULT_CANCELLED = "resultStatus={6001};memo={操作已经取消。};result={}";

	private static String sResult = null;
	private static String sLastOrder = null;

	/**
	 * For tests only: the answer that every later pay() gives (for a paid answer, a
	 * "resultStatus={9000};memo={};result={...&success=\"true\"&sign_type=\"RSA\"&sign=\"...\"}" string
	 * signed with the key whose public half the store server hands out). null restores RESULT_CANCELLED.
	 */
	public static void setResultForTests(String result) {
		sResult = result;
	}

	/** For tests: the last order string handed to pay(), or null. */
	public static String getLastOrder() {
		return sLastOrder;
	}

	/** Takes a signed order string and answers with the Alipay result string. */
	public static String pay(String orderInfo) {
		sLastOrder = orderInfo;
		return sResult == null ? RESULT_CANCELLED : sResult;
	}
}
