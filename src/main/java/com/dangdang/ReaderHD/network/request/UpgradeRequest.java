/*
 * Asks the upgrade service on the URL2 base whether a newer client exists by POSTing type and
 * channelCode, and maps the JSON reply to an UpgradeInfo. getTimeOut returns 6000 in place of the
 * default, in whatever unit the request runner uses. UpgradeResponse.parse returns an UpgradeInfo
 * on every path, and its upgradeStatus copies the success flag so callers can test that object
 * alone.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.UpgradeInfo;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class UpgradeRequest extends BaseRequestImpl {

	private static final String action = RequestConstant.DangDang_Method.Upgrade.getMethod();
	
	private final int timeOut = 6000;
	
	private String type;
	private String channelCode;

	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL2);
		buff.append(action);
		printLog(buff.toString());
		return buff.toString();
	}

	@Override
	public String getPost() {
		// For setParamater("a", "b") the body is "&type=a&channelCode=b", starting with "&" like
		// the GET queries built in the other requests.
		StringBuilder postbuff = new StringBuilder();
		postbuff.append("&type=");
		postbuff.append(type);
		postbuff.append("&channelCode=");
		postbuff.append(channelCode);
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

	@Override
	public int getTimeOut() {
		return timeOut;
	}

	public void setParamater (String type,String channelCode) {
		this.type = type;
		this.channelCode = channelCode;
	}
	
	public static class UpgradeResponse extends BaseResponseImpl{
		
		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			UpgradeInfo uInfo = new UpgradeInfo();
			
			try {
				String str = new String(data, "UTF-8");
				printLog("  UpgradeResponse()=" + str);
				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					uInfo.isNew = jsonO.optInt("isNew");
					uInfo.isCompatible = jsonO.optInt("isCompatible");
					String versonString = jsonO.optString("version");
					// optString returns "" when version is absent, so the nested object is read
					// only when present; if version is present but not an object, getJSONObject
					// throws and the catch marks the upgrade as failed.
					if (!versonString.isEmpty()) {
						// jsonO is reassigned to the nested object, so the following reads take
						// name, desc, url, no and fileSize from inside version.
						jsonO = jsonO.getJSONObject("version");
						uInfo.name = jsonO.optString("name");
						uInfo.desc = jsonO.optString("desc");
						uInfo.apkUrl = jsonO.optString("url");
						uInfo.destVersion = jsonO.optString("no");
						uInfo.fileSize = jsonO.optLong("fileSize");
					}
				} else {
					String errorCode = jsonO.getString("errorCode");
					expCode.errorCode = errorCode;
				}
			} catch (Exception e) {
				e.printStackTrace();
				expCode.errorCode = "9999";
				success = false;
			}
			uInfo.upgradeStatus = success;
			return uInfo;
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
