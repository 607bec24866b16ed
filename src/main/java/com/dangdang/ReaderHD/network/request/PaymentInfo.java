/*
 * Fetches payment details for an order, identified by orderId and totalPrice, with a GET request
 * and returns the reply as a JSONObject. setParamater must run before getUrl, which appends both
 * values raw. Unlike the coupon and balance parsers, this response returns the JSON object even
 * when the status is non-zero, so callers tell success from failure through isSuccess and
 * getExpCode rather than through a null check.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentInfo extends BaseRequestImpl {
    private static final String action = RequestConstant.DangDang_Method.PaymentInfo.getMethod();
    private String orderId;
    private String totalPrice;

    @Override
    public String getUrl() {
        // Example: orderId "A1" and totalPrice "9.90" produce URL + action +
        // "&orderId=A1&totalPrice=9.90".
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&orderId=");
        buff.append(orderId);
        buff.append("&totalPrice=");
        buff.append(totalPrice);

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
    
    public void setParamater(String orderId,String totalPrice){
        this.orderId = orderId;
        this.totalPrice = totalPrice;
    }

    public static class PaymentInfoResponse extends BaseRequestImpl.BaseResponseImpl {

        @Override
        public Object parse(byte[] data) {
            expCode = new Command.ResultExpCode();
            
            try {
                String str = new String(data,"UTF-8");
                printLog("  PaymentInfo()=" + str);
                JSONObject jsonO = new JSONObject(str);
                String statusCode = jsonO.getString("statusCode");
                expCode.statusCode = statusCode;
                if ("0".equals(statusCode)) {
                    success = true;
                    return jsonO;
                }else{
                    expCode.errorCode = jsonO.getString("errorCode");
                    // The failed reply is still returned, so its other fields stay readable
                    // alongside the errorCode stored just above.
                    return jsonO;
                }
            } catch (UnsupportedEncodingException e) {
                // A null result happens only through these catches: undecodable bytes, or a
                // missing statusCode or errorCode, leave "9999" in expCode.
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
