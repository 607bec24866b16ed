/*
 * Requests one page of a paper new-and-hot ranking for a category path, using only catpath and the
 * paging pair. The reply is parsed into a DataListHolder of SinglePaperBook entries, the same way
 * the best-seller request does it.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.SinglePaperBook;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaperNewHotSellRequest extends BaseRequestImpl{
	
    private static final String action = RequestConstant.DangDang_Method.PaperNewHotSell.getMethod();
    
    private String catpath;
    private int pageNum;
    private int pageSize;
    
    @Override
    public String getUrl() {
        // catpath is appended without encoding; if setParameter was not called, it reads "null"
        // and the page values read 0.
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&catpath="+catpath);
        buff.append("&pageNum="+pageNum);
        buff.append("&pageSize="+pageSize);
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

    public void setParameter(String catpath,int pageNum, int pageSize) {
    	this.catpath = catpath;
    	this.pageNum = pageNum;
    	this.pageSize = pageSize;
    }
    
    public static class PaperNewHotSellResponse extends BaseResponseImpl{

		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  PaperNewHotSellResponse = " + str);
				JSONObject jsonO = new JSONObject(str);
				// A missing statusCode throws here and ends as errorCode 9999, with null returned.
				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					DataListHolder holder = new DataListHolder();
					holder.dataCount = jsonO.optInt("num");
					JSONArray jArr = jsonO.getJSONArray("result");
					int alen = jArr.length();
					// currentCount is this page's length, while dataCount is "num", or 0 if
					// absent.
					holder.currentCount = alen;
					List<SinglePaperBook> sBooks = new ArrayList<SinglePaperBook>();
					// One unreadable item throws and discards the whole page: the catch resets
					// success to false, sets 9999, and null is returned.
					for (int i = 0, len = alen; i < len; i++) {
						JSONObject jo = jArr.getJSONObject(i);
						SinglePaperBook sBook = new SinglePaperBook();
						sBook.author = jo.optString("author");
						sBook.cover = jo.optString("cover");
						sBook.publishDate = jo
								.optString("publish_date");
						sBook.bookName = jo.optString("name");
						// Unlike the best-seller parser, a missing score defaults to 5 here, not
						// 0.
						sBook.score = jo.optInt("score", 5);
						sBook.price = jo.optString("ddprice");
						sBook.productId = jo.optString("pid");
						sBook.publisher = jo.optString("publisher", " ");
						
						sBooks.add(sBook);
					}
					holder.datas = sBooks;
					return holder;
				} else {
					expCode.errorCode = jsonO.getString("errorCode");
				}
			} catch (Exception e) {
				e.printStackTrace();
				expCode.errorCode = "9999";
				success = false;
			}
			// Null for a non-zero status or any exception; the status and error code remain in
			// expCode.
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
