/*
 * Builds a GET request that adds a product to favorites by product ID, and parses the JSON reply.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFavoriteNew extends BaseRequestImpl {

    private static final String action = RequestConstant.DangDang_Method.AddFavoriteNew
            .getMethod();

    private String productId; // -- 商品ID

    @Override
    public String getUrl() {
        final StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&productId=");
        // productId is appended as given, with no encoding.
        buff.append(productId);
        printLog(buff.toString());
        return buff.toString();
    }

    @Override
    public String getPost() {
        // There is no body; the product ID travels in the URL.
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

    public static class AddFavoriteNewResponse extends BaseResponseImpl {

        @Override
        public Object parse(byte[] data) {
            // Returns the parsed JSONObject for any statusCode, and sets success only on "0". Only
            // encoding and JSON errors are caught, and both store 9999. A JSON error also drops
            // the object and returns null, as happens when a non-zero status comes without
            // errorCode. A null data array throws from the String constructor and is not caught.
            expCode = new Command.ResultExpCode();
            JSONObject json = null;
            try {
                String str = new String(data, "UTF-8");
                printLog("  parseForAddFavoriteNew()=" + str);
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
     * Must run before getUrl; an unset ID appears as productId=null.
     */
    public void setParamater(String productId) {
        this.productId = productId;
    }

}
