/*
 * Builds a GET request that attaches invoice details (a title and a content value) to a cart's
 * order, and parses the JSON reply. setParamater stores five strings, and getUrl writes them after
 * the base URL and action name, passing only the title through encode. The nested response class
 * turns the reply bytes into a JSONObject, records its statusCode and errorCode, and sets success
 * only for status "0".
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * @ClassName: SubmitInvoice 
 * @Description: 发票
 */
public class SubmitInvoice extends BaseRequestImpl {

	/**
	 * Looked up once per class load from the request constants.
	 */
	private static final String action = RequestConstant.DangDang_Method.SubmitInvoice
			.getMethod();
	
	private String cartId;
	private String orderSource;
	private String fromUrl;
	private String invoiceTitle;// 发票抬头
	/**
	 * Sent as given by getUrl, without encoding.
	 */
	private String invoiceContent;

	@Override
	public String getUrl() {
		// 构造并返回所有请求参数
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		// cartId, orderSource and from_url are appended raw, like the other requests in this
		// package.
		buff.append("&cartId=").append(cartId);
		buff.append("&orderSource=").append(orderSource);
		buff.append("&from_url=").append(fromUrl);
		// The typed invoice title is URL-encoded; the content, picked from a list, is appended as
		// given. An unset value appears as "null".
		buff.append("&invoiceTitle=").append(encode(invoiceTitle));
		buff.append("&invoiceContent=").append(invoiceContent);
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
	
	public void setParamater(String cartId,String orderSource,String fromUrl,String invoiceTitle,String invoiceContent) {
		this.cartId = cartId;
		this.orderSource = orderSource;
		this.fromUrl = fromUrl;
		this.invoiceTitle = invoiceTitle;
		this.invoiceContent = invoiceContent;
	}

	
	public static class SubmitInvoiceResponse extends BaseResponseImpl {

		@Override
		public Object parse(byte[] bytes) {
			// New on every parse, so no codes from an earlier reply linger.
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(bytes,"UTF-8");
				 printLog("  SubmitInvoiceResponse()="+str);
				JSONObject json = new JSONObject(str);
				String statusCode = json.getString("statusCode");
				expCode.statusCode = statusCode;
				// Example: {"statusCode":"0"} returns the object with success true; a reply with
				// status "3" and an errorCode also returns the object, with that errorCode stored.
				if ("0".equals(statusCode)) {// 请求成功
					success = true;
					return json;
				} else {
					// 请求失败
					expCode.errorCode = json.getString("errorCode");
					return json;
				}

			} catch (UnsupportedEncodingException e) {
				// A bad body or a missing key sets errorCode "9999", and null is returned.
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
