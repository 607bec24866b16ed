/*
 * Fetches data from a URL that is derived entirely from the string passed to setParamater, and
 * returns the decoded JSON reply. The nested response returns the JSONObject for every status
 * value. Success is signalled only through isSuccess and expCode, and null is returned just when
 * decoding or JSON parsing fails.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.DangDangParams;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetComment extends BaseRequestImpl {
	
	private static final String action = RequestConstant.DangDang_Method.GetComment.getMethod();
	private String url;


	@Override
	public String getUrl() {
		// DangDangParams.setUrl alone produces the final link. Neither the base URL nor the action
		// is appended here, and unlike the other requests this URL is not logged.
		String linkUrl = DangDangParams.setUrl(url);
		
		return linkUrl;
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
	
	public void setParamater(String url) {
		this.url = url;
	}

	public static class GetCommentResponse extends BaseRequestImpl.BaseResponseImpl {
		@Override
		public Object parse(byte[] data){
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  GetComment()=" + str);
				JSONObject object = new JSONObject(str);
				String statusCode = object.getString("statusCode");
				expCode.statusCode = statusCode;				
				// As in the other object-returning responses, both outcomes hand back the parsed
				// object, and only the "0" branch sets success.
				if ("0".equals(statusCode)) {
					success = true;
					return object;
				} else {
					// A missing errorCode key makes getString throw, which turns into "9999" and a
					// null result.
					expCode.errorCode = object.getString("errorCode");
					return object;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				expCode.errorCode ="9999";
			} catch (JSONException e) {
				e.printStackTrace();
				expCode.errorCode ="9999";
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
