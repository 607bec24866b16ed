/*
 * Requests one page of products for a theme banner and turns the JSON reply into a DataListHolder
 * of SingleBook items. setParameter stores the content id and paging values, and getUrl appends
 * them as contentId, pageNum and pageSize. The nested response class builds the holder only when
 * statusCode is "0", and returns null otherwise.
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

/**
 * 分类获取主题banner中的商品信息
 */
public class GetMainBannerRequest extends BaseRequestImpl {
	private static final String action = RequestConstant.DangDang_Method.GetMainBanner.getMethod();

	/**
	 * mPageIndex goes out as pageNum and mPageCount as pageSize; all three fields stay zero or
	 * null until setParameter is called.
	 */
	private int mPageIndex;
	private int mPageCount;
	private String mContentId;

	protected static final String JOSN_KEY_NAME = "productName";//商品名称
	protected static final String JOSN_KEY_AUTHOR = "authorName";//作者
	protected static final String JOSN_KEY_SALE_PRICE = "salePrice";// 优惠价格
	protected static final String JOSN_KEY_ORININAL_PRICE = "originalPrice";// 原价

	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&");
		buff.append("contentId");
		buff.append("=");
		buff.append(mContentId);
		buff.append("&");
		buff.append("pageNum");
		buff.append("=");
		buff.append(mPageIndex);
		buff.append("&");
		buff.append("pageSize");
		buff.append("=");
		buff.append(mPageCount);
		return buff.toString();
	}

	public String getPost() {
		return null;
	}

	public RequestConstant.HttpMode getHttpMode() {
		return RequestConstant.HttpMode.GET;
	}

	public RequestConstant.Priority getPriority() {
		return RequestConstant.Priority.LOW;
	}

	public RequestConstant.DataType getDataType() {
		return RequestConstant.DataType.TXET;
	}

	public void setParameter(int pageindex, int pagecount, String contentid) {
		mPageIndex = pageindex;
		mPageCount = pagecount;
		mContentId = contentid;
	}

	public static class GetMainBannerResponse extends BaseResponseImpl {

		@Override
		public Object parse(byte[] resultBytes) {
			expCode = new Command.ResultExpCode();
			DataListHolder holder = null;
			try {
				String str = new String(resultBytes, "UTF-8");
				JSONObject jsonO = new JSONObject(str);
				expCode.statusCode = jsonO.getString("statusCode");
				if ("0".equals(expCode.statusCode)) {
					success = true;
					holder = new DataListHolder();
					// dataCount is the server's total across all pages, taken from productTotalNum
					// (0 if absent), while currentCount below counts only this page.
					holder.dataCount = jsonO.optInt("productTotalNum");
					// getJSONArray throws when productList is missing, and the catch turns that
					// into error code "9999" and a null result.
					JSONArray jArr = jsonO.getJSONArray("productList");
					int len=jArr.length();
					List<SingleBook> sBooks = new ArrayList<SingleBook>();
					for (int i = 0; i < len; i++) {
						JSONObject jo = jArr.getJSONObject(i);
						SingleBook sBook = new SingleBook();
						sBook.productId=jo.optString("productId");
						sBook.author=jo.optString(JOSN_KEY_AUTHOR);
						// The sale price goes into paperBookPrice and the original price into
						// price; optString yields "" when a key is absent.
						sBook.paperBookPrice=jo.optString(JOSN_KEY_SALE_PRICE);
						sBook.price=jo.optString(JOSN_KEY_ORININAL_PRICE);
						sBook.bookName=jo.optString(JOSN_KEY_NAME,"");
						// Every banner item gets the same score of 4, whatever the reply holds.
						sBook.score=4;
						sBooks.add(sBook);
					}
						// Example: a page of 3 products with productTotalNum 25 gives currentCount
						// 3 and dataCount 25.
						holder.currentCount = sBooks.size();
						holder.datas = sBooks;
						return holder;
				} else {
					// On a non-"0" status the method falls through to return null, with errorCode
					// copied from the reply.
					expCode.errorCode = jsonO.getString("errorCode");
				}
			} catch (Exception e) {
				// The broad catch also covers a missing statusCode or errorCode key and list
				// entries that are not objects; success is forced to false.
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
