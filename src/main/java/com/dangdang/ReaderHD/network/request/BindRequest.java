/*
 * Binds a device to an account through a POST whose body carries the credentials and device
 * details, while the URL holds only the action. setParamater fills the six fields that getPost
 * reads. The nested BindResponse returns the server's unbindNum as an Integer on success and -1 in
 * every other case, with the status kept in expCode.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

/**
 * 绑定设备
 */
public class BindRequest extends BaseRequestImpl { 
	private static final String action =  RequestConstant.DangDang_Method.Bind.getMethod();
	private String userName;
	private String passWord;
	private String loginType;
	private String deviceType;
	private String deviceSerialNo;
	private String key;
	
	
	@Override
	public String getUrl() { 
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action); 
		printLog(buff.toString()); 
		return buff.toString();
	}

	@Override
	public String getPost() { 
		// The pairs are joined in a fixed order and each starts with "&", so the body begins with
		// "&userName=". Each value is appended as stored, and a null one appears as "null".
		StringBuilder buff = new StringBuilder();
		buff.append("&userName=");
		buff.append(userName); 
		buff.append("&passWord=");
		buff.append(passWord); 
		buff.append("&loginType=");
		buff.append(loginType); 
		buff.append("&deviceType=");
		buff.append(deviceType); 
		buff.append("&deviceSerialNo=");
		buff.append(deviceSerialNo);
		buff.append("&key=");
		buff.append(key);
		return buff.toString();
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
	
	public void setParamater(
			String userName, 
			String passWord, 
			String loginType, 
			String deviceType, 
			String deviceSerialNo,
			String key){
			this.userName=userName; 
			this.passWord=passWord; 
			this.loginType=loginType; 
			this.deviceType=deviceType; 
			this.deviceSerialNo=deviceSerialNo;
			this.key=key;
	}
	
	
	public static class BindResponse extends BaseRequestImpl.BaseResponseImpl{
		
		@Override
		public Object parse(byte[] data) { 
			JSONObject jsonresult = null;
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  parseForBind()="+str);
				jsonresult = new JSONObject(str);
				String statusCode = jsonresult.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					// success is set before unbindNum is read. If that key is missing, getInt
					// throws, and the catch clears success and lets the method return -1. So a "0"
					// status without unbindNum still ends as a failure.
					return jsonresult.getInt("unbindNum");
				} else { 
					expCode.errorCode = jsonresult.optString("errorCode");
				}
			} catch (Exception e) {
				e.printStackTrace();
				expCode.errorCode = "9999";
				success=false; 
			} 
			return -1;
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
