/*
 * Builds a single GET request that bundles three server actions into one multi-action URL: free
 * fonts, the online font list and the user's purchased fonts. It then parses the combined JSON
 * reply into three holders, one per action. setParamater must run before getUrl, because getUrl
 * reads only the fields that setParamater stores. The nested response class checks the top-level
 * statusCode, then passes each sub-object under "result" to its own parser. Each parser records
 * its own list and status in its holder, so one bad sub-object does not stop the others from being
 * read.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.ProductDomain;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.utils.DROSUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiActionOfGetFontsRequest extends BaseRequestImpl {

	public static final String ACTION_FLAG_FREE = "afree";
	public static final String ACTION_FLAG_FONTLIST = "alfontlist";
	public static final String ACTION_FLAG_USERFONTLIST = "userfontlist";

	/**
	 * Each constant is a method string from RequestConstant. The first is appended whole; only the
	 * segment after '=' of the other three is used, as the action name inside a sub-request.
	 */
	private static final String action = RequestConstant.DangDang_Method.MultiAction
			.getMethod();
	private static final String action_block = RequestConstant.DangDang_Method.Block
			.getMethod();
	private static final String action_booklist = RequestConstant.DangDang_Method.GetBookList
			.getMethod();
	private static final String action_userFontList = RequestConstant.DangDang_Method.UserFontList
			.getMethod();

	/**
	 * Request parameters, filled only by setParamater; before that call, strings render as "null"
	 * and ints as 0 in the URL.
	 */
	private String returnType;
	private String code;
	private String customSort;
	private String columnId;
	private int pageNumOfBookList;
	private int pageSizeOfBookList;
	private String deviceType;
	private String token;
	private int pageNumOfUserFontList;
	private int pageSizeOfUserFontList;

	@Override
	public String getUrl() {
		// Separators of the multi-action syntax: ',,' joins a key to its value, ';;' starts each
		// further pair, '<<<action' followed by ',,' names the action for a sub-request flag, and
		// '@@@' separates sub-requests.
		String commaOfEqual = ",,";
		String semicolonOfAt = ";;";
		String multiSplit = "@@@";
		String lessAction = "<<<action";
		// Three separators are percent-encoded so they sit inside the single field value: ',,'
		// becomes %2C%2C, ';;' becomes %3B%3B and '<<<action' becomes %3C%3C%3Caction, while '@@@'
		// stays raw. UTF-8 is always available in Java, so the catch only satisfies the checked
		// exception.
		try {
			commaOfEqual = URLEncoder.encode(commaOfEqual, "UTF-8");
			semicolonOfAt = URLEncoder.encode(semicolonOfAt, "UTF-8");
			lessAction = URLEncoder.encode(lessAction, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Each method string must contain '='. split keeps the segment after the first one (a=b
		// gives b); a string without '=' throws ArrayIndexOutOfBoundsException.
		String block = action_block.split("=")[1];
		String booklist = action_booklist.split("=")[1];
		String userFontList = action_userFontList.split("=")[1];

		StringBuilder buff = new StringBuilder(URL);

		buff.append(action);

		// First sub-request, flagged afree: the block action with returnType and code, so the
		// field starts afree%3C%3C%3Caction%2C%2C followed by the block name.
		buff.append("&field=" + ACTION_FLAG_FREE + lessAction + commaOfEqual);
		buff.append(block);
		buff.append(semicolonOfAt + "returnType" + commaOfEqual + returnType);
		buff.append(semicolonOfAt + "code" + commaOfEqual + code);

		// Second sub-request, flagged alfontlist: the book-list action with its own sort, column
		// and paging pair.
		buff.append(multiSplit + ACTION_FLAG_FONTLIST + lessAction
				+ commaOfEqual);// 网上字体包
		buff.append(booklist);
		buff.append(semicolonOfAt + "deviceType" + commaOfEqual + deviceType);

		buff.append(semicolonOfAt + "customSort" + commaOfEqual + customSort);
		buff.append(semicolonOfAt + "columnId" + commaOfEqual + columnId);
		buff.append(semicolonOfAt + "pageNum" + commaOfEqual
				+ pageNumOfBookList);
		buff.append(semicolonOfAt + "pageSize" + commaOfEqual
				+ pageSizeOfBookList);

		// Third sub-request, flagged userfontlist, carries the token and a separate paging pair,
		// so the two lists page independently.
		buff.append(multiSplit + ACTION_FLAG_USERFONTLIST + lessAction
				+ commaOfEqual);// 用户已购字体包
		buff.append(userFontList);
		buff.append(semicolonOfAt + "deviceType" + commaOfEqual + deviceType);
		buff.append(semicolonOfAt + "token" + commaOfEqual + token);
		buff.append(semicolonOfAt + "pageNum" + commaOfEqual
				+ pageNumOfUserFontList);
		buff.append(semicolonOfAt + "pageSize" + commaOfEqual
				+ pageSizeOfUserFontList);
		String url = buff.toString();
		try {
			URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// When the token is non-empty it is replaced by *** in the log only; the returned URL
		// keeps the real token.
		printLog(token == null || token.length() == 0 ? url : url.replace(
				token, "***"));
		return url;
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

	/**
	 * Stores every URL parameter in one call; the colunmId argument goes into columnId.
	 */
	public void setParamater(String returnType, String code,
			String customSort, String colunmId, int pageNumOfBookList,
			int pageSizeOfBookList, String deviceType, String token,
			int pageNumOfUserFontList, int pageSizeOfUserFontList) {
		this.returnType = returnType;
		this.code = code;
		this.customSort = customSort;
		this.columnId = colunmId;
		this.pageNumOfBookList = pageNumOfBookList;
		this.pageSizeOfBookList = pageSizeOfBookList;
		this.deviceType = deviceType;
		this.token = token;
		this.pageNumOfUserFontList = pageNumOfUserFontList;
		this.pageSizeOfUserFontList = pageSizeOfUserFontList;
	}

	public static class MultiActionOfGetFontsResponse extends
			BaseResponseImpl {

		@Override
		public Object parse(byte[] data) {
			// A fresh ResultExpCode on each parse keeps status from an earlier call from leaking
			// into this one.
			expCode = new Command.ResultExpCode();
			String str = null;
			ProductDomain.ProductDataHolder[] datas = null;

			try {
				str = new String(data, "UTF-8");
				printLog("  MultiActionForGetFontResponse=" + str);
				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.optString("statusCode");
				expCode.statusCode = statusCode;
				// Only "0" counts as success. Any other status, including a missing one that
				// optString turns into "", takes the else branch, where a missing errorCode throws
				// and ends as 9999.
				if ("0".equals(statusCode)) {
					success = true;
					// Callers rely on this fixed slot order: 0 free, 1 purchased user fonts, 2
					// online font list. It differs from the order of the sub-requests in the URL.
					datas = new ProductDomain.ProductDataHolder[3];
					ProductDomain.ProductDataHolder freeHolder = new ProductDomain.ProductDataHolder();
					ProductDomain.ProductDataHolder userFontsHolder = new ProductDomain.ProductDataHolder();
					ProductDomain.ProductDataHolder fontListHolder = new ProductDomain.ProductDataHolder();

					// If "result" is absent, resultJson is null and the next line throws. The
					// catch then sets success false and errorCode 9999, and the already allocated
					// array is returned with empty slots.
					JSONObject resultJson = jsonO.optJSONObject("result");
					JSONObject freeJson = resultJson.optJSONObject("afree");
					JSONObject userFontJson = resultJson
							.optJSONObject("userfontlist");
					JSONObject fontListJson = resultJson
							.optJSONObject("alfontlist");

					// Each parser keeps its failures in its own holder's expCode, so a missing or
					// failed sub-object leaves the top-level success unchanged.
					parseFree(freeJson, freeHolder);
					parseUserFont(userFontJson, userFontsHolder);
					parseFontList(fontListJson, fontListHolder);

					datas[0] = freeHolder;
					datas[1] = userFontsHolder;
					datas[2] = fontListHolder;

				} else {
					expCode.errorCode = jsonO.getString("errorCode");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				success = false;
				expCode.errorCode = "9999";
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
				expCode.errorCode = "9999";
			}
			return datas;
		}

		/**
		 * Fills the holder from the afree sub-object's productList. A null sub-object gets an
		 * empty ResultExpCode and no data, and the labelled break skips the rest. Otherwise the
		 * finally block attaches expCode in every outcome: success, non-zero status, or 9999 after
		 * an exception.
		 */
		private void parseFree(JSONObject json,
				ProductDomain.ProductDataHolder dataHolder) {
			Command.ResultExpCode expCode = new Command.ResultExpCode();
			RsListStatue: {
				if (json == null) {
					dataHolder.expCode = expCode;
					break RsListStatue;
				}
				try {
					String statusCode = json.optString("statusCode");
					expCode.statusCode = statusCode;
					if ("0".equals(statusCode)) {
						List<ProductDomain> data = new CopyOnWriteArrayList<ProductDomain>();
						JSONArray jsonArr = json.optJSONArray("productList");
						// A missing productList makes jsonArr null, so this line throws; the outer
						// catch turns that into 9999 and leaves data unset.
						int len = jsonArr.length();
						for (int i = 0; i < len; i++) {
							// A JSONException on one item drops only that item, and the loop goes
							// on to the rest.
							try {
								ProductDomain fontItem = new ProductDomain();
								JSONObject joItem = jsonArr.getJSONObject(i);
								fontItem.fontDownUrl = joItem
										.optString("downloadURL");
								fontItem.productNameUrl = joItem
										.optString("imageURL");
								fontItem.fileSize = joItem
										.optString("fontSize", "0");
								// salePrice defaults to 0 and is divided by 100 by converYuan, so
								// 250 becomes 2.5.
								fontItem.price = converYuan((float) joItem
										.optDouble("salePrice", 0));
								fontItem.productName = joItem
										.optString("productname");
								// No product id is read for free items; the id is
								// DROSUtility.getMd5 over the download URL's bytes, and an absent
								// downloadURL is "" here.
								fontItem.productId = DROSUtility
										.getMd5(fontItem.fontDownUrl.getBytes());
								fontItem.jsonStr = joItem.toString();
								data.add(fontItem);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						dataHolder.data = data;
					} else {
						expCode.errorCode = json.getString("errorCode");
					}
				} catch (Exception e) {
					e.printStackTrace();
					expCode.errorCode = "9999";
				} finally {
					dataHolder.expCode = expCode;
				}
			}
		}

		private float converYuan(float price) {
			return price / 100;
		}

		/**
		 * Replaces the first 'l' after the last underscore with 'o': a_b_l.jpg splits into a_b and
		 * _l.jpg and comes back as a_b_o.jpg. With no underscore the index is -1, substring
		 * throws, and the input is returned unchanged, as with the "" default.
		 */
		private String converCoverSize(String cover) {
			try {
				int index = cover.lastIndexOf("_");
				String s1 = cover.substring(0, index);
				String s2 = cover.substring(index, cover.length());
				System.out.println(s2);
				s2 = s2.replaceFirst("l", "o");
				cover = s1 + s2;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return cover;
		}

		/**
		 * Same flow as parseFree, but over the userfontlist sub-object's ebookList. These items
		 * set no download URL, take their id from productId, and pass their cover through
		 * converCoverSize.
		 */
		private void parseUserFont(JSONObject json,
				ProductDomain.ProductDataHolder dataHolder) {
			Command.ResultExpCode expCode = new Command.ResultExpCode();
			RsListStatue: {
				if (json == null) {
					dataHolder.expCode = expCode;
					break RsListStatue;
				}
				try {
					String statusCode = json.optString("statusCode");
					expCode.statusCode = statusCode;
					if ("0".equals(statusCode)) {
						List<ProductDomain> data = new CopyOnWriteArrayList<ProductDomain>();
						JSONArray jsonArr = json.optJSONArray("ebookList");
						int len = jsonArr.length();
						for (int i = 0; i < len; i++) {
							try {
								ProductDomain fontItem = new ProductDomain();
								JSONObject joItem = jsonArr.getJSONObject(i);
								fontItem.productNameUrl = converCoverSize(joItem
										.optString("cover", ""));
								// The file size is read from the "translator" key as an int (0 if
								// absent) and formatted, so a missing value shows as 0B.
								int fsize = joItem.optInt("translator", 0);
								fontItem.fileSize = formatFileSize(fsize);
								fontItem.price = converYuan((float) joItem
										.optDouble("price", 0));
								fontItem.productId = joItem
										.optString("productId");
								fontItem.productName = joItem
										.optString("bookName");
								fontItem.jsonStr = joItem.toString();
								data.add(fontItem);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						dataHolder.data = data;
					} else {
						expCode.errorCode = json.getString("errorCode");
					}
				} catch (Exception e) {
					e.printStackTrace();
					expCode.errorCode = "9999";
				} finally {
					dataHolder.expCode = expCode;
				}
			}
		}

		/**
		 * Same flow as parseUserFont, over the alfontlist sub-object, but it also reads
		 * downloadURL.
		 */
		private void parseFontList(JSONObject json,
				ProductDomain.ProductDataHolder dataHolder) {
			Command.ResultExpCode expCode = new Command.ResultExpCode();
			RsListStatue: {
				if (json == null) {
					dataHolder.expCode = expCode;
					break RsListStatue;
				}
				try {
					String statusCode = json.optString("statusCode");
					expCode.statusCode = statusCode;
					if ("0".equals(statusCode)) {
						List<ProductDomain> data = new CopyOnWriteArrayList<ProductDomain>();
						JSONArray jsonArr = json.optJSONArray("ebookList");
						int len = jsonArr.length();
						for (int i = 0; i < len; i++) {
							try {
								ProductDomain fontItem = new ProductDomain();
								JSONObject joItem = jsonArr.getJSONObject(i);
								fontItem.fontDownUrl = joItem
										.optString("downloadURL");
								fontItem.productNameUrl = converCoverSize(joItem
										.optString("cover", ""));
								int fsize = joItem.optInt("translator", 0);
								fontItem.fileSize = formatFileSize(fsize);
								fontItem.price = converYuan((float) joItem
										.optDouble("price", 0));
								fontItem.productId = joItem
										.optString("productId");
								fontItem.productName = joItem
										.optString("bookName");
								fontItem.jsonStr = joItem.toString();
								data.add(fontItem);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						dataHolder.data = data;
					} else {
						expCode.errorCode = json.getString("errorCode");
					}
				} catch (Exception e) {
					e.printStackTrace();
					expCode.errorCode = "9999";
				} finally {
					dataHolder.expCode = expCode;
				}
			}
		}

		/*
		 * 根据文件的长度来显示相应的文件单位
		 */
		private String formatFileSize(long size) {
			// Divides by 1024 while the value is strictly above 1024, counting the steps to pick a
			// unit; integer division truncates. 1024 stays 1024B, 1536 gives 1KB, and 5000000 goes
			// to 4882 then 4, giving 4MB. The int callers reach at most 1GB; a negative size skips
			// the loop and shows as bytes.
			int count = 0;
			while (size > 1024) {
				size /= 1024;
				count++;
			}
			String result = "";
			switch (count) {
			case 0:
				result = size + "B";
				break;
			case 1:
				result = size + "KB";
				break;
			case 2:
				result = size + "MB";
				break;
			case 3:
				result = size + "GB";
				break;
			default:
				break;
			}
			return result;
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
