/*
 * Passes a signed order string to SecurePayService.pay and posts the returned string to the
 * caller's Handler as msg.obj, under the caller's what code.
 */
package com.dangdang.ReaderHD.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.android.app.SecurePayService;
import com.dangdang.ReaderHD.log.LogM;

/**
 * 把签好名的订单交给支付宝安全支付服务，再把它返回的结果串交给调用方的Handler
 */
public class MobileSecurePayer {

	private static final String TAG = "MobileSecurePayer";

	/**
	 * @param orderInfo 签好名的订单串
	 * @param callback 接收结果的Handler：msg.what为what，msg.obj为支付宝返回的结果串
	 * @param what 结果消息的what（AlixId.RQF_PAY）
	 * @param context 发起支付的界面
	 * @return 订单已交给支付宝时返回true
	 */
	public boolean pay(String orderInfo, Handler callback, int what, Activity context) {
		LogM.d(TAG, "pay from " + context.getClass().getSimpleName() + ": " + orderInfo);
		String result = SecurePayService.pay(orderInfo);
		Message msg = callback.obtainMessage(what, result);
		callback.sendMessage(msg);
		// The result is always true, because nothing here inspects the returned string; the
		// Handler's receiver decides success, for example with ResultChecker.
		return true;
	}
}
