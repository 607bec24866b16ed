/*
 * Submits the payment step for an e-book cart over GET using cartId, orderSource and from_url, and
 * returns the server's JSON object. setParamater fills the three fields that getUrl appends raw.
 * As in PaymentInfo, the parser returns the JSON object for both a "0" and a non-zero status, and
 * sets the inherited success flag only for "0". It returns null only when decoding or JSON parsing
 * fails, leaving "9999" in expCode.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveEbookPayment extends BaseRequestImpl {
    private static final String action = RequestConstant.DangDang_Method.SaveEbookPayment.getMethod();

    private String cartId;
    private String orderSource;
    private String fromUrl;

    @Override
    public String getUrl() {
        // The query key is "from_url" even though the field is fromUrl, and unlike the sibling
        // requests, this URL is not passed to printLog.
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&cartId=");
        buff.append(cartId);
        buff.append("&orderSource=");
        buff.append(orderSource);
        buff.append("&from_url=");
        buff.append(fromUrl);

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
     * The argument order matches the URL order: cartId, orderSource, fromUrl.
     */
    public void setParamater(String cartId, String orderSource,String fromUrl) {
        this.cartId = cartId;
        this.orderSource = orderSource;
        this.fromUrl = fromUrl;
    }

    public static class SaveEbookPaymentResponse extends BaseRequestImpl.BaseResponseImpl {
        @Override
        public Object parse(byte[] data) {
        	expCode = new Command.ResultExpCode();
        	try {
        		String str = new String(data,"UTF-8");
        		printLog("  parseForSaveEbookPayment()=" + str);
        		JSONObject jsonO = new JSONObject(str);
        		String statusCode = jsonO.getString("statusCode");
        		expCode.statusCode = statusCode;
        		if ("0".equals(statusCode)) {
        			success = true;
        			return jsonO;
        		}else{
        			expCode.errorCode = jsonO.getString("errorCode");
        			// Because jsonO is also returned on failure, a non-null result does not imply
        			// success, so callers check isSuccess.
        			return jsonO;
        		}
        	} catch (UnsupportedEncodingException e) {
        		// A missing statusCode or errorCode throws a JSONException, which ends in the
        		// following catch with a null result.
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
