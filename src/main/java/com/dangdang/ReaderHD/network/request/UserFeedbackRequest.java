/*
 * Submits user feedback by POSTing ten form fields to the URL2 base and reports whether the server
 * accepted it. setParamater stores the fields; getPost then joins them as "&key=value" pairs,
 * passing only content through encode, so the other values go out exactly as given and unset ones
 * as "null" (or 0 for type). UserFeedbackResponse keeps its own success and expCode, which parse
 * fills and isSuccess and getExpCode return.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

/**
 * 
 * 用户反馈接口类
 */
public class UserFeedbackRequest extends BaseRequestImpl {

	private static final String action = RequestConstant.DangDang_Method.UserFeedback.getMethod();

	private int type;
	private String deviceSerialNo;
	private String deviceType;
	private String clientVersionNo;
	private String content;
	private String mobileType;
	private String osVersionNo;
	private String mobile;
	private String email;
	private String custId;

	public UserFeedbackRequest() {
		super();
	}

	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL2);
		buff.append(action);
		printLog(buff.toString());
		return buff.toString();
	}

	@Override
	public String getPost() {
		// Fields are appended in a fixed order, each as "&key=value"; type 1, for example, gives
		// "&type=1&deviceSerialNo=" followed by the serial number.
		StringBuilder postbuff = new StringBuilder();
		postbuff.append("&type=");
		postbuff.append(type);
		postbuff.append("&deviceSerialNo=");
		postbuff.append(deviceSerialNo);
		postbuff.append("&deviceType=");
		postbuff.append(deviceType);
		postbuff.append("&clientVersionNo=");
		postbuff.append(clientVersionNo);
		postbuff.append("&content=");
		postbuff.append(encode(content));
		postbuff.append("&mobileType=");
		postbuff.append(mobileType);
		postbuff.append("&osVersionNo=");
		postbuff.append(osVersionNo);
		postbuff.append("&mobile=");
		postbuff.append(mobile);
		postbuff.append("&email=");
		postbuff.append(email);
		postbuff.append("&custId=");
		postbuff.append(custId);
		// Logs the complete body, including mobile, email and custId, through printLog.
		printLog(postbuff.toString());
		return postbuff.toString();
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

	public void setParamater(int type, String deviceSerialNo,
			String deviceType, String clientVersionNo, String content,
			String mobileType, String osVersionNo, String mobile, String email,
			String custId) {
		this.type = type;
		this.deviceSerialNo = deviceSerialNo;
		this.deviceType = deviceType;
		this.clientVersionNo = clientVersionNo;
		this.content = content;
		this.mobileType = mobileType;
		this.osVersionNo = osVersionNo;
		this.mobile = mobile;
		this.email = email;
		this.custId = custId;
	}

	public static class UserFeedbackResponse extends BaseResponseImpl {

		/**
		 * These fields are declared in this nested class itself and start as false and null, so
		 * isSuccess is false and getExpCode returns null until parse runs.
		 */
		private boolean success = false;
		private Command.ResultExpCode expCode;

		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  parseForUserFeedback()=" + str);
				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					return true;
				} else {
					String errorCode = jsonO.getString("errorCode");
					expCode.errorCode = errorCode;
					return null;
				}

			} catch (Exception e) {
				e.printStackTrace();
				expCode.errorCode = "9999";
				success = false;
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
