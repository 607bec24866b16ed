/*
 * Sends the unbind call as a bare GET on the shared base URL plus the unbind method, with no query
 * parameters and no body, and reads the reply in the nested UnbindResponse. Each parse fills a
 * fresh ResultExpCode and the success flag, which the caller then reads through getExpCode and
 * isSuccess.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

/**
 * 当当解绑接口
 */
public class UnbindRequest extends BaseRequestImpl {

	private static final String action = RequestConstant.DangDang_Method.Unbind.getMethod();
	
	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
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

	public static class UnbindResponse extends BaseResponseImpl {

		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  parseForUnbind()=" + str);

				JSONObject jsonO = new JSONObject(str);

				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					return true;
				} else {
					// A reply without errorCode makes getString throw, and the catch then
					// overwrites errorCode with "9999" while statusCode keeps the value already
					// received.
					String errorCode = jsonO.getString("errorCode");
					expCode.errorCode = errorCode;
				}

			} catch (Exception e) {
				e.printStackTrace();
				expCode.errorCode = "9999";
				success = false;
			}
			return false;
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
