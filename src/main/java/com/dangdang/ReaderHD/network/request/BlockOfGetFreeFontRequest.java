/*
 * Fetches a list of free fonts from the Block action by returnType and code and turns the reply
 * into ProductDomain items. getUrl puts both stored values in the query. parse walks productList
 * and copies each entry's download URL, preview image, size, price and name onto a ProductDomain.
 * It then wraps the list in a ProductDataHolder, which also carries the expCode.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.ProductDomain;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个获取免费字体的请求
 */
public class BlockOfGetFreeFontRequest extends BaseRequestImpl {
	private static final String action = RequestConstant.DangDang_Method.Block
			.getMethod();
	private String returnType;
	private String code;

	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&returnType=");
		buff.append(returnType);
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

	public void setParamater(String returnType, String code) {
		this.returnType = returnType;
		this.code = code;
	}

	public static class BlockOfGetFreeFontResponse extends BaseRequestImpl.BaseResponseImpl {

		@Override
		public Object parse(byte[] data) {
			ProductDomain.ProductDataHolder fHolder = new ProductDomain.ProductDataHolder();
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  BlockOfGetFreeFontResponse=" + str);
				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					List<ProductDomain> results = new CopyOnWriteArrayList<ProductDomain>();
					JSONArray jsonArr = jsonO.optJSONArray("productList");
					// If productList is missing, optJSONArray returns null and length() throws.
					// The outer catch then clears the success set just above, sets "9999", and
					// leaves fHolder.data unassigned.
					int len = jsonArr.length();
					for (int i = 0; i < len; i++) {
						// Each item has its own try block: an entry that is not a JSON object is
						// skipped with only a stack trace, so the resulting list can be shorter
						// than productList.
						try {
							ProductDomain fontItem = new ProductDomain();
							JSONObject joItem = jsonArr.getJSONObject(i);
							fontItem.fontDownUrl = joItem
									.optString("downloadURL");// 字体下载URL
							fontItem.productNameUrl = joItem
									.optString("imageURL");// 字体预览图URL
							// The size stays a string, and it defaults to "0" when fontSize is
							// absent.
							fontItem.fileSize = joItem.optString("fontSize",
									"0");
							// salePrice defaults to 0 when absent and is narrowed to float before
							// it is passed to Utils.converYuan.
							fontItem.price = Utils.converYuan((float) joItem
									.optDouble("salePrice", 0f));
							fontItem.productName = joItem
									.optString("productname");
							// The id is not taken from the reply. It is the DROSUtility.getMd5
							// result of the download URL's bytes in the platform default charset,
							// so it depends only on that URL.
							fontItem.productId = DROSUtility
									.getMd5(fontItem.fontDownUrl.getBytes());
							fontItem.jsonStr = joItem.toString();
							results.add(fontItem);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					fHolder.data = results;
				} else {
					expCode.errorCode = jsonO.optString("errorCode");
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
				expCode.errorCode = "9999";
			} finally {
				// The finally block attaches expCode on every path, so a caller holding the
				// returned holder sees either the server status or "9999", even when parsing
				// failed.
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
