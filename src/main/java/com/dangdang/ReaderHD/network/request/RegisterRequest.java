/*
 * Submits an account registration as a POST whose body carries the user name, password, login
 * type, device type and device serial number. getUrl holds only the action, while getPost builds
 * the form body through the inherited encode helper, so setParamater must run before the body is
 * read. The response parses the UTF-8 JSON reply and returns a Boolean that is true only when
 * statusCode is "0", filling expCode with the status and any error code.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class RegisterRequest extends BaseRequestImpl {
    private static final String action = RequestConstant.DangDang_Method.Register.getMethod();
    private String userName;
    private String passWord;
    private String loginType;
    private String deviceType;
    private String deviceSerialNo;

    @Override
    public String getUrl() {
        // No query parameters are added here, because every field travels in the body built by
        // getPost.
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        printLog(buff.toString());
        return buff.toString();
    }

    @Override
    public String getPost() {
        // The body starts with "&" and joins the form-encoded values. Any field left unset is sent
        // as the text "null".
        return "&userName=" + encode(userName) + "&passWord=" + encode(passWord) + "&loginType="
                + encode(loginType) + "&deviceType=" + encode(deviceType) + "&deviceSerialNo="
                + encode(deviceSerialNo);
    }

    @Override
    public RequestConstant.HttpMode getHttpMode() {
        // POST mode pairs with the non-null body from getPost, whereas the GET requests in this
        // package return null from getPost.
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

    /**
     * Arguments are stored as given, so null values are not rejected and only reach encode when
     * getPost runs.
     */
    public void setParamater(String userName, String passWord, String loginType, String deviceType,
            String deviceSerialNo) {
        this.userName = userName;
        this.passWord = passWord;
        this.loginType = loginType;
        this.deviceType = deviceType;
        this.deviceSerialNo = deviceSerialNo;
    }

    public static class RegisterResponse extends BaseRequestImpl.BaseResponseImpl {
        @Override
        public Object parse(byte[] data) {
            expCode = new Command.ResultExpCode();
            boolean result = false;
            try {
                String str = new String(data,"UTF-8");
                printLog("  parseForRegister()=" + str);
                JSONObject jsonO = new JSONObject(str);
                String statusCode = jsonO.getString("statusCode");
                expCode.statusCode = statusCode;
                // result doubles as the return value, so the early return and the final return
                // both hand back the same boxed Boolean.
                result = "0".equals(statusCode);
                if (result) {
                    success = true;
                    return result;
                }else{
                    expCode.errorCode = jsonO.getString("errorCode");
                }
            } catch (Exception e) {
                // A missing statusCode or errorCode, or malformed JSON, ends here with "9999" and
                // a false result.
                e.printStackTrace();
                expCode.errorCode = "9999";
                success = false;
            }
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
