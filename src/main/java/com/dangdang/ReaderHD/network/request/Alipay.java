/*
 * Builds a GET request for an Alipay payment of an order, carrying order ID, total price and test
 * flag in the query string. It also parses the JSON reply into a success flag and status and error
 * codes.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Alipay extends BaseRequestImpl {

    private static final String action = RequestConstant.DangDang_Method.Alipay.getMethod();

    private String orderId; // -- 订单号
    private String totalPrice; // -- 订单总额
    private String isTest; // -- 是否是test包

    @Override
    public String getUrl() {
        final StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&orderId=");
        buff.append(orderId);
        buff.append("&totalPrice=");
        // totalPrice and isTest are strings appended exactly as given, so their format is up to
        // the caller.
        buff.append(totalPrice);
        buff.append("&isTest=");
        buff.append(isTest);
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

    public static class AlipayResponse extends BaseResponseImpl {

        @Override
        public Object parse(byte[] data) {
            // The JSONObject is returned whatever the statusCode, and success becomes true only
            // for "0". A missing errorCode on another status raises JSONException, which stores
            // 9999 and returns null. An UnsupportedEncodingException also stores 9999 and returns
            // json, which is still null at that point.
            expCode = new Command.ResultExpCode();
            JSONObject json = null;
            try {
                String str = new String(data, "UTF-8");
                printLog("  Alipay()=" + str);
                json = new JSONObject(str);
                String statusCode = json.getString("statusCode");
                expCode.statusCode = statusCode;
                if ("0".equals(statusCode)) {
                    success = true;
                } else {
                    String err = json.getString("errorCode");
                    expCode.errorCode = err;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                expCode.errorCode = "9999";
            } catch (JSONException e) {
                e.printStackTrace();
                expCode.errorCode = "9999";
                json = null;
            }
            return json;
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

    /**
     * Must run before getUrl; each unset value appears as the text null.
     */
    public void setParamater(String orderId, String totalPrice, String isTest) {
        this.orderId = orderId;
        this.totalPrice = totalPrice;
        this.isTest = isTest;
    }

}
