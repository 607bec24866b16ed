package com.dangdang.ReaderHD.alipay;

/**
 * id定义，用语消息传递
 */

public final class AlixId {

	/**
	 * 基本起始码
	 */
	public static final int BASE_ID = 0;
	/**
	 * RQF_PAY
	 */
	public static final int RQF_PAY = BASE_ID + 1;
	/**
	 * check whether client installed
	 */
	public static final int RQF_INSTALL_CHECK = BASE_ID + 2;
}
