/*
 * Sends a GET carrying a cart id, order source, source URL and permanentId, and returns the parsed
 * JSON reply. setParamater must run before getUrl. The nested response returns the JSONObject for
 * both zero and non-zero status. The result is null only when decoding or parsing fails, so
 * callers must read isSuccess or expCode.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET request for the e-book order flow of a cart. The source URL is URL-encoded; the other
 * three values go into the query string as given.
 */
public class GetEbookOrderFlow extends BaseRequestImpl {
	private static final String action = RequestConstant.DangDang_Method.GetEbookOrderFlow.getMethod();
	private String cartId;
	private String orderSource;
	private String fromUrl;
	private String permanentId;

	@Override
	public String getUrl() {
		// The parameters are appended in a fixed order and, unlike most requests here, the URL is
		// not logged. Only fromUrl goes through encode, and its key is spelled "from_url".
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&cartId=");
		buff.append(cartId);
		buff.append("&orderSource=");
		buff.append(orderSource);
		buff.append("&from_url=");
		buff.append(encode(fromUrl));
		buff.append("&permanentId=");
		buff.append(permanentId);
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
	
	public void setParamater(String cartId,String orderSource,String fromUrl,String permanentId) {
		this.cartId = cartId;
		this.orderSource = orderSource;
		this.fromUrl = fromUrl;
		this.permanentId = permanentId;
	}

	public static class GetEbookOrderFlowResponse extends BaseRequestImpl.BaseResponseImpl {
		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  parseForGetEbookOrderFlow()=" + str);
				JSONObject object = new JSONObject(str);
				String statusCode = object.getString("statusCode");
				expCode.statusCode = statusCode;
				// Both branches return the parsed object, and success is set only for status "0".
				if ("0".equals(statusCode)) {
					success = true;
					return object;
				} else {
					// Without an errorCode key this throws, and the catch turns the result into
					// null with "9999".
					expCode.errorCode = object.getString("errorCode");
					return object;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				expCode.errorCode = "9999";
			} catch (JSONException e) {
				e.printStackTrace();
				expCode.errorCode = "9999";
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
