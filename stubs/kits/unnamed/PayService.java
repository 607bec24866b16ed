/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one stands for the card gateway, which is not rebuilt: submit() contacts nothing and
 * answers declined (nothing paid) unless a test has called setApprovedForTests(true).
 */
package unnamed;

import android.content.Context;
import android.util.Log;

public class PayService {

	private static final String TAG = "PayService";
	public static final String CODE_APPROVED = "00";
	public static final String CODE_DECLINED = "05";

	private static boolean sApproved = false;

	private String serverUrl;
	private int port;

	/**
	 * For tests only: true makes every later submit() answer approved ("00");
	 * false (the default) makes it answer declined again.
	 */
	public static void setApprovedForTests(boolean approved) {
		sApproved = approved;
	}

	void setServer(String serverUrl, int port) {
		this.serverUrl = serverUrl;
		this.port = port;
	}

	/** Submits a request synchronously and returns the gateway's answer. */
	public PayResponse submit(PayRequest req, Context ctx) {
		Log.d(TAG, "submit " + req.getMessageType() + " order " + req.getOrderId() + " to " + serverUrl + ":" + port
				+ (sApproved ? ": approved" : ": declined"));
		if (sApproved) {
			return new PayResponse(CODE_APPROVED, "交易成功");
		}
		return new PayResponse(CODE_DECLINED, "交易被拒绝，未扣款。");
	}
}
