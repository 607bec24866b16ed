/*
 * Builds a GET request that deletes one favorite by product id and parses the JSON status reply.
 * getUrl puts the product id set by setParamater into the query string, so the request has no
 * body. The nested response class returns Boolean true for status "0" and null otherwise, and
 * keeps the status and error codes in expCode.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class DeleteFavoriteRequest extends BaseRequestImpl {

	private static final String action = RequestConstant.DangDang_Method.DeleteFavorite.getMethod();

	private String productId;

	/**
	 * For productId "123" the result is URL + action + "&productId=123"; a null productId is
	 * appended as "null".
	 */
	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&productId=");
		buff.append(productId);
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

	public void setParamater(String productId){
		this.productId = productId;
	}

	public static class DeleteFavoriteResponse extends BaseRequestImpl.BaseResponseImpl{

		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  parseForDeleteFavorite()=" + str);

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
