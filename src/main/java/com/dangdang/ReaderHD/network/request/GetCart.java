/*
 * Sends a GET for a cart, identified by three query values, and hands back the parsed JSON reply.
 * Call setParamater first, or the URL carries "null" for each value. The nested response returns
 * the JSONObject whether the status is "0" or not. A caller must therefore read isSuccess or
 * expCode instead of testing for null, which comes back only when decoding or parsing fails.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCart extends BaseRequestImpl {
	private static final String action = RequestConstant.DangDang_Method.GetCart.getMethod();
	private String cartId;
	private String orderSource;
	private String fromUrl;

	@Override
	public String getUrl() {
		// The values are appended raw, without encoding, so cartId "c1", orderSource "s" and
		// fromUrl "f" give "&cartId=c1&orderSource=s&fromUrl=f".
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&cartId=");
		buff.append(cartId);
		buff.append("&orderSource=");
		buff.append(orderSource);
		buff.append("&fromUrl=");
		buff.append(fromUrl);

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
	
	public void setParamater(String cartId,String orderSource,String fromUrl) {
		this.cartId = cartId;
		this.orderSource = orderSource;
		this.fromUrl = fromUrl;
	}

	public static class GetCartResponse extends BaseRequestImpl.BaseResponseImpl {
		@Override
		public Object parse(byte[] data){
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  GetCart()=" + str);
				JSONObject object = new JSONObject(str);
				String statusCode = object.getString("statusCode");
				expCode.statusCode = statusCode;				
				// Both branches return the parsed object, and only the "0" branch sets success.
				if ("0".equals(statusCode)) {
					success = true;
					return object;
				} else {
					// getString throws if errorCode is absent, so that case lands in the
					// JSONException catch and yields null with "9999".
					expCode.errorCode = object.getString("errorCode");
					return object;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				expCode.errorCode ="9999";
			} catch (JSONException e) {
				e.printStackTrace();
				expCode.errorCode ="9999";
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
