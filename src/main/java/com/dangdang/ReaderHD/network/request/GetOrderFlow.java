/*
 * Asks the server for an order serial number for a cart and hands back the raw JSON reply.
 * setParamater stores four values that getUrl appends as query parameters after the GetOrderFlow
 * method. The nested response class logs the body, parses it, records statusCode and errorCode in
 * expCode, and sets success only on status "0".
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

//获得订单流水号
public class GetOrderFlow extends BaseRequestImpl {

    private static final String action = RequestConstant.DangDang_Method.GetOrderFlow.getMethod();

    /**
     * Set together by setParamater; fromUrl is sent under the key from_url, the other three under
     * their own names.
     */
    private String cartId;
    private String orderSource;
    private String fromUrl;
    private String permanentId;

    @Override
    public String getUrl() {
        // Values are appended as given, without URL encoding, in the order cartId, orderSource,
        // from_url, permanentId.
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&");
        buff.append("cartId");
        buff.append("=");
        buff.append(cartId);

        buff.append("&");
        buff.append("orderSource");
        buff.append("=");
        buff.append(orderSource);

        buff.append("&");
        buff.append("from_url");
        buff.append("=");
        buff.append(fromUrl);

        buff.append("&");
        buff.append("permanentId");
        buff.append("=");
        buff.append(permanentId);

        return buff.toString();
    }

    public String getPost() {
        return null;
    }

    public RequestConstant.HttpMode getHttpMode() {
        return RequestConstant.HttpMode.GET;
    }

    public RequestConstant.Priority getPriority() {
        return RequestConstant.Priority.LOW;
    }

    public RequestConstant.DataType getDataType() {
        return RequestConstant.DataType.TXET;
    }

    /**
     * 填写参数
     */
    public void setParamater(String cartid, String orderSoucre, String fromUrl, String permentId) {
        this.cartId = cartid;
        this.orderSource = orderSoucre;
        this.fromUrl = fromUrl;
        this.permanentId = permentId;
    }

    public static class GetOrderFlowResponse extends BaseResponseImpl {

        @Override
        public Object parse(byte[] resultBytes) {
            // A new expCode on each call, so a failed parse never shows codes from an earlier
            // reply.
            expCode = new Command.ResultExpCode();
            String str = null;
            try {
                str = new String(resultBytes, "UTF-8");
                // The raw body is logged before parsing, so it can be seen even when the JSON is
                // malformed.
                printLog("  parseForGetOrderFlow()=" + str);
                JSONObject mLoadJSONObject = new JSONObject(str);
                expCode.statusCode = mLoadJSONObject.getString("statusCode");

                if ("0"
                        .equals(expCode.statusCode)) {
                    success = true;
                    return mLoadJSONObject;
                } else {
                    expCode.errorCode = mLoadJSONObject.getString("errorCode");
                }

                // Reached only on a non-"0" status: the parsed object is still returned, and only
                // success and errorCode mark the failure.
                return mLoadJSONObject;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                expCode.errorCode = "9999";
            } catch (JSONException e) {
                e.printStackTrace();
                // Null comes back only from these handlers, both with code "9999".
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
