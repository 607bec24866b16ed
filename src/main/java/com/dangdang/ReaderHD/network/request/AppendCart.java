/*
 * Builds the GET URL for the add-to-cart call and parses its JSON reply. A caller fills the
 * request through setParamater, and getUrl then joins the action and the query pairs onto the
 * inherited URL base. The nested response class turns the returned bytes into a JSONObject and
 * records the status in an expCode, which isSuccess and getExpCode then expose.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加入购物车
 */
public class AppendCart extends BaseRequestImpl{ 
	private static final String action =  RequestConstant.DangDang_Method.AppendCart.getMethod();
	private String productIds;
	private String orderSource;
	private String fromUrl;
	private String permanentId;
	private String cartId;
	
	@Override
	public String getUrl() { 
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&productIds=");
		buff.append(productIds);
		buff.append("&orderSource="); 
		buff.append(orderSource);
		buff.append("&from_url="); 
		buff.append(fromUrl);
		buff.append("&permanentId="); 
		buff.append(permanentId);
		// cartId is optional: it is sent only when it is neither null nor empty, so a call with
		// cartId null or "" gives a URL that ends at permanentId. The other four values are always
		// appended, and a null one becomes the literal text "null".
		if(cartId != null && !cartId.equals("")) {
			buff.append("&cartId="); 
			buff.append(cartId);
		}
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
	
	public void setParamater(String productIds ,String orderSource,String fromUrl,String permanentId,String cartId){
		this.productIds=productIds;
		this.orderSource=orderSource;
		this.fromUrl=fromUrl;
		this.permanentId=permanentId;
		this.cartId=cartId;
	}

	public static class AppendCartResponse extends BaseRequestImpl.BaseResponseImpl{
		
		@Override
		public Object parse(byte[] data) { 
			JSONObject jsonresult = null;
			// A new expCode is made on each parse, so any errorCode or statusCode left from an
			// earlier call on the same object is replaced.
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  parseForAppendCart()="+str);
				jsonresult = new JSONObject(str);
				String statusCode = jsonresult.getString("statusCode");
				expCode.statusCode = statusCode;
				if ("0".equals(statusCode)) {
					success = true;
				}else{ 
					// Any status other than "0" counts as failure. getString throws if errorCode
					// is absent, which lands in the JSONException branch, so the method returns
					// null even though statusCode was already stored.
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
