/*
 * Builds a GET request for one page of books, and the nested response turns the UTF-8 JSON reply
 * into a DataListHolder of SingleBook entries. Call setParamater before getUrl, because both the
 * page number and the page size are 0 until it is called. On status "0" parse returns the holder.
 * In every other case it returns null, and the status and error codes are left in expCode.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBuyBookListRequest extends BaseRequestImpl {
	private static final String action = RequestConstant.DangDang_Method.GetBuyBookList.getMethod();
	private String token;
	private String deviceType;
	private int pageNum;
	private int pageSize;

	@Override
	public String getUrl() {
		// The page values are appended after the action, so pageNum 2 and pageSize 20 give URL +
		// action + "&pageNum=2&pageSize=20".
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

	public void setParamater(int pageNum, int pageSize) {
		this.pageNum = pageNum;
		this.pageSize = pageSize;
	}


	public static class GetBuyBookListResponse extends BaseRequestImpl.BaseResponseImpl {
		@Override
		public Object parse(byte[] data) {
			// A fresh ResultExpCode on each parse keeps codes from an earlier reply from carrying
			// over.
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  GetBuyBookListResponse=" + str);
				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					DataListHolder holder = new DataListHolder();
					// Both counts fall back to 0 when their key is absent. A missing "ebookList"
					// instead throws on the next getJSONArray and ends in the catch.
					holder.currentCount = jsonO.optInt("ebookNum");
					holder.dataCount = jsonO.optInt("ebookTotalNum");

					JSONArray jArr = jsonO.getJSONArray("ebookList");
					List<SingleBook> sBooks = new ArrayList<SingleBook>();
					int len = jArr.length();
					for (int i = 0; i < len; i++) {
						JSONObject jo = jArr.getJSONObject(i);
						SingleBook sBook = new SingleBook();
						
						sBook.freeEpubSize = jo.optInt("freeEpubSize");
						sBook.isFullbook = jo.optString("isFullbook");
						sBook.productId = jo.optString("productId");
						sBook.paperBookPrice = jo.optString("paperBookPrice");
						// author is assigned only when the key exists, so otherwise SingleBook
						// keeps its own default rather than the empty string optString would give.
						if (jo.has("author")) {
							sBook.author = jo.optString("author");
						}
						sBook.cover = jo.optString("cover");
						sBook.category = jo.optString("category");
						sBook.price = jo.optString("price");
						sBook.isReadBook = jo.optString("isReadBook");
						sBook.iosPrice = jo.optString("iosPrice");
						sBook.categories = jo.optString("categories");
						sBook.fullEpubSize = jo.optInt("fullEpubSize");
						sBook.publishDate = jo.optString("publishDate");
						sBook.bookName = jo.optString("bookName");
						// The raw JSON of each entry is kept beside the extracted fields.
						sBook.jsonStr = jo.toString();

						sBooks.add(sBook);
					}
					holder.datas = sBooks;
					return holder;
				} else {
					// On a non-zero status success is not set here. errorCode becomes "" if the
					// key is missing, and control falls through to return null.
					expCode.errorCode = jsonO.optString("errorCode");
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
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
