/*
 * Fetches a list with a parameterless GET and maps each entry of the reply's "favoriteList" into a
 * PersonalFavorite. On status "0" the list is returned, possibly empty, in array order. Otherwise
 * null is returned with the codes in expCode, and malformed or incomplete JSON gives "9999".
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.PersonalFavorite;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFavListRequest extends BaseRequestImpl {
	private static final String action = RequestConstant.DangDang_Method.GetFavList.getMethod();

	@Override
	public String getUrl() {
		// No query values are added, so the URL is just the base URL plus the action.
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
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

	public static class GetFavListResponse extends BaseRequestImpl.BaseResponseImpl {
		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  parseForGetFavList()=" + str);
				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;

					// A missing "favoriteList" throws here and ends in the catch, not with an
					// empty list.
					JSONArray jarr = jsonO.getJSONArray("favoriteList");
					List<PersonalFavorite> list = new ArrayList<PersonalFavorite>();
					int len = jarr.length();
					for (int i = 0; i < len; i++) {
						JSONObject jso = jarr.getJSONObject(i);
						PersonalFavorite item = new PersonalFavorite();
						item.setOriginalPrice(jso.optString("original_price"));
						item.setProduceName(jso.optString("product_name"));
						item.setProductId(jso.optString("product_id"));
						item.setStockQuantity(jso.optInt("stock_quantity"));
						item.setCoverUrl(jso.optString("cover"));
						item.setSalePrice(jso.optString("sale_price"));
						// The capitalised key "FreeBook" is read with an explicit default of
						// false. The other fields default to "" or 0 when absent.
						item.setFreeBook(jso.optBoolean("FreeBook", false));
						list.add(item);
					}

					return list;
				} else {
					// For a non-zero status success is not set, and the method falls through to
					// return null.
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
