/*
 * Fetches an account balance with a GET request that takes no parameters, and parses the JSON
 * reply. getUrl is just the base URL plus the action. The nested response class returns the raw
 * "account" value on status "0" and null otherwise, and records the status and error codes in
 * expCode for the caller.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class GetAccountOfDdMoneyRequest extends BaseRequestImpl {

	private static final String action = RequestConstant.DangDang_Method.GetAccountOfDdMoney.getMethod();

	/**
	 * The query has no values beyond the action, so there is no setter to call first.
	 */
	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		printLog(buff.toString());
		return buff.toString();
	}

	@Override
	public String getPost() {
		return null;
	}

	@Override
	public RequestConstant.HttpMode getHttpMode() {
		return RequestConstant.HttpMode.GET;
	}

	@Override
	public RequestConstant.Priority getPriority() {
		return RequestConstant.Priority.LOW;
	}

	@Override
	public RequestConstant.DataType getDataType() {
		return RequestConstant.DataType.TXET;
	}

	public static class GetAccountOfDdMoneyResponse extends BaseRequestImpl.BaseResponseImpl{

		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  parseForGetAccountOfDdMoney()=" + str);

				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");

				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					return jsonO.get("account");
				} else {
					expCode.errorCode = jsonO.optString("errorCode");
				}
			} catch (Exception e) {
				e.printStackTrace();
				expCode.errorCode = "9999";
				success = false;
			}
			return null;
		}

		@Override
		public boolean isSuccess() {
			return success;
		}

		@Override
		public Command.ResultExpCode getExpCode() {
			return expCode;
		}

	}
}
