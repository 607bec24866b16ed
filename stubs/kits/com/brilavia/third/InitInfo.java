/*
 * Stand-in for the order-info bean of the 99bill/Brilavia credit-card payment kit
 * (com.brilavia.third.InitInfo). The kit is outside code that no registry serves.
 */
package com.brilavia.third;

public class InitInfo {

	private final String merchantName;
	private final String amount;
	private final String orderId;

	/**
	 * @param merchantName shown to the payer
	 * @param a unused by this stand-in
	 * @param b unused by this stand-in
	 * @param c unused by this stand-in
	 * @param amount order amount in yuan
	 * @param orderDate yyyyMMdd, unused by this stand-in
	 * @param orderId the shop's payment id
	 */
	public InitInfo(String merchantName, String a, String b, String c, String amount, String orderDate, String orderId) {
		this.merchantName = merchantName;
		this.amount = amount;
		this.orderId = orderId;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public String getAmount() {
		return amount;
	}

	public String getOrderId() {
		return orderId;
	}
}
