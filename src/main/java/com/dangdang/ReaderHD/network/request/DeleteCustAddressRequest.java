/*
 * Builds a POST request that deletes one customer address and parses the JSON reply into a success
 * flag and error codes. The caller sets the two identifiers with setParamater, and the network
 * layer then reads getUrl, getPost, getHttpMode and getDataType to send the request. The nested
 * response class turns the reply bytes into Boolean true when the status is "0", and into null
 * otherwise.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class DeleteCustAddressRequest extends BaseRequestImpl {

	private static final String action = RequestConstant.DangDang_Method.DeleteCustAddress.getMethod();

	private String permanentId;
	private int custAddressId;

	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		printLog(buff.toString());
		return buff.toString();
	}

	/**
	 * The body starts with '&'; for permanentId "p1" and custAddressId 5 it is
	 * "&permanentId=p1&custAddressId=5", and a null permanentId is written as the text "null".
	 */
	@Override
	public String getPost() {
		return "&permanentId=" + permanentId + "&custAddressId=" + custAddressId;
	}

	@Override
	public RequestConstant.HttpMode getHttpMode() {
		return RequestConstant.HttpMode.POST;
	}

	@Override
	public RequestConstant.Priority getPriority() {
		return RequestConstant.Priority.LOW;
	}

	@Override
	public RequestConstant.DataType getDataType() {
		return RequestConstant.DataType.TXET;
	}

	/**
	 * Must be called before getPost, because the body reads both fields.
	 */
	public void setParamater(String permanentId, int custAddressId){
		this.permanentId = permanentId;
		this.custAddressId = custAddressId;
	}

	public static class DeleteCustAddressResponse extends BaseRequestImpl.BaseResponseImpl{

		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  parseForDeleteCustAddress()=" + str);

				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");

				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					return true;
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
