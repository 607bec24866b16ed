/*
 * Removes a product from a cart through a GET whose query carries the cart id, product id, order
 * source and source URL. setParamater must be called first to fill these four fields.
 * DeleteCartResponse parses the JSON reply, flags success on status "0", and returns the
 * JSONObject, or null when the bytes cannot be decoded or parsed.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除购物车中的商品
 */
public class DeleteCart extends BaseRequestImpl{ 
	private static final String action = RequestConstant.DangDang_Method.DeleteCart.getMethod();
	private String cartId;
	private String productId;
	private String orderSource;
	private String fromUrl;
	
	@Override
	public String getUrl() { 
		// All four pairs are always appended in this order, even when a value is null or empty.
		// There is no optional cartId handling as in AppendCart.
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&cartId=");
		buff.append(cartId);
		buff.append("&productId=");
		buff.append(productId);
		buff.append("&orderSource="); 
		buff.append(orderSource);
		buff.append("&from_url="); 
		buff.append(fromUrl);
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
	
	public void setParamater(String cartId,String productId ,String orderSource,String fromUrl){
		this.cartId=cartId;
		this.productId=productId;
		this.orderSource=orderSource;
		this.fromUrl=fromUrl;
	}
	
	public static class DeleteCartResponse extends BaseRequestImpl.BaseResponseImpl{
		
		@Override
		public Object parse(byte[] data) { 
			JSONObject jsonresult = null;
			// A new expCode on each parse replaces the statusCode and errorCode from any earlier
			// call on this object.
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  parseForDeleteCart()="+str);
				jsonresult = new JSONObject(str);
				String statusCode = jsonresult.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true; 
				}else{ 
					// A failure reply without errorCode makes getString throw, so the result is
					// null and errorCode is "9999", while statusCode still holds the server's
					// value.
					expCode.errorCode = jsonresult.getString("errorCode");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace(); 
				jsonresult = null;
				expCode.errorCode = "9999";  
			} catch (JSONException e) {
				e.printStackTrace();  
				jsonresult = null;
				expCode.errorCode = "9999";  
			}
			return jsonresult;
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
