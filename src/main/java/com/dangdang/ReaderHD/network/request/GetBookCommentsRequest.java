/*
 * Requests a range of comments for one product by GET and turns the JSON reply into a
 * DataListHolder whose SingleBook entries carry comment fields. setParameter stores the product id
 * and the start and end indexes, and getUrl appends them to the base URL after the action. The
 * response parser records statusCode and builds the list only on status "0". Otherwise it records
 * errorCode and returns null.
 */
package com.dangdang.ReaderHD.network.request;

import android.text.Html;

import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBookCommentsRequest extends BaseRequestImpl {
	
	private final static String action = RequestConstant.DangDang_Method.GetBookComments.getMethod();
	private String devicetype = "androidpad";
	protected String mProductId;
	protected int mStartIndex;
	protected int mEndIndex;

	@Override
	public String getUrl() {
		// For example, setParameter("p1", 0, 9) gives URL + action +
		// "&productId=p1&startIndex=0&endIndex=9&deviceType=androidpad".
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&productId=");
		buff.append(mProductId);
		buff.append("&startIndex=");
		buff.append(mStartIndex);
		buff.append("&endIndex=");
		buff.append(mEndIndex);
		buff.append("&deviceType=");
		buff.append(devicetype);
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

	
	public void setParameter(String productId,int startIndex,int endIndex) {
		this.mProductId = productId;
		this.mStartIndex = startIndex;
		this.mEndIndex = endIndex;
	}

	public static class GetBookCommentsResponse extends
			BaseResponseImpl {
		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					DataListHolder holder = new DataListHolder();
					// Counts come from commentNum and commentTotalNum, each 0 when absent.
					holder.currentCount = jsonO.optInt("commentNum");
					holder.dataCount = jsonO.optInt("commentTotalNum");
					
					
					// A missing commentList throws here, and parse then returns null with code
					// "9999".
					JSONArray jArr = jsonO.getJSONArray("commentList");
					List<SingleBook> sBooks = new ArrayList<SingleBook>();
					int len = jArr.length();
					for (int i = 0; i < len; i++) {
						// Comment fields are stored in SingleBook: content goes to desc, title to
						// bookName, score to score and creation_date to publishDate.
						JSONObject jo = jArr.getJSONObject(i);
						SingleBook sBook = new SingleBook();
						sBook.desc=jo.optString("content","");
						// Html.fromHtml parses the content as HTML and toString keeps only its
						// text, so desc holds plain text without tags or entities.
						sBook.desc=Html.fromHtml(sBook.desc).toString();
						sBook.bookName=jo.optString("title","");
						// A comment with no score gets 4.
						sBook.score=jo.optInt("score",4);
						sBook.publishDate=jo.optString("creation_date","");
						sBooks.add(sBook);
					}
					holder.datas = sBooks;
					return holder;
				}
				// Non-zero status: a missing errorCode throws, and the catch replaces it with
				// "9999".
				expCode.errorCode = jsonO.getString("errorCode");
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
				// Malformed JSON or other failures all end here: success false, code "9999", null
				// returned.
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
