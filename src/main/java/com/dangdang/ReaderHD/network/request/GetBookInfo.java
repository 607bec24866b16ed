/*
 * Fetches one product's details by GET and returns the parsed JSONObject itself rather than a
 * domain object. setParamater stores the product id, order source and source URL, which getUrl
 * appends as productId, orderSource and from_url and also logs. The parser returns the JSONObject
 * for every status, sets success only for "0", and copies errorCode otherwise. A failure to decode
 * or parse gives null.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBookInfo extends BaseRequestImpl {
	
	private final static String action = RequestConstant.DangDang_Method.GetBookInfo.getMethod();
	private String productId;
	private String orderSource;
	private String fromUrl;

	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&productId=");
		buff.append(productId);
		buff.append("&orderSource=");
		buff.append(orderSource);
		buff.append("&from_url=");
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
	public RequestConstant.Priority getPriority(){
		return RequestConstant.Priority.LOW;
	}
	
	@Override
	public RequestConstant.DataType getDataType(){
		return RequestConstant.DataType.TXET;
	}
	
	public void setParamater(String productId, String orderSource,
			String fromUrl) {
		this.productId = productId;
		this.orderSource = orderSource;
		this.fromUrl = fromUrl;
	}
	

public static class GetBookInfoResponse extends
		BaseResponseImpl {
	@Override
	public Object parse(byte[] data) {
		expCode = new Command.ResultExpCode();
		try {
			
			String str = new String(data, "UTF-8");
			printLog("  parseForGetEBookInfo()=" + str);
			JSONObject object = new JSONObject(str);
			String statusCode = object.getString("statusCode");
			expCode.statusCode = statusCode;
			// A non-zero status still returns the object so callers can read its other fields.
			// errorCode is required here, and a missing one throws into the JSONException catch.
			if (!"0".equals(statusCode)) {
				expCode.errorCode =object.getString("errorCode");
				return object;
			}
			success = true;
		 	return object;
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
