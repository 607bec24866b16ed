/*
 * Gives concrete requests a shared base: endpoint constants read once from the config class, a
 * per-request timeout copied at construction, a process-wide public-parameter string, UTF-8 URL
 * encoding and tagged logging. The nested response base starts every response as unsuccessful with
 * a null exception code until a subclass sets them.
 */
package com.dangdang.ReaderHD.network;

import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.network.command.NetworkHttpRequest;
import com.dangdang.ReaderHD.utils.DangdangConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class BaseRequestImpl implements BaseRequest {

	private static final LogM logger = LogM.getLog(BaseRequest.class);
	/**
	 * dangdang host URL.
	 */
	public static final String URL = DangdangConfig.SERVER_API_URL;

	public static final boolean isTestEnv = DangdangConfig.mIsTestEnv;
	/** 升级接口地址 */
	public static final String URL2 = DangdangConfig.getUpdateVesion() + "?";

	/** 请求超时时间。默认使用 NetworkHttpRequest 的超时时间 */
	private int timeOut;
	/**
	 * 公参
	 */
	private static String publicParams = "";

	/**
	 * The timeout is copied from NetworkHttpRequest.timeOut when the request is built, so later
	 * changes to that static value do not reach requests that already exist.
	 */
	public BaseRequestImpl() {
		logger.setOrderTag(BaseRequest.class.getSimpleName());
		timeOut = NetworkHttpRequest.timeOut;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * Static and shared by every request; DangDangParams pushes its built string here each time it
	 * rebuilds it, and until something calls this the value is an empty string.
	 */
	public static void setPublicParams(String params) {
		publicParams = params;
	}

	public static String getPublicParam() {
		return publicParams;
	}

	/** The value URL-encoded as UTF-8 for a query or form body; null gives "null", as unencoded. */
	protected static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	public void printLog(String string) {
		logger.i(false, "[" + getClass().getSimpleName() + "] " + string);
	}

	public static abstract class BaseResponseImpl implements BaseResponse {
		private static final LogM logger = LogM
				.getLog(BaseRequest.BaseResponse.class);
		protected boolean success = false;
		protected Command.ResultExpCode expCode = null;

		public BaseResponseImpl() {
			logger.setOrderTag(BaseRequest.class.getSimpleName());
		}

		public void printLog(String string) {
			logger.i(false, "[" + getClass().getSimpleName() + "] " + string);
		}
	}

}
