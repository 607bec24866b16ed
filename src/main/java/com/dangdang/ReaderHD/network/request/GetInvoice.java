/*
 * Builds a GET request that sends one shopId query parameter to the endpoint named by the
 * GetInvoice method constant, then reads the JSON reply. setParamater must run before getUrl,
 * which appends the stored shop id. The nested response class decodes the UTF-8 body, keeps
 * statusCode and errorCode in expCode, and hands back the whole JSONObject.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetInvoice extends BaseRequestImpl {
	
	private static final String action = RequestConstant.DangDang_Method.GetInvoice.getMethod();
	
	/**
	 * Left null until setParamater runs, in which case getUrl appends the literal text "null".
	 */
	private String shopId;
	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&");
		buff.append("shopId");
		buff.append("=");
		buff.append(shopId);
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
	
	public void setParamater(String shopid) {
		this.shopId = shopid;
	}

	public static class GetInvoiceResponse extends BaseResponseImpl{

		@Override
		public Object parse(byte[] resultBytes) {
			// A new expCode on each call, so codes from an earlier parse do not carry into this
			// one.
			expCode = new Command.ResultExpCode();
			String str = null;
			try {
				str = new String(resultBytes, "UTF-8");
				printLog("  GetInvoiceResponse()="+str);
				JSONObject mLoadJSONObject = new JSONObject(str);
				expCode.statusCode = mLoadJSONObject.getString("statusCode");
				
				if ("0".equals(expCode.statusCode)) {
	                success = true;
	                return mLoadJSONObject;
	            } 
	            else {
	            	expCode.errorCode = mLoadJSONObject.getString("errorCode");
	            }
				
				// A non-"0" status still returns the parsed object, with success left as it was,
				// so callers must check isSuccess or expCode rather than the return value.
				return mLoadJSONObject;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Null is returned only when the bytes cannot be decoded or parsed, or statusCode
				// or errorCode is missing; both handlers set the code "9999".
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
