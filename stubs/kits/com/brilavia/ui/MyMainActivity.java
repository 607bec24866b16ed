/*
 * Stand-in for the entry point of the 99bill/Brilavia credit-card payment kit
 * (com.brilavia.ui.MyMainActivity). Despite its name it is not an Activity: constructing it keeps
 * the payment's settings in static state and opens the card page BrilaviaCreditCardPayActivity_01.
 * The kit's last page, BrilaviaOrderFromActivity, records the outcome and returns to backTo.
 */
package com.brilavia.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.LinearLayout;

import com.brilavia.third.InitInfo;

public class MyMainActivity {

	public static final int TEST = 0;
	public static final int PRODUCT = 1;

	/** Bound-card customer id; this stand-in keeps no bound cards. */
	public static String customID = null;
	public static boolean isCustom = false;
	/** "#"-separated bank codes the merchant accepts, shown on the card page. */
	public static String sustainBankId = "ICBC#CCB#ABC#BOC#BCOM#CMB#CITIC#CEB#CIB#CMBC#SPDB#GDB";

	static Class<?> backTo;
	static InitInfo info;
	static String merchantCode;
	static String serverUrl;
	static int port;
	static int env;
	static boolean resultState = false;

	public MyMainActivity(Activity ctx, Class<?> backTo, LinearLayout container, InitInfo info,
			String merchantCode, String serverUrl, int port, int env) {
		MyMainActivity.backTo = backTo;
		MyMainActivity.info = info;
		MyMainActivity.merchantCode = merchantCode;
		MyMainActivity.serverUrl = serverUrl;
		MyMainActivity.port = port;
		MyMainActivity.env = env;
		resultState = false;
		Log.d("MyMainActivity", "pay " + info.getOrderId() + " amount " + info.getAmount() + " env " + env);
		ctx.startActivity(new Intent(ctx, BrilaviaCreditCardPayActivity_01.class));
	}

	/** Whether the last card payment went through. */
	public static boolean getResultState() {
		return resultState;
	}

	public static InitInfo getInfo() {
		return info;
	}

	public static String getMerchantCode() {
		return merchantCode;
	}

	public static String getServerUrl() {
		return serverUrl;
	}

	public static int getPort() {
		return port;
	}
}
