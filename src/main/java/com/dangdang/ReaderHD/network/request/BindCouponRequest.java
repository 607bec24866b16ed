/*
 * Sends the coupon-binding call as a GET with every parameter in the query string and reports
 * whether the server accepted it. setParamater must run before getUrl, which appends the eight
 * stored values in a fixed order. BindCouponResponse.parse reads the reply into an expCode and
 * returns a Boolean instead of the JSON itself.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

/**
 * 绑定礼品券
 */
public class BindCouponRequest extends BaseRequestImpl{ 
	private static final String action =  RequestConstant.DangDang_Method.BindCoupon.getMethod(); 
	private String orderSource;
	private String cartId; 
	private String couponCode;
	private String couponPsw;
	private String curHasCoupon;
	private String curHasDangdangMoney;
	private String fromUrl;
	private String permanentId;
	@Override
	public String getUrl() { 
		// None of the values is optional here: all eight pairs are always appended, and a field
		// left null because setParamater was skipped is sent as "null".
		StringBuilder buff = new StringBuilder(URL);
		buff.append(action);
		buff.append("&orderSource=");
		buff.append(orderSource); 
		buff.append("&cartId=");
		buff.append(cartId); 
		buff.append("&couponCode=");
		buff.append(couponCode); 
		buff.append("&couponPsw=");
		buff.append(couponPsw); 
		buff.append("&curHasCoupon=");
		buff.append(curHasCoupon);
		buff.append("&curHasDangdangMoney=");
		buff.append(curHasDangdangMoney);
		buff.append("&from_url=");
		buff.append(fromUrl);
		buff.append("&permanentId=");
		buff.append(permanentId);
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
	
	public void setParamater( 
			String orderSource,
			String cartId, 
			String couponCode, 
			String couponPsw, 
			String curHasCoupon ,
			String curHasDangdangMoney,
			String fromUrl,
			String permanentId){ 
		this.orderSource=orderSource;
		this.cartId=cartId; 
		this.couponCode=couponCode; 
		this.couponPsw=couponPsw; 
		this.curHasCoupon=curHasCoupon; 
		this.curHasDangdangMoney=curHasDangdangMoney; 
		this.fromUrl=fromUrl;
		this.permanentId=permanentId;
	}
	public static class BindCouponResponse extends BaseRequestImpl.BaseResponseImpl{
		
		@Override
		public Object parse(byte[] data) { 
			boolean result = false;
			expCode = new Command.ResultExpCode();
			try {
				String str = new String(data, "UTF-8");
				printLog("  BindCouponResponse()="+str);
				JSONObject jsonO = new JSONObject(str);
				// optString means a missing statusCode gives "" rather than an exception, so it is
				// simply treated as a failure. In the same way, a missing errorCode leaves
				// errorCode as "".
				String statusCode = jsonO.optString("statusCode");
				expCode.statusCode = statusCode;
				result = "0".equals(statusCode);
				if(result){
					success = true; 
				} else { 
					expCode.errorCode = jsonO.optString("errorCode");
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
				expCode.errorCode =  "9999";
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
