/*
 * Turns book-store JSON responses into lists of maps keyed by BookStoreCongfig constants, and can
 * pass those lists to a LoadingAdapter. One parser reads an "items" array with product_id and
 * original_price fields; the other reads an "ebookList" array with productId, price and freeBook
 * fields. Both return null when the input is null, is not valid JSON, has a nonzero statusCode, or
 * lacks the array. The adapter overloads turn that null into false and leave the adapter
 * unchanged.
 */
package com.dangdang.ReaderHD.domain;

import com.dangdang.ReaderHD.adapter.LoadingAdapter;
import com.dangdang.ReaderHD.utils.DROSUtility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookStoreListModule {
	public static final int RECOMMEND_LIST = 1;
	public static final int ATTENTION_LIST = 2;
	
	public ArrayList<HashMap<String,Object>> parsesGuessYLikeList(String result) {
		if(result == null) return null;
		JSONObject josunObject=null;
		if (result != null) {
			try {
				josunObject=new JSONObject(result);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return null;
			}
		}
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// A missing statusCode reads as 0 through optInt, so it counts as success.
		if (josunObject.optInt("statusCode")!=0) {//非零表示发生错误
			
			list=null;
		}else {
			JSONArray bookList=josunObject.optJSONArray("items");
			if (bookList==null) {
				list=null;
			}else {
				
				for (int i = 0; i < bookList.length(); i++) {
					JSONObject objBook=bookList.optJSONObject(i);
					String productId = objBook.optString("product_id", "");
					HashMap<String, Object> hashMap = new HashMap<String, Object>(5);
					hashMap.put(BookStoreCongfig.KEY_BOOK_PRODUCTID, productId);
					// The price is the DROSUtility-formatted original_price with a yuan sign in
					// front.
					hashMap.put(BookStoreCongfig.KEY_BOOK_PRICE, "¥"+DROSUtility.getPrice(objBook.optString("original_price","")));
					String bookname = objBook.optString("product_name", "");
					hashMap.put(BookStoreCongfig.KEY_BOOK_NAME, bookname);
					hashMap.put(BookStoreCongfig.KEY_BOOK_IMAGE_URL, DROSUtility.getPicUrl(productId, objBook.optString("cover", null)));
					// honor falls back to "4" when absent, so every entry has a star value.
					hashMap.put(BookStoreCongfig.KEY_BOOK_STARS, objBook.optString("honor", "4"));
					list.add(hashMap);
				}
			}
		}
		return list;
	}
	
	public ArrayList<HashMap<String,Object>> parsesList(String result) {
		if(result == null) return null;
		JSONObject recommendobject=null;
		if (result != null) {
			try {
				recommendobject=new JSONObject(result);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return null;
			}
		}
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		if (recommendobject.optInt("statusCode")!=0) {//非零表示发生错误
			
			list=null;
		}else {
			JSONArray bookList=recommendobject.optJSONArray("ebookList");
			if (bookList==null) {
				list=null;
			}else {
				recommendobject.optInt("ebookTotalNum");
				for (int i = 0; i < bookList.length(); i++) {
					JSONObject objBook=bookList.optJSONObject(i);
					String productId = objBook.optString("productId", "");
					String name = objBook.optString("bookName", "");
					String price = objBook.optString("price", "");
					HashMap<String, Object> hashMap = new HashMap<String, Object>(5);
					hashMap.put(BookStoreCongfig.KEY_BOOK_PRODUCTID, productId);
					hashMap.put(BookStoreCongfig.KEY_BOOK_NAME, name);
					// Free books show the text 免费 instead of a price. freeBook defaults to false,
					// so an entry without the flag gets the formatted price.
					if(!objBook.optBoolean("freeBook", false))
					{
						hashMap.put(BookStoreCongfig.KEY_BOOK_PRICE, "¥"+DROSUtility.getPrice(price));
					}else {
						hashMap.put(BookStoreCongfig.KEY_BOOK_PRICE, "免费");
					}
					hashMap.put(BookStoreCongfig.KEY_BOOK_IMAGE_URL, DROSUtility.getPicUrl(productId, objBook.optString("cover", null)));
					hashMap.put(BookStoreCongfig.KEY_BOOK_STARS, objBook.optString("score", "4"));
					hashMap.put(BookStoreCongfig.KEY_BOOK_PRODUCTID, productId);
					list.add(hashMap);
				}
			}
		}
		return list;
	}
	
	/**
	 * Returns true only when parsing produced a list, even an empty one, and an adapter was given;
	 * the adapter then receives the whole list through setData.
	 */
	public boolean parsesGuessYLikeList(String result, LoadingAdapter adapter) {
		ArrayList<HashMap<String, Object>> list = parsesGuessYLikeList(result);
		if(list != null && adapter != null) {
			adapter.setData(list);
			return true;
		}
		return false;
	}
	
	/**
	 * Same contract as the overload above, but for the ebookList format.
	 */
	public boolean parsesList(String result, LoadingAdapter adapter) {
		ArrayList<HashMap<String, Object>> list = parsesList(result);
		if(list != null && adapter != null) {
			adapter.setData(list);
			return true;
		}
		return false;
		
	}
}
