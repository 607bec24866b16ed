/*
 * Plain record of four public fields: a code, a float amount, an expiry date string and a name.
 */
package com.dangdang.ReaderHD.domain;

public class GiftElec {
	public String elecCode;
    public float elecAmount;
    public String elecExpireDate;
    public String elecName;
}
