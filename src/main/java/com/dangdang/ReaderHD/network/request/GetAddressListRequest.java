/*
 * Loads the child regions of one area with a GET request and turns the JSON reply into a list of
 * Area objects. setParamater supplies the parentId that getUrl puts into the query. The nested
 * response class builds the list on status "0"; otherwise it returns null, with the status and
 * error codes kept in expCode.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.Area;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAddressListRequest extends BaseRequestImpl {

	private static final String action = RequestConstant.DangDang_Method.GetAddressList.getMethod();

	/**
	 * Zero until setParamater runs, so a request that was never set asks for parentId=0.
	 */
	private int parentId;

	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&parentId=");
		buff.append(parentId);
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

	public void setParamater(int parentId){
		this.parentId = parentId;
	}

	public static class GetAddressListResponse extends BaseRequestImpl.BaseResponseImpl{

		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  parseForGetAddressList()=" + str);

				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");

				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					JSONArray jArr = jsonO.getJSONArray("regions");
					List<Area> list = new ArrayList<Area>();

					int len = jArr.length();
					for(int i = 0; i < len; i++){
						JSONObject jo = jArr.getJSONObject(i);
						Area area = new Area();
						area.setId(jo.getInt("id"));
						area.setName(jo.getString("name"));
						area.setZipFormat(jo.getString("zip_format"));
						list.add(area);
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
