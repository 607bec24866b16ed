/*
 * Forwards a caller-built body to the public Block action as a POST and checks a nested status in
 * the reply. The body is passed on unchanged from setParamater. The response parser reads
 * status.code and returns the top-level JSONObject, or null on any exception.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

/**
 * 公有网关的公用请求接口
 */
public class BlockActionOfPublicRequest  extends BaseRequestImpl{	 
	private static final String action =  RequestConstant.DangDang_Method.Block.getMethod();
	private String postData;
	@Override
	public String getUrl() { 
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action); 
		return buff.toString();
	}

	@Override
	public String getPost() { 
		return postData;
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
	
	public void setParamater(String postData){
		this.postData=postData; 
	}
	
	public static class BlockActionOfPublicResponse extends BaseRequestImpl.BaseResponseImpl{
		
		@Override
		public Object parse(byte[] data) { 
			JSONObject jsonresult = null;
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				jsonresult = new JSONObject(str); 
				// optString on an object value returns its JSON text, which is then parsed again,
				// so "status" works whether it is sent as an object or as a JSON string. If
				// "status" is absent, parsing "" throws and the catch path runs.
				String statusCode = jsonresult.optString("status");
				JSONObject joStatus = new JSONObject(statusCode);
				statusCode = joStatus.optString("code"); 
				
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
				} else {
					// Here errorCode is read from inside the status object, not from the top
					// level. If it is missing, getString throws and the result becomes null with
					// "9999".
					expCode.errorCode = joStatus.getString("errorCode");
				}
			} catch (Exception e) {
				success = false;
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
