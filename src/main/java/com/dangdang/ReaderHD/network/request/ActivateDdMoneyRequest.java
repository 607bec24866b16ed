/*
 * Builds a GET request that activates a stored-value card, carrying order source, channel, card
 * number and password in the query string. It also parses the JSON reply into a success flag and
 * status and error codes.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class ActivateDdMoneyRequest extends BaseRequestImpl {

    private static final String action = RequestConstant.DangDang_Method.ActivateDdMoney
            .getMethod();

    private String orderSource; // -- 订单来源
    private String fromUrl; // -- 渠道
    private String ddMoneyName; // -- 储值卡卡号
    private String ddMoneyPwd; // -- 储值卡密码

    @Override
    public String getUrl() {
        // The URL is the base URL plus the action; the values follow unencoded, so a null field
        // appears as the text null.
        final StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&orderSource=");
        buff.append(orderSource);
        buff.append("&fromUrl=");
        buff.append(fromUrl);
        buff.append("&ddMoneyName=");
        buff.append(ddMoneyName);
        buff.append("&ddMoneyPwd=");
        // 密码不写入日志
        printLog(buff.toString() + "***");
        // The log call must stay before this append, so that the logged URL ends with *** in place
        // of the password.
        buff.append(ddMoneyPwd);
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

    public static class ActivateDdMoneyResponse extends BaseResponseImpl {

        @Override
        public Object parse(byte[] data) {
            // A fresh ResultExpCode is made on each call. Status "0" sets success and returns the
            // parsed JSONObject; any other status stores errorCode, or an empty string when it is
            // absent, and returns null. Unparsable data or a missing statusCode gives error code
            // 9999 and sets success to false.
            expCode = new Command.ResultExpCode();
            try {
                String str = new String(data, "UTF-8");
                printLog("  parseForActivateDdMoney()=" + str);
                JSONObject jsonObject = new JSONObject(str);
                String statusCode = jsonObject.getString("statusCode");
                expCode.statusCode = statusCode;
                if ("0".equals(statusCode)) {
                    success = true;
                    return jsonObject;
                } else {
                    String errCode = jsonObject.optString("errorCode");
                    expCode.errorCode = errCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
                expCode.errorCode = "9999";
                success = false;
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

    /**
     * Must run before getUrl; for example, with no card password set, the URL ends with
     * ddMoneyPwd=null.
     */
    public void setParamater(String orderSource, String fromUrl,
            String ddMoneyName, String ddMoneyPwd) {
        this.orderSource = orderSource;
        this.fromUrl = fromUrl;
        this.ddMoneyName = ddMoneyName;
        this.ddMoneyPwd = ddMoneyPwd;
    }
}
