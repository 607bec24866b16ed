/*
 * Requests one page of e-book categories under a parent category over GET and parses the JSON
 * reply into a DataListHolder. setParameter stores the query values, which getUrl writes in a
 * fixed order. The nested response class turns a status "0" reply into counts plus a list of
 * SingleCategory items. Any other status, or a parse failure, returns null with the codes kept in
 * expCode.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.SingleCategory;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBookCategoriesRequest extends BaseRequestImpl {

	private static final String action = RequestConstant.DangDang_Method.GetBookCategories.getMethod();

	private String deviceType;
	private int pageNum;
	private int pageSize;
	private String parentCat; //上级分类id

	/**
	 * The order is deviceType, pageNum, pageSize, parentCat; for ("x", 2, 10, "c") the tail is
	 * "&deviceType=x&pageNum=2&pageSize=10&parentCat=c", and a null parentCat is written as
	 * "null".
	 */
	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&deviceType=");
		buff.append(deviceType);
		buff.append("&pageNum=");
		buff.append(pageNum);
		buff.append("&pageSize=");
		buff.append(pageSize);
		buff.append("&parentCat=");
		buff.append(parentCat);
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

	/**
	 * Call this before getUrl; the two ints are sent as given, with no check on their range.
	 */
	public void setParameter(String deviceType, int pageNum, int pageSize, String parentCat){
		this.deviceType = deviceType;
		this.pageNum = pageNum;
		this.pageSize = pageSize;
		this.parentCat = parentCat;
	}

	public static class GetBookCategoriesResponse extends BaseRequestImpl.BaseResponseImpl {

		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  GetBookCategoriesResponse = " + str);

				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");

				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					DataListHolder holder = new DataListHolder();
					// currentCount comes from categoryNum and dataCount from categoryTotalNum.
					// Both are 0 when absent.
					holder.currentCount = jsonO.optInt("categoryNum");
					holder.dataCount = jsonO.optInt("categoryTotalNum");
					
					// getJSONArray throws when "categories" is missing, which drops the holder and
					// ends in errorCode "9999". Inside each item, an absent name or code becomes
					// "" and an absent count becomes 0.
					JSONArray jArr = jsonO.getJSONArray("categories");
					List<SingleCategory> sData = new ArrayList<SingleCategory>();
					int len = jArr.length();
					for(int i = 0; i < len; i++){
						JSONObject jo = jArr.getJSONObject(i);
						SingleCategory sItem = new SingleCategory();
						sItem.name = jo.optString("name");
						sItem.code = jo.optString("code");
						sItem.count = jo.optInt("count");
						sData.add(sItem);
					}
					holder.datas = sData;
					
					return holder;
				} else {
					// getString throws if errorCode is absent, so the catch replaces it with
					// "9999" while statusCode keeps the value the server sent.
					expCode.errorCode = jsonO.getString("errorCode");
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
