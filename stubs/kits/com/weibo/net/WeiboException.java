/*
 * Stand-in for the Sina Weibo Android SDK v1 (com.weibo.net.WeiboException), which no Maven registry
 * serves: the error the Weibo stand-in throws when it refuses a call.
 */
package com.weibo.net;

/**
 * A refused or failed Sina Weibo call.
 */
public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
