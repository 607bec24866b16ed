/*
 * Requests payment of a cart from the account balance over GET and hands back the server's JSON
 * object when the status is "0". The URL is assembled by DangDangParams.setUrl from the action and
 * four ready-made "&key=value" fragments, which setParamater must fill first. The response parser
 * stores statusCode and errorCode in expCode and sets the inherited success flag for isSuccess.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.DangDangParams;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PayByDdMoneyRequest extends BaseRequestImpl {
    private static final String action = RequestConstant.DangDang_Method.PayByDdMoney.getMethod();
    
    private String cartId;
    private String amount;
    private String orderSource;
    private String from_url;
    @Override
    public String getUrl() {
        // Each fragment already carries its leading "&" and key, and a null field is concatenated
        // as the text "null".
        return DangDangParams.setUrl(action, "&cartId=" + cartId, "&orderSource=" + orderSource,
                "&from_url=" + from_url,"&amount=" + amount);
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
     * The parameters come in the order cartId, amount, orderSource, from_url, while the URL sends
     * cartId, orderSource, from_url, amount.
     */
    public void setParamater(String cartId,String amount,String orderSource,String from_url){
        this.cartId = cartId;
        this.amount = amount;
        this.orderSource = orderSource;
        this.from_url = from_url;
    }

    public static class PayByDdMoneyResponse extends BaseRequestImpl.BaseResponseImpl {

        @Override
        public Object parse(byte[] data) {
            expCode = new Command.ResultExpCode();
            
            try {
                String str = new String(data,"UTF-8");
                printLog("  PayByDdMoney=" + str);
                JSONObject jsonO = new JSONObject(str);
                // A missing statusCode makes getString throw a JSONException, which the second
                // catch turns into "9999".
                String statusCode = jsonO.getString("statusCode");
                expCode.statusCode = statusCode;
                if("0".equals(statusCode)){
                    success = true;
                    // On success the whole parsed JSONObject is returned, and callers read any
                    // payment fields from it.
                    return jsonO;
                }else{
                    expCode.errorCode = jsonO.getString("errorCode");
                }
            } catch (UnsupportedEncodingException e) {
                // Only encoding and JSON errors are caught, so other runtime exceptions, such as
                // the NullPointerException that new String throws for null data, leave parse
                // uncaught.
                e.printStackTrace();
                expCode.errorCode = "9999";
            } catch (JSONException e) {
                e.printStackTrace();
                expCode.errorCode = "9999";
            }
            // This line is reached after a non-zero status or a caught exception, so a null result
            // means failure in both cases.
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
