/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one holds the kit's texts; textThirtyTwo is the card-payment agreement.
 */
package unnamed;

public class TextResources {

	public String textThirtyTwo = "信用卡快捷支付服务协议\n\n"
			+ "1. 您在本页填写的信用卡信息仅用于本次支付，由发卡银行进行验证。\n"
			+ "2. 请确认卡号、有效期、CVV2、持卡人姓名、证件及手机号码真实有效；信息有误将导致支付失败。\n"
			+ "3. 支付金额以订单金额为准，支付成功后款项由发卡银行从您的信用卡中扣除。\n"
			+ "4. 请妥善保管您的卡片信息，不要向他人透露CVV2码。\n"
			+ "5. 点击\"下一步\"即表示您已阅读并同意本协议。";
}
