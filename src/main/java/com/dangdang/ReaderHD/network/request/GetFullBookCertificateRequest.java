/*
 * Requests data for one product by GET and returns the raw reply bytes unchanged. The nested
 * response judges success by whether the body parses as JSON. A JSON object is read as an error
 * report whose codes are copied into expCode. A body that is not JSON is taken as the successful
 * result.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class GetFullBookCertificateRequest extends BaseRequestImpl {
	private static final String action = RequestConstant.DangDang_Method.GetFullBookCertificate.getMethod();
	private String productId;
	private String channelId;
	private String clientVersionNo;
	private String serverVersionNo;
	private String activityId;
	

	@Override
	public String getUrl() {
		// productId is the only value placed in the URL.
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&productId=");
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
	
	public void setParamater(String productId, String channelId, String clientVersionNo,String serverVersionNo, String activityId) {
		this.productId = productId;
		this.channelId = channelId;
		this.clientVersionNo = clientVersionNo;
		this.serverVersionNo = serverVersionNo;
		this.activityId = activityId;
	}

	public static class GetFullBookCertificateResponse extends BaseRequestImpl.BaseResponseImpl {
		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			// Success is presumed as soon as any bytes arrive, and the outcome of parsing below
			// overrides it.
			if (data != null) {
				success = true;
				expCode.statusCode = "0";
			}
			try {
				String str = new String(data, "UTF-8");
				printLog("  GetFullBookCertificateResponse()=" + str);
				JSONObject jsonO = new JSONObject(str);
				// Parsing got this far, so the body was JSON, which this response treats as
				// failure. The status and error codes come from the reply, with errorCode "" if
				// absent.
				success = false;
				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				expCode.errorCode = jsonO.optString("errorCode");
			} catch (Exception e) {
				e.printStackTrace();
				success = true;
			}
			// The original bytes are returned in every case, so the caller must check isSuccess to
			// tell data from an error body.
			return data;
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
