/*
 * Sends a change to a customer's delivery address as a POST request, and reads the server's JSON
 * reply. setParamater stores fifteen values in fields. getUrl joins the base URL and the action
 * method. getPost serialises the stored fields into a form body, so setParamater has to run before
 * the body is built. The nested response parses the reply: it records statusCode, and on failure
 * errorCode. It returns true only when the status is "0".
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

/**
 * 写收货人地址请求
 *
 */
public class ModifyCustAddressRequest extends BaseRequestImpl {
    /**
     * Resolved once, when the class loads, from the method enum. Every instance shares the same
     * action text.
     */
    private static final String action = RequestConstant.DangDang_Method.ModifyCustAddress.getMethod();
    private String addressDetail;
    private int cityId;
    private int countryId;
    private String mobile;
    private String postcode;
    private int provinceId;
    private String receiverName;
    private int regionId;
    private String tel;
    private int isDefault;
    private String permanentId;
    private int custAddressId;
    private String channelId;
    private String orderSource;
    private String fromUrl;

    @Override
    public String getUrl() {
        // URL comes from BaseRequestImpl and action is appended right after it, with no separator
        // added here.
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);

        printLog(buff.toString());

        return buff.toString();
    }

    /**
     * Builds the form body in a fixed key order with a leading "&". Address detail and receiver name
     * are form-encoded; other values are appended as given. An unset String field is sent as the
     * literal text "null" and an unset int as 0.
     */
    @Override
    public String getPost() {
        StringBuilder postbuff = new StringBuilder();
        postbuff.append("&addressDetail=");
        postbuff.append(encode(addressDetail));
        postbuff.append("&cityId=");
        postbuff.append(cityId);
        postbuff.append("&countryId=");
        postbuff.append(countryId);
        postbuff.append("&mobile=");
        postbuff.append(mobile);
        postbuff.append("&postcode=");
        postbuff.append(postcode);
        postbuff.append("&provinceId=");
        postbuff.append(provinceId);
        postbuff.append("&receiverName=");
        postbuff.append(encode(receiverName));
        postbuff.append("&regionId=");
        postbuff.append(regionId);
        postbuff.append("&tel=");
        postbuff.append(tel);
        postbuff.append("&isDefault=");
        postbuff.append(isDefault);
        postbuff.append("&permanentId=");
        postbuff.append(permanentId);
        postbuff.append("&custAddressId=");
        postbuff.append(custAddressId);
        postbuff.append("&channelId=");
        postbuff.append(channelId);
        postbuff.append("&orderSource=");
        postbuff.append(orderSource);
        // This key is sent as from_url, unlike the camelCase keys above, so the wire name differs
        // from the field name.
        postbuff.append("&from_url=");
        postbuff.append(fromUrl);

        printLog(postbuff.toString());

        return postbuff.toString();
    }

    @Override
    public RequestConstant.HttpMode getHttpMode() {
        return RequestConstant.HttpMode.POST;
    }

    @Override
    public RequestConstant.Priority getPriority() {
        return RequestConstant.Priority.LOW;
    }

    @Override
    public RequestConstant.DataType getDataType() {
        return RequestConstant.DataType.TXET;
    }

    public static class ModifyCustAddressResponse extends BaseRequestImpl.BaseResponseImpl {

        @Override
        public Object parse(byte[] data) {
            // A fresh ResultExpCode on each parse keeps a previous call's status or error from
            // leaking into this result.
            expCode = new Command.ResultExpCode();
            try {
                String str = new String(data, "UTF-8");
                printLog("  parseForModifyCustAddress()=" + str);
                JSONObject jsonO = new JSONObject(str);
                String statusCode = jsonO.getString("statusCode");
                expCode.statusCode = statusCode;

                // Only the exact string "0" counts as success. Any other status reads errorCode
                // with getString, which throws when the key is absent; the catch below then turns
                // that into "9999".
                if ("0".equals(statusCode)) {
                    success = true;
                    return true;
                } else {
                    expCode.errorCode = jsonO.getString("errorCode");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure ends here: invalid JSON, a missing statusCode, or a missing
                // errorCode. Each one sets errorCode to "9999" and success to false.
                expCode.errorCode = "9999";
                success = false;
            }

            // Every path except success returns null, so callers can test for a non-null result or
            // call isSuccess.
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
     * Arguments map one-to-one onto fields in the same order. If this is never called, the ints
     * stay 0 and the Strings stay null, which getPost writes as "null".
     */
    public void setParamater(String addressDetail, int cityId, int countryId, String mobile, String postcode,
            int provinceId, String receiverName, int regionId, String tel, int isDefault, String permanentId,
            int custAddressId, String channelId, String orderSource, String fromUrl) {
        this.addressDetail = addressDetail;
        this.cityId = cityId;
        this.countryId = countryId;
        this.mobile = mobile;
        this.postcode = postcode;
        this.provinceId = provinceId;
        this.receiverName = receiverName;
        this.regionId = regionId;
        this.tel = tel;
        this.isDefault = isDefault;
        this.permanentId = permanentId;
        this.custAddressId = custAddressId;
        this.channelId = channelId;
        this.orderSource = orderSource;
        this.fromUrl = fromUrl;
    }
}
