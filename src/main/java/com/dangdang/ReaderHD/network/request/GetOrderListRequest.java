/*
 * Requests one page of the user's orders and turns the JSON reply into a map with the total order
 * count and a list of per-order maps. setParamater stores the page number and page size, and
 * getUrl appends them with the URL_PARAM prefixes. The parse reads both status and error codes
 * first, then fills the list only when statusCode is "0".
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderListRequest extends BaseRequestImpl {
	
	private static final String action = RequestConstant.DangDang_Method.GetOrderList.getMethod();
	
	/**
	 * Ready-made prefixes holding the separator, key and "=", so getUrl only appends the numbers.
	 */
	public static final String URL_PARAM1 = "&pageNum=";
	public static final String URL_PARAM2 = "&pageSize=";
	private int mPageIndex;
	private int mPageSize;
	
	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append(URL_PARAM1).append(mPageIndex).append(URL_PARAM2).append(mPageSize);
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
	
	public void setParamater(int index, int size){
		mPageIndex = index;
		mPageSize = size;
	}
	
	public static class GetOrderListResponse extends BaseResponseImpl {
		@Override
		public Object parse(byte[] resultBytes) {
			expCode = new Command.ResultExpCode();
			JSONObject mLoadJSONObject;
			try {
				String content = new String(resultBytes, "UTF-8");
				mLoadJSONObject = new JSONObject(content);
				String statusCode = mLoadJSONObject.getString("statusCode");
				expCode.statusCode = statusCode;
				// Read before the status check and with getString, so a reply without errorCode,
				// even a successful one, ends in the JSONException handler with "9999" and a null
				// result.
				expCode.errorCode = mLoadJSONObject.getString("errorCode");
				// 解析结果
				Map<String, Object> resultList = new HashMap<String, Object>();
				// Created before the status check, so "orderList" is always in the result, empty
				// when the status is not "0".
				ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
				if ("0".equals(statusCode)) {
					// 订单总数
					resultList.put("orderTotalNum", mLoadJSONObject.getString("orderTotalNum"));

					// The rows sit one level down, under orderList.rows.
					JSONArray mlistJSONArray = mLoadJSONObject.optJSONObject("orderList").optJSONArray("rows");
					
					for (int i = 0; i < mlistJSONArray.length(); i++) {
						JSONObject mJSONObject = mlistJSONArray.optJSONObject(i);
						// Entries that are not JSON objects are skipped instead of failing the
						// whole list.
						if(mJSONObject == null){
							continue;
						}
						// Each order maps to order_no, order_price, order_state and order_date
						// strings, "" when a field is absent.
						HashMap<String, Object> hashMap = new HashMap<String, Object>(9);
						hashMap.put("order_no", mJSONObject.optString("order_id", ""));
						hashMap.put("order_price", mJSONObject.optString("total", ""));
						hashMap.put("order_state", mJSONObject.optString("order_status", ""));
						hashMap.put("order_date", mJSONObject.optString("order_creation_date", ""));
						mListMap.add(hashMap);
					}
				}
				// Example: status "0" with two valid rows gives orderTotalNum plus a two-entry
				// orderList; any other status gives only an empty orderList.
				resultList.put("orderList", mListMap);
				return resultList;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				expCode.errorCode = "9999";
			} catch (JSONException e) {
				e.printStackTrace();
				expCode.errorCode = "9999";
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
