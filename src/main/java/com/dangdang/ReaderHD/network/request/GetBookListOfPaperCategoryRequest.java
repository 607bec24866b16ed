/*
 * Requests one page of paper books in a category by GET and parses the reply into a DataListHolder
 * of SingleBook entries. setParameter stores the category, page number, page size, display order
 * and display type, and getUrl appends them after the action and logs the URL. Only a status of
 * "0" yields a holder. Other statuses record errorCode and return null, and exceptions record
 * "9999" and return null.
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

public class GetBookListOfPaperCategoryRequest extends BaseRequestImpl {

	private final static String action = RequestConstant.DangDang_Method.GetPaperBookListOfCategory.getMethod();
	private String cat;
	private int pageNum;
	private int pageSize;
	private String displayOrder;
	private String displayType;

	@Override
	public String getUrl() {
		// For example, setParameter("c2", 1, 20, "new", "grid") gives URL + action +
		// "&cat=c2&pageNum=1&pageSize=20&displayOrder=new&displayType=grid".
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&cat=");
		buff.append(cat);
		buff.append("&pageNum=");
		buff.append(pageNum);
		buff.append("&pageSize=");
		buff.append(pageSize);
		buff.append("&displayOrder=");
		buff.append(displayOrder);
		buff.append("&displayType=");
		buff.append(displayType);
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
	 * @param cat
	 * @param pageNum
	 * @param pageSize
	 * @param displayOrder
	 * @param displayType
	 * 			分类显示方式
	 */
	public void setParameter(String cat,int pageNum,int pageSize,String displayOrder,String displayType) {
		this.cat = cat;
		this.pageNum = pageNum;
		this.pageSize = pageSize;
		this.displayOrder = displayOrder;
		this.displayType = displayType;
	}

	public static class GetBookListOfPaperCategoryResponse extends BaseResponseImpl {
		@Override
		public Object parse(byte[] data) {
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
					// Counts come from paperBookNum and totalNum, each 0 when missing.
					holder.currentCount = jsonO.optInt("paperBookNum");
					holder.dataCount = jsonO.optInt("totalNum");
					
					
					// The list lives under paperBookList; if that key is absent, the call throws
					// and parse returns null.
					JSONArray jArr = jsonO.getJSONArray("paperBookList");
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
						// The int price, 0 when absent, goes through Utils.converYuanTwoDecimals.
						sBook.price = Utils.converYuanTwoDecimals(jo.optInt("price", 0));
						sBook.publisher = jo.optString("publisher");
						sBook.freeBook = jo.optBoolean("freeBook");
						sBook.cover = jo.optString("cover");
						// A missing publishDate becomes an empty string rather than an error.
						sBook.publishDate = jo.optString("publishDate");
						// The literal "(电子书)" marker is stripped here as well; a missing name
						// becomes an empty string.
						sBook.bookName = jo.optString("bookName","").replace("(电子书)", "");
						// optInt gives 0 when a book has no score.
						sBook.score=jo.optInt("score");
						sBooks.add(sBook);
					}
					holder.datas = sBooks;
					return holder;
				}
				// A non-zero status needs errorCode, or the catch replaces it with "9999".
				expCode.errorCode = jsonO.getString("errorCode");
			} catch (Exception e) {
				e.printStackTrace();
				expCode.errorCode = "9999";
				// Any exception clears success, and null is returned below.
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
