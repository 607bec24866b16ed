/*
 * Sends a cart update as a GET whose query carries cart id, product id, order source, source
 * address and product count, and hands the reply back as the parsed JSON object. setParamater must
 * be called before getUrl, since unset fields are appended as the text "null".
 * UpdateCartResponse.parse records statusCode and errorCode in a new ResultExpCode and sets
 * success on status "0".
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCart extends BaseRequestImpl {

	private static final String action = RequestConstant.DangDang_Method.UpdateCart.getMethod();
	private String cartId;
	private String productId;
	private String orderSource;
	private String fromUrl;
	private String productCount;

	public UpdateCart() {
		super();
	}

	@Override
	public String getUrl() {
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&cartId=");
		buff.append(cartId);
		buff.append("&productId=");
		buff.append(productId);
		buff.append("&orderSource=");
		buff.append(orderSource);
		// fromUrl goes out under the key from_url, and every value is appended as given, without
		// passing through encode.
		buff.append("&from_url=");
		buff.append(fromUrl);
		buff.append("&productCount=");
		buff.append(productCount);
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

	/**
	 * 设置参数
	 * 
	 * @param cartId
	 *            购物车id productId 商品id
	 * @param orderSource
	 *            渠道来源标识
	 * @param fromUrl
	 *            购买来源地址
	 * @param productCount
	 *            商品数量
	 * */
	public void setParamater(String cartId, String productId,
			String orderSource, String fromUrl, String productCount) {
		this.cartId = cartId;
		this.productId = productId;
		this.orderSource = orderSource;
		this.fromUrl = fromUrl;
		this.productCount = productCount;

	}

	public static class UpdateCartResponse extends BaseResponseImpl {

		@Override
		public Object parse(byte[] data) {
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  parseForUpdateCart()=" + str);
				JSONObject jsonO = new JSONObject(str);
				String statusCode = jsonO.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
					return jsonO;
				} else {
					// A non-zero reply without errorCode throws JSONException here, so the method
					// ends in the catch and returns null.
					String errorCode = jsonO.getString("errorCode");
					expCode.errorCode = errorCode;
					return jsonO;
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				expCode.errorCode = "9999";
			} catch (JSONException e) {
				e.printStackTrace();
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
