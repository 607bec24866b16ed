/*
 * POSTs a permanentId and turns the reply's "address" array into a list of PersonalAddress
 * objects. The order follows the array. On status "0" the list is returned, even when it is empty.
 * Otherwise null is returned with the codes in expCode, and any parse failure gives "9999". Each
 * entry's shipMb is also split into separate phone fields, and a failure there is contained to
 * that entry.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.PersonalAddress;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCustAddressRequest extends BaseRequestImpl {
	private static final String action = RequestConstant.DangDang_Method.GetCustAddress.getMethod();
	private String permanentId;

	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		printLog(buff.toString());
		return buff.toString();
	}

	@Override
	public String getPost() {
		// The id travels in the body, so a null permanentId is posted as "&permanentId=null".
		return "&permanentId=" + permanentId;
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
	
	public void setParamater(String permanentId) {
		this.permanentId = permanentId;
	}

	public static class GetCustAddressResponse extends BaseRequestImpl.BaseResponseImpl {
		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  parseForGetCustAddress()=" + str);
				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					List<PersonalAddress> list = new ArrayList<PersonalAddress>();
				
					// A missing "address" key throws and ends in the outer catch. An empty array
					// gives an empty list that still counts as success.
					JSONArray jarr = jsonO.getJSONArray("address");
					int len = jarr.length();
					// shipMb is declared outside the loop so the inner catch can log the value
					// that failed.
					String shipMb = null;
					for (int i = 0; i < len; i++) {		
						JSONObject jo = jarr.getJSONObject(i);
						PersonalAddress pa = new PersonalAddress();
						pa.setAddrDetail(jo.optString("addrDetail"));
						pa.setCity(jo.optString("city"));
						pa.setCountry(jo.optString("country"));
						pa.setCustAddrId(jo.optInt("custAddressId"));
						pa.setCustId(jo.optInt("custId"));
						pa.setNum(jo.optInt("number"));
						pa.setProvince(jo.optString("province"));
						pa.setShipMan(jo.optString("shipMan"));
						
						pa.setProvinceId(jo.optInt("provinceId"));
						pa.setCityId(jo.optInt("cityId"));
						pa.setAreaId(jo.optInt("townId"));
						// optString returns "" for a missing key, so the split always yields at
						// least one part. "a,b" sets shipPhone "a" and shipTelePhone "b", while
						// "a" alone sets only shipPhone. Parts after the second are ignored.
						try{
							shipMb = jo.optString("shipMb");
							pa.setShipMb(shipMb);
							String[] sms = shipMb.split(",");
							pa.setShipPhone(sms[0]);//mobile
							if(sms != null && sms.length > 1){
								pa.setShipTelePhone(sms[1]); //callphone							
							}
						}catch (Exception e) {
							e.printStackTrace();
							printLog("  [shipMan]  = "+shipMb);
							pa.setShipPhone("");
							pa.setShipTelePhone("");
						}				
						pa.setShipZip(jo.optString("shipZip"));
						pa.setStatus(jo.optInt("status"));
						
						list.add(pa);
					}
					return list;
				} else {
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
