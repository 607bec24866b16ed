/*
 * Sends a GET request that pays a cart with a coupon code and reports only whether the server
 * accepted it. setParamater must fill the five fields before getUrl builds the query. The nested
 * response parses the UTF-8 JSON reply, records the status and error codes in expCode, and returns
 * a Boolean that mirrors the status.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class PayByCouponRequest extends BaseRequestImpl {
    private static final String action = RequestConstant.DangDang_Method.PayByCoupon.getMethod();
    
    private String orderSource;
    private String cartId;
    private String couponCode;
    private String fromUrl;
    private String barginTotal;
    
    @Override
    public String getUrl() {
        // The parameter order is fixed: orderSource, cartId, couponCode, a constant barginTotalPub
        // of "0", fromUrl, then barginTotal. Each value is appended raw, so a null field becomes
        // the text "null".
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&orderSource=");
        buff.append(orderSource);
        buff.append("&cartId=");
        buff.append(cartId); 
        buff.append("&couponCode=");
        buff.append(couponCode);
        buff.append("&barginTotalPub=");
        buff.append("0");
        buff.append("&fromUrl=");
        buff.append(fromUrl);
        buff.append("&barginTotal=");
        buff.append(barginTotal);
        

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
     * The argument order differs from the URL order, since fromUrl comes fourth here but second to
     * last in the query.
     */
    public void setParamater(String orderSource,String cartId,String couponCode,String fromUrl,String barginTotal){
        this.orderSource = orderSource;
        this.cartId = cartId;
        this.couponCode = couponCode;
        this.fromUrl = fromUrl;
        this.barginTotal = barginTotal;
    }

    public static class PayByCouponResponse extends BaseRequestImpl.BaseResponseImpl {

        @Override
        public Object parse(byte[] data) {
        	// expCode is replaced on every call, so codes from an earlier parse do not carry over.
        	expCode = new Command.ResultExpCode();
        	boolean result = false;
        	try {
        		String str = new String(data,"UTF-8");
        		printLog("  PayByCouponResponse()=" + str);
        		JSONObject jsonO = new JSONObject(str);
        		// optString yields an empty string when statusCode is missing, so that case falls
        		// into the error branch instead of throwing.
        		String statusCode = jsonO.optString("statusCode");
        		expCode.statusCode = statusCode;
        		result = "0".equals(statusCode);
        		if (result) {
        			success = true;
				}else{
					// If errorCode is absent, this throws and the catch sets "9999", and result
					// stays false either way.
					expCode.errorCode = jsonO.getString("errorCode");
				}
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
				expCode.errorCode = "9999";
			}
            // The boolean is boxed to a Boolean, which is true only when statusCode equals "0".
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
