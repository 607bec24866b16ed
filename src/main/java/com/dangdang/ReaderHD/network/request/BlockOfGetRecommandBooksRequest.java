/*
 * Requests recommended book categories from the Block action and turns each category, together
 * with its sample ebook, into a SingleCategoryBook. getUrl sends only the stored code. parse
 * checks status.code, walks data.categoryList.category and returns a DataListHolder, or null for
 * any failure, keeping the status in expCode.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.SingleCategory;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取推荐图书分类列表的公用请求
 */
public class BlockOfGetRecommandBooksRequest extends BaseRequestImpl {
	private static final String action = RequestConstant.DangDang_Method.Block
			.getMethod();
	private String code;

	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&code=");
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
	public RequestConstant.Priority getPriority() {
		return RequestConstant.Priority.LOW;
	}

	@Override
	public RequestConstant.DataType getDataType() {
		return RequestConstant.DataType.TXET;
	}

	public void setParameter(String code) {
		this.code = code;
	}

	public static class BlockOfGetRecommandBooksResponse extends
			BaseRequestImpl.BaseResponseImpl {

		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  BlockOfGetRecommandBooksResponse=" + str);
				// The return code is nested as status.code. A reply without a status object
				// throws, which leads to the catch path and a null result.
				JSONObject jsonO = new JSONObject(str);

				// 取得返回码
				str = jsonO.getJSONObject("status").getString("code");
				expCode.statusCode = str;
				if ("0".equals(str)) {
					success = true;
					DataListHolder holder = new DataListHolder();
					List<SingleCategory.SingleCategoryBook> sBooks = new ArrayList<SingleCategory.SingleCategoryBook>();

					jsonO = jsonO.getJSONObject("data");
					jsonO = jsonO.getJSONObject("categoryList");
					// optJSONArray returns null for a missing array, and the length() call below
					// then throws into the catch.
					JSONArray jsonArr = jsonO.optJSONArray("category");

					int categoryLen = jsonArr.length();
					// Both counts are the number of categories in this single reply, so
					// currentCount always equals dataCount. For example, three categories give 3
					// and 3.
					holder.currentCount = categoryLen;
					holder.dataCount = categoryLen;
					int len = categoryLen;

					for (int i = 0; i < len; i++) {
						SingleCategory.SingleCategoryBook sbook = new SingleCategory.SingleCategoryBook();
						JSONObject joItem = jsonArr.getJSONObject(i);

						sbook.count = joItem.optInt("count");
						sbook.name = joItem.optString("name");
						sbook.code = joItem.optString("code");
						// getJSONObject fails fast: a single category without an "ebook" object
						// aborts the whole parse and returns null with "9999". Nothing is skipped
						// item by item here.
						JSONObject ebookJson = joItem.getJSONObject("ebook");
						sbook.cover = ebookJson.optString("imgUrl");
						sbook.bookName = ebookJson.optString("bookName");
						sbook.desc = ebookJson.optString("comment");

						sBooks.add(sbook);
					}

					holder.datas = sBooks;

					return holder;
				} else {
					// At this point jsonO still points at the top-level object, so errorCode is
					// read from the top level. getString throws when it is absent, and errorCode
					// is then reset to "9999".
					expCode.errorCode = jsonO.getString("errorCode");
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
				expCode.errorCode = "9999";

				return null;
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
