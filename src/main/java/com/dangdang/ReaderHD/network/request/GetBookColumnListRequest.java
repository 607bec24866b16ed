/*
 * Builds a low-priority GET request for one page of an e-book column and parses the JSON reply
 * into a DataListHolder of SingleBook entries. Callers must call setParameter before getUrl,
 * because getUrl reads the column id, page number and page size it stores. The nested response
 * class decodes the bytes as UTF-8 and records statusCode in expCode. It builds the list only when
 * the status is "0"; otherwise it stores errorCode and returns null.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBookColumnListRequest extends BaseRequestImpl {

	private final static String action = RequestConstant.DangDang_Method.GetBookList.getMethod();
	/**
	 * Sent as deviceType on every call; no setter changes it.
	 */
	private String devicetype = "androidpad";// androidpad
	private String mColumnId;
	private int mPageNum;
	private int mPageSize;

	@Override
	public String getUrl() {
		// With setParameter("123", 1, 20) this yields URL + action +
		// "&columnId=123&pageNum=1&pageSize=20&deviceType=androidpad". Values are appended as they
		// are, so if setParameter was never called the column id appears as "null" and the page
		// fields as 0.
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&columnId=");
		buff.append(mColumnId);
		buff.append("&pageNum=");
		buff.append(mPageNum);
		buff.append("&pageSize=");
		buff.append(mPageSize);
		buff.append("&deviceType=");
		buff.append(devicetype);
		return buff.toString();
	}

	@Override
	public String getPost() {
		// Returning null matches the GET mode below: every parameter travels in the query string
		// built by getUrl.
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
	 * 电子书专栏
	 * 
	 * @param columnId
	 * @param pageNum
	 * @param pageSize
	 */
	public void setParameter(String columnId,int pageNum,int pageSize) {
		this.mColumnId = columnId;
		this.mPageNum = pageNum;
		this.mPageSize = pageSize;

	}

	public static class GetBookColumnListResponse extends BaseResponseImpl {
		@Override
		public Object parse(byte[] data) {
			// A fresh expCode per call, so codes from an earlier parse don't carry into this one.
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");

				printLog("  GetBookListOfPaperCategoryResponse = " + str);
				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					DataListHolder holder = new DataListHolder();
					// currentCount takes ebookNum and dataCount takes ebookTotalNum; optInt gives
					// 0 for a missing key.
					holder.currentCount = jsonO.optInt("ebookNum");
					holder.dataCount = jsonO.optInt("ebookTotalNum");
					
					
					// getJSONArray throws if ebookList is missing, which sends control to the
					// catch and makes parse return null.
					JSONArray jArr = jsonO.getJSONArray("ebookList");
					List<SingleBook> sBooks = new ArrayList<SingleBook>();
					int len = jArr.length();
					for (int i = 0; i < len; i++) {
						JSONObject jo = jArr.getJSONObject(i);
						SingleBook sBook = new SingleBook();
						sBook.desc = jo.optString("desc");
						sBook.category = jo.optString("category");
						sBook.productId = jo.optString("productId");
						sBook.author = jo.optString("author");
						sBook.paperBookPrice = jo.optString("paperBookPrice");
						sBook.isFullbook = jo.optString("isFullbook");
						// The price is read as an int, 0 when absent, and passed through
						// Utils.converYuanTwoDecimals.
						sBook.price = Utils.converYuanTwoDecimals(jo.optInt("price", 0));
						sBook.publisher = jo.optString("publisher");
						sBook.freeBook = jo.optBoolean("freeBook");
						sBook.cover = jo.optString("cover");
						// Unlike the optString calls around it, getString throws when publishDate
						// is absent, so one such book makes the whole parse fail with code "9999".
						sBook.publishDate = jo.getString("publishDate");
						// Strips the literal "(电子书)" marker from the title; a missing name becomes
						// an empty string.
						sBook.bookName = jo.optString("bookName","").replace("(电子书)", "");
						sBook.score=jo.optInt("score");
						sBooks.add(sBook);
					}
					holder.datas = sBooks;
					return holder;
				}
				// Non-zero status: errorCode must be present, or getString throws and the catch
				// overwrites the code with "9999".
				expCode.errorCode = jsonO.getString("errorCode");
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
				// Any failure, such as malformed JSON, clears success, records the fixed code
				// "9999" and leads to a null return.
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
