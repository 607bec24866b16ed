/*
 * Builds a GET request that sends a cart's chosen payment to the server as query parameters, and
 * parses the JSON reply. The caller sets all five values with setParamater before getUrl runs,
 * because getUrl reads the fields as they are at that moment. The nested response class decodes
 * the reply bytes, stores statusCode and errorCode in a fresh ResultExpCode, and sets success only
 * when the status is "0".
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 	described:支付方式
 *	transfer:
 *		url:String cartId,String orderSource,String from_url,String payId,String payType
 *		json:Object
 *	
 */
public class SavePayment extends BaseRequestImpl {

	/**
	 * Resolved once when the class loads; getUrl puts it right after the base URL, so each
	 * parameter pair after it begins with "&".
	 */
	private static final String action = RequestConstant.DangDang_Method.SavePayment
			.getMethod();
	
	private String cartId;
	private String orderSource;
	private String fromUrl;
	private String payId;
	private String payType;

	@Override
	public String getUrl() {
		// 构造并返回所有请求参数
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		// Values are appended as given, with no URL encoding, so a field never set through
		// setParamater shows up as the text "null".
		buff.append("&cartId=").append(cartId);
		buff.append("&orderSource=").append(orderSource);
		buff.append("&from_url=").append(fromUrl);
		buff.append("&payId=").append(payId);
		buff.append("&payType=").append(payType);	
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
	
	public void setParamater(String cartId,String orderSource,String fromUrl,String payId,String payType) {
		this.cartId = cartId;
		this.orderSource = orderSource;
		this.fromUrl = fromUrl;
		this.payId = payId;
		this.payType = payType;
	}

	
	public static class SavePaymentResponse extends BaseResponseImpl {

		@Override
		public Object parse(byte[] bytes) {
			// A new ResultExpCode on every parse keeps codes from an earlier reply from carrying
			// over into this one.
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(bytes,"UTF-8");
				 printLog("  SavePayment()="+str);
				JSONObject json = new JSONObject(str);
				String statusCode = json.getString("statusCode");
				expCode.statusCode = statusCode;
				// Example: {"statusCode":"0"} returns the object with success true;
				// {"statusCode":"2","errorCode":"5"} also returns the object, with errorCode "5"
				// stored. Both branches return the JSON so the caller can read more fields.
				if ("0".equals(statusCode)) {// 请求成功
					success = true;
					return json;
				} else {
					// 请求失败
					expCode.errorCode = json.getString("errorCode");
					return json;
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
