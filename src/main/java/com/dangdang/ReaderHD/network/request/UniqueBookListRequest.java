/*
 * Requests one page of a book list with a GET whose query carries pageNum and pageSize, and turns
 * the JSON reply into a DataListHolder of SingleBook entries. Callers set the page through
 * setParameter before the URL is built; otherwise both values go out as 0.
 * UniqueBookListResponse.parse records statusCode and errorCode in a new ResultExpCode and sets
 * success, which isSuccess and getExpCode then expose.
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

public class UniqueBookListRequest extends BaseRequestImpl{

	private static final String action = RequestConstant.DangDang_Method.UniqueBookList.getMethod(); 
	private int pageNum;
	private int pageSize;
	public UniqueBookListRequest() {
		super();
	}

	@Override
	public String getUrl() {
		// For setParameter(2, 20) the result is URL + action + "&pageNum=2&pageSize=20", with the
		// parameters appended straight after action.
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&pageNum=");
		buff.append(pageNum);
		buff.append("&pageSize=");
		buff.append(pageSize);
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
	
	public void setParameter (int pageNum,int pageSize) {
		this.pageNum = pageNum;
		this.pageSize = pageSize;
	}
	
	public static class UniqueBookListResponse extends BaseResponseImpl{

		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  UniqueBookListResponse = " + str);
				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					DataListHolder holder = new DataListHolder();
					JSONArray jArr = null;
					SingleBook sBook = null;
					JSONObject jo = null;
					List<SingleBook> sBooks = null;

					// optInt yields 0 when a count is missing, while a missing ebookList makes
					// getJSONArray throw; the catch then turns success back to false and the
					// method returns null, even though success was already set above.
					int currentCount = jsonO.optInt("ebookNum");
					int dataCount   = jsonO.optInt("ebookTotalNum");
					holder.currentCount = currentCount;
					holder.dataCount    = dataCount;
					jArr = jsonO.getJSONArray("ebookList");
					sBooks = new ArrayList<SingleBook>();
					int len = jArr.length();
					for (int i = 0; i < len; i++) {
						jo = jArr.getJSONObject(i);
						sBook = new SingleBook();
						sBook.desc            = jo.optString("desc");
						sBook.category        = jo.optString("category");
						sBook.productId       = jo.optString("productId");
						sBook.author          = jo.optString("author");
						sBook.paperBookPrice  = jo.optString("paperBookPrice");
						sBook.isFullbook      = jo.optString("isFullbook");
						sBook.iosPrice        = jo.optString("iosPrice");
						// price is read as an int, 0 when absent, and passed through
						// Utils.converYuanTwoDecimals before being stored.
						sBook.price           = Utils.converYuanTwoDecimals(jo.optInt("price", 0));
						sBook.publisher       = jo.optString("publisher");
						sBook.freeBook        = jo.optBoolean("freeBook");
						sBook.cover           = jo.optString("cover");
						sBook.publishDate     = jo.optString("publishDate");
						sBook.bookName        = jo.optString("bookName");
						// Strips every "(电子书)" marker from the title; optString returns "" for a
						// missing name, so replace never sees null.
						sBook.bookName        = sBook.bookName.replace("(电子书)", "");
						sBooks.add(sBook);
					}
					holder.datas = sBooks;
					return holder;
				} else {
					String errorCode = jsonO.getString("errorCode");
					expCode.errorCode = errorCode;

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
