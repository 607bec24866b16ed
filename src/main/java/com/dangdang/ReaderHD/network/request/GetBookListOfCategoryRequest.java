/*
 * Requests one page of e-books in a category by GET, with a display order and display type, and
 * parses the reply into a DataListHolder of SingleBook entries. setParameter fills the five query
 * fields, and getUrl appends them after the action and logs the result. On status "0" the parser
 * reads the counts and the ebookList array. On any other status it records errorCode and returns
 * null, and on any exception it records "9999".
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

public class GetBookListOfCategoryRequest extends BaseRequestImpl{

	private final static String action = RequestConstant.DangDang_Method.GetBookListOfCategory.getMethod();
	private String cat;
	private int pageNum;
	private int pageSize;
	private String displayOrder;
	private String displayType;

	@Override
	public String getUrl() {
		// For example, setParameter("c1", 2, 10, "sale", "list") gives URL + action +
		// "&cat=c1&pageNum=2&pageSize=10&displayOrder=sale&displayType=list". An unset string
		// field would appear as "null".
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

	public static class GetBookListOfCategoryResponse extends BaseResponseImpl {
		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");

				printLog("  GetBookListOfCategoryResponse = " + str);
				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					DataListHolder holder = new DataListHolder();
					// currentCount comes from ebookNum and dataCount from ebookTotalNum, 0 when
					// either is missing.
					holder.currentCount = jsonO.optInt("ebookNum");
					holder.dataCount = jsonO.optInt("ebookTotalNum");
					
					
					
					// Required: a missing ebookList throws and parse returns null with code
					// "9999".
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
						// optString means a missing publishDate yields an empty string rather than
						// failing the parse. score is not read here, so it keeps SingleBook's
						// initial value.
						sBook.publishDate = jo.optString("publishDate");
						// Removes the literal "(电子书)" marker; a missing name becomes an empty
						// string.
						sBook.bookName = jo.optString("bookName","").replace("(电子书)", "");
						sBooks.add(sBook);
					}
					holder.datas = sBooks;
					return holder;
				}
				// errorCode must exist for a non-zero status, or getString throws and the code
				// becomes "9999".
				expCode.errorCode = jsonO.getString("errorCode");
			} catch (Exception e) {
				e.printStackTrace();
				expCode.errorCode = "9999";
				// Any exception marks the response unsuccessful, and the method returns null.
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
