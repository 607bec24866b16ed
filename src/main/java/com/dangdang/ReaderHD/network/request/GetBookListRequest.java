/*
 * Requests a page of a column's e-books by GET, selected by column code, device type and custom
 * sort, and parses the reply into a ProductDomain.ProductDataHolder of ProductDomain items. Unlike
 * the list parsers beside it, parse always returns the holder and attaches expCode in a finally
 * block. Callers therefore check isSuccess or expCode rather than testing for null. A book entry
 * that throws JSONException is skipped, and the others are kept.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.ProductDomain;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.utils.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBookListRequest extends BaseRequestImpl {

	private final static String action = RequestConstant.DangDang_Method.GetBookList.getMethod();
	private String deviceType;
	private int pageNum;
	private int pageSize;
	private String customSort;
	private String code;
	
	@Override
	public String getUrl() {
		// For example, setParamater("androidpad", 1, 20, "0", "x") gives URL + action +
		// "&deviceType=androidpad&pageNum=1&pageSize=20&customSort=0&columnCode=x".
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&deviceType=");
		buff.append(deviceType);
		buff.append("&pageNum=");
		buff.append(pageNum);
		buff.append("&pageSize=");
		buff.append(pageSize);
		buff.append("&customSort=");
		buff.append(customSort);
		buff.append("&columnCode=");
		buff.append(code);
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
	public RequestConstant.Priority getPriority(){
		return RequestConstant.Priority.LOW;
	}
	
	@Override
	public RequestConstant.DataType getDataType(){
		return RequestConstant.DataType.TXET;
	}

	/**
	 * @param deviceType
	 * @param pageNum
	 * @param pageSize
	 * @param customSort
	 * @param code
	 */
	public void setParamater(String deviceType, int pageNum, int pageSize,
			String customSort, String code) {
		this.deviceType = deviceType;
		this.pageNum = pageNum;
		this.pageSize = pageSize;
		this.customSort = customSort;
		this.code = code;
	}

	public static class GetBookListResponse extends BaseResponseImpl {
		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			// Created before the try so the finally block and the return can use it on every path.
			ProductDomain.ProductDataHolder fHolder = new ProductDomain.ProductDataHolder();
			try {
				String str = new String(data, "UTF-8");

				printLog("  GetBookListResponse=" + str);
				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					// CopyOnWriteArrayList copies its backing array on each add, so an iterator
					// taken later sees a fixed snapshot.
					List<ProductDomain> results = new CopyOnWriteArrayList<ProductDomain>();
					// If ebookList is absent, optJSONArray gives null and the length call throws.
					// The outer catch then sets "9999", and the holder is returned with no data.
					JSONArray jsonArr = jsonO.optJSONArray("ebookList");
					int len = jsonArr.length();
					for (int i = 0; i < len; i++) {
						// The per-item try drops only the entry that fails, not the whole page.
						try {
							ProductDomain fontItem = new ProductDomain();
							JSONObject joItem = jsonArr.getJSONObject(i);
							fontItem.fontDownUrl =joItem.optString("downloadURL");
							fontItem.coverUrl=joItem.optString("cover","");
							// productNameUrl is derived from the cover URL by
							// Utils.converCoverSize; an empty cover yields whatever that helper
							// returns for "".
							fontItem.productNameUrl = Utils.converCoverSize(fontItem.coverUrl);
							// The file size comes from the "translator" key, 0 when absent, and is
							// passed to Utils.formatFileSize.
							int fsize = joItem.optInt("translator", 0);
							fontItem.fileSize = Utils.formatFileSize(fsize);
							// The price is read as a double, 0 when absent, cast to float and
							// passed to Utils.converYuan.
							fontItem.price=Utils.converYuan((float)joItem.optDouble("price",0F));
							fontItem.productId=joItem.optString("productId");
							fontItem.productName=joItem.optString("bookName");
							fontItem.author=joItem.optString("author");
							// The whole item's JSON text is kept so later code can read fields not
							// copied above.
							fontItem.jsonStr=joItem.toString();	
							results.add(fontItem);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					fHolder.data = results;
				}else {
					// optString, unlike the other parsers' getString, gives an empty errorCode
					// instead of throwing when it is missing.
					expCode.errorCode =jsonO.optString("errorCode");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
				expCode.errorCode = "9999";
			} finally {
				// Runs on success, on error status and after an exception, so the returned holder
				// always carries this call's expCode.
				fHolder.expCode = expCode;
			}
			return fHolder;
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
