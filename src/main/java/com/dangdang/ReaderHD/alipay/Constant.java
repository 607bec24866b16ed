/*
 * Fixed endpoint addresses for payment: one payment server URL and a test and an online return
 * URL.
 */
package com.dangdang.ReaderHD.alipay;

public class Constant {

	public final static String server_url = "https://msp.alipay.com/x.htm";

	public static final String zhifubao_dangdang_testurl = "http://testpayment.shop.example/moneyreturn/AliPayMobile.aspx";
	public static final String zhifubao_dangdang_onlineurl = "http://payment.shop.example/moneyreturn/AliPayMobile.aspx";

}
