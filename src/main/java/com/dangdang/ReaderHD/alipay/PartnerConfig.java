/*
 * Holds one shared set of payment settings: partner, seller, two key strings and a notify URL, all
 * empty until their setters are called. Callers fill the values through the upper-case setters and
 * read them through either getter family. The plugin file name is a compile-time constant and has
 * no setter.
 */
package com.dangdang.ReaderHD.alipay;

public class PartnerConfig {
	/**
	 * 支付宝安全支付服务apk的名称
	 */
	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin223_0309.apk";

	/**
	 * Created on the first getInstance call and reused by every later call, so values set through
	 * one caller are seen by all others.
	 */
	private static PartnerConfig config = null;
	
	private String PARTNER = "";
	private String SELLER = "";
	private String RSA_PRIVATE = "";
	private String RSA_ALIPAY_PUBLIC = "";
	private String ALIPAY_DANGDANG_NOTIFY_URL = "";
	
	public static PartnerConfig getInstance() {
		if(config == null) {
			config = new PartnerConfig();
		}
		return config;
	}
	
	public String getPartner() {
		return PARTNER;
	}
	
	public String getSeller() {
		return SELLER;
	}
	
	public String getRsaPrivate() {
		return RSA_PRIVATE;
	}
	
	public String getRsaAlipayPublic() {
		return RSA_ALIPAY_PUBLIC;
	}
	
	/**
	 * 支付宝安全支付服务apk的名称
	 */
	public String getAlipayPluginName() {
		return ALIPAY_PLUGIN_NAME;
	}
	
	public String getAlipayDangdangNotifyUrl() {
		return ALIPAY_DANGDANG_NOTIFY_URL;
	}

	/**
	 * Each getter from here on returns the same field as the matching camel-case getter above, so
	 * both families always agree.
	 */
	public String getPARTNER() {
		return PARTNER;
	}

	public void setPARTNER(String pARTNER) {
		PARTNER = pARTNER;
	}

	public String getSELLER() {
		return SELLER;
	}

	public void setSELLER(String sELLER) {
		SELLER = sELLER;
	}

	public String getRSA_PRIVATE() {
		return RSA_PRIVATE;
	}

	public void setRSA_PRIVATE(String rSA_PRIVATE) {
		RSA_PRIVATE = rSA_PRIVATE;
	}

	public String getRSA_ALIPAY_PUBLIC() {
		return RSA_ALIPAY_PUBLIC;
	}

	public void setRSA_ALIPAY_PUBLIC(String rSA_ALIPAY_PUBLIC) {
		RSA_ALIPAY_PUBLIC = rSA_ALIPAY_PUBLIC;
	}

	public String getALIPAY_DANGDANG_NOTIFY_URL() {
		return ALIPAY_DANGDANG_NOTIFY_URL;
	}

	public void setALIPAY_DANGDANG_NOTIFY_URL(String aLIPAY_DANGDANG_NOTIFY_URL) {
		ALIPAY_DANGDANG_NOTIFY_URL = aLIPAY_DANGDANG_NOTIFY_URL;
	}
}
