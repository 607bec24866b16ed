/*
 * POSTs one address id and, on success, maps the reply's "addressInfo" object into a
 * PersonalAddress. setParamater supplies the id and must run before getPost; otherwise 0 is sent.
 * The response reads snake_case keys and returns the address only when the status is "0" and
 * addressInfo is present. In every other case it returns null, leaving codes in expCode.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.PersonalAddress;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class GetCustAddressInfoRequest extends BaseRequestImpl {

	private static final String action = RequestConstant.DangDang_Method.GetCustAddressInfo.getMethod();
	private int custAddressId;

	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		printLog(buff.toString());
		return buff.toString();
	}

	@Override
	public String getPost() {
		// The id goes in the body, not in the URL, so an id of 42 posts "&custAddressId=42".
		return "&custAddressId=" + custAddressId;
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
	
	public void setParamater(int custAddressId) {
		this.custAddressId = custAddressId;
	}

	public static class GetCustAddressInfoResponse extends BaseRequestImpl.BaseResponseImpl {
		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  parseForGetCustAddressInfo()=" + str);
				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					// With status "0" but no addressInfo, null is returned and success is not set
					// here, so no error code explains the empty result.
					if(jsonO.has("addressInfo")){
						success = true;
						JSONObject joinfo = jsonO.getJSONObject("addressInfo");
						PersonalAddress address = new PersonalAddress();
						// Missing keys become 0 or "" through optInt and optString. "town_id"
						// feeds the area id.
						address.setProvinceId(joinfo.optInt("province_id"));
						address.setCityId(joinfo.optInt("city_id"));
						address.setAreaId(joinfo.optInt("town_id"));
						address.setShipMan(joinfo.optString("ship_man"));
						address.setAddrDetail(joinfo.optString("addr_detail"));
						address.setShipTelePhone(joinfo.optString("ship_tel"));
						address.setShipMb(joinfo.optString("ship_mb"));
						address.setShipZip(joinfo.optString("ship_zip"));
						return address;
					}else{
						return null;
					}
				} else {
					// A non-zero status leaves success untouched and falls through to return null.
					expCode.errorCode = jsonO.optString("errorCode");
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
