/*
 * Checked exception that can carry an integer error code and a response code alongside the usual
 * message and cause; either code stays 0 when the chosen constructor does not set it.
 */
package com.dangdang.ReaderHD.execption;

public class DDException extends Exception {
	private static final long serialVersionUID = 1L;
	private int responseCode;
	private int errorCode;

	public DDException(int errorCode) {
		// The message is built from the code; for example, errorCode 5 gives "  [errorCode  =
		// 5]".
		super("  [errorCode  =  " + errorCode + "]");
		this.errorCode = errorCode;
	}

	public DDException(int responseCode, int errorCode) {
		super("  [errorCode  =  " + errorCode + " , responseCode= " + responseCode + "]");
		this.responseCode = responseCode;
		this.errorCode = errorCode;
	}

	public DDException() {
		super();
	}

	public DDException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public DDException(String detailMessage) {
		super(detailMessage);
	}

	public DDException(Throwable throwable) {
		super(throwable);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

}
