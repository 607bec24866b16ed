/*
 * Builds a GET request that sets the shipping type and shipping date type for a cart, and parses
 * the JSON reply into a status and an error code. setParamater fills the three fields that getUrl
 * appends after the base URL and action name. The nested response class returns the parsed object
 * on success and on a reported failure alike, and returns null only when the bytes can't be
 * decoded or read as JSON.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveShipment extends BaseRequestImpl {

	/**
	 * Looked up once per class load and placed directly after the base URL.
	 */
	private static final String action = RequestConstant.DangDang_Method.SaveShipment
			.getMethod();
	
	private String cartId;
	private String shipType;
	private String shipDateType;

	@Override
	public String getUrl() {
		// 构造并返回所有请求参数
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		// The three values are appended raw, in the order cartId, shipType, shipDateType; an unset
		// one yields "null".
		buff.append("&cartId=").append(cartId);
		buff.append("&shipType=").append(shipType);
		buff.append("&shipDateType=").append(shipDateType);	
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
	
	public void setParamater(String cartId,String shipType,String shipDateType) {
		this.cartId = cartId;
		this.shipType = shipType;
		this.shipDateType = shipDateType;
	}
	
	public static class SaveShipmentResponse extends BaseResponseImpl {

		@Override
		public Object parse(byte[] bytes) {
			// A fresh code object per parse, so errors from an earlier reply aren't kept.
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(bytes,"UTF-8");
				 printLog("  SaveShipmentResponse()="+str);
				JSONObject json = new JSONObject(str);
				String statusCode = json.getString("statusCode");
				expCode.statusCode = statusCode;
				// Example: {"statusCode":"0"} gives success true; any other status keeps success
				// unchanged and copies errorCode from the body.
				if ("0".equals(statusCode)) {// 请求成功
					success = true;
					return json;
				} else {
					// 请求失败
					expCode.errorCode = json.getString("errorCode");
					return json;
				}

			} catch (UnsupportedEncodingException e) {
				// Unparseable input or a missing key sets errorCode "9999"; the method then
				// returns null.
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
