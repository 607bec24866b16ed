/*
 * Asks the server for a free-book authorization for one product id through a GET and parses the
 * JSON acknowledgement. setParamater stores the id, and getUrl appends it after the action. The
 * nested response's parse returns the whole JSONObject for any parsed reply, or null when decoding
 * or parsing fails, and keeps the outcome in expCode.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 领取非榜单免费书授权
 */
public class BindFreeBookAuthority extends BaseRequestImpl{ 
	private static final String action = RequestConstant.DangDang_Method.BindFreeBookAuthority.getMethod();
	private String productId;
	
	@Override
	public String getUrl() { 
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&productId=");
		// There is no null or empty check, so an unset productId is sent as productId=null.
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
		this.productId=productId;
	}

	public static class BindFreeBookAuthorityResponse extends BaseRequestImpl.BaseResponseImpl{
		
		@Override
		public Object parse(byte[] data) { 
			JSONObject jsonresult = null;
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  BindFreeBookAuthority()="+str);
				jsonresult = new JSONObject(str);
				String statusCode = jsonresult.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
				}else{ 
					// This uses getString, not optString: a failure reply without errorCode raises
					// JSONException. The method then returns null and errorCode becomes "9999",
					// while statusCode keeps the server's value.
					expCode.errorCode = jsonresult.getString("errorCode");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace(); 
				jsonresult = null;
				expCode.errorCode = "9999";  
			} catch (JSONException e) {
				e.printStackTrace();  
				jsonresult = null;
				expCode.errorCode = "9999";  
			}
			return jsonresult;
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
