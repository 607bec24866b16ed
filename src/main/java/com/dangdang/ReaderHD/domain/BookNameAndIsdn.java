/*
 * Plain holder pairing an mName string with an mIsdn string. Build it with both values at once, or
 * fill it later through the setters.
 */
package com.dangdang.ReaderHD.domain;

public class BookNameAndIsdn {
	private String mName;
	private String mIsdn;
	public BookNameAndIsdn(){
		
	}
	public BookNameAndIsdn(String name,String isdn){
		this.mName=name;
		this.mIsdn=isdn;
	}
	public String getmName() {
		return mName;
	}
	public void setmName(String mName) {
		this.mName = mName;
	}
	public String getmIsdn() {
		return mIsdn;
	}
	public void setmIsdn(String mIsdn) {
		this.mIsdn = mIsdn;
	}
	
}
