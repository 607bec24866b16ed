/*
 * Stand-in for part of the 99bill/Brilavia credit-card payment kit, outside code that no registry
 * serves. The card page BrilaviaCreditCardPayActivity_01 imports the kit's helpers from a package
 * literally named "unnamed" (their real package name was lost).
 * This one is a gateway request: message type (e.g. "M006", card check), merchant, order, amount
 * and the card holder's data. Accept status 0 means the agreement was accepted.
 */
package unnamed;

public class PayRequest {

	private String messageType;
	private String merchantCode;
	private String orderId;
	private String amount;
	private String customId;
	private String creditCardNumber;
	private String note;
	private String phoneNumber;
	private int paperType;
	private String identityNumber;
	private String realName;
	private String expiryDate;
	private String cvv2;
	private int acceptStatus;

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setCustomId(String customId) {
		this.customId = customId;
	}

	public void setCreditCardNumber(String creditCardNumber) {
		this.creditCardNumber = creditCardNumber;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setPaperType(int paperType) {
		this.paperType = paperType;
	}

	public void setIdentityNumber(String identityNumber) {
		this.identityNumber = identityNumber;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public void setCvv2(String cvv2) {
		this.cvv2 = cvv2;
	}

	public void setAcceptStatus(int acceptStatus) {
		this.acceptStatus = acceptStatus;
	}
}
