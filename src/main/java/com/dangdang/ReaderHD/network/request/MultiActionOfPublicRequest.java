/*
 * Sends a multi-action GET whose query text after the method is supplied whole by the caller. The
 * reply is checked only for its status, and the raw reply text is returned for the caller to
 * interpret.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class MultiActionOfPublicRequest extends BaseRequestImpl {

    private static final String action = RequestConstant.DangDang_Method.MultiAction.getMethod();

    private String postData;

    @Override
    public String getUrl() {
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        // postData is appended as-is, with no encoding or separator added, so any of those must
        // already be in it; without a setParamater call this appends "null".
        buff.append(postData);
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

    public void setParamater(String postData) {
        this.postData = postData;
    }

    public static class MultiActionOfPublicResponse extends
            BaseResponseImpl {

        @Override
        public Object parse(byte[] data) {
            expCode = new Command.ResultExpCode();
            String str = "";

            try {
                // The decoded text is returned even when the status is non-zero or JSON parsing
                // fails; only a decoding failure leaves the "" default.
                str = new String(data, "UTF-8");
                printLog("  MultiActionOfPublicResponse=" + str);
                JSONObject jsonO = new JSONObject(str);
                String statusCode = jsonO.optString("statusCode");
                expCode.statusCode = statusCode;
                if ("0".equals(statusCode)) {
                    success = true;
                } else {
                    // A missing errorCode throws here, and the catch turns it into 9999 with
                    // success false.
                    expCode.errorCode = jsonO.getString("errorCode");
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
                expCode.errorCode = "9999";
            }
            return str;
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
