/*
 * Sends login credentials as a POST and extracts a token from the reply. setParamater must run
 * first, because getPost builds the form body from the five stored fields, while getUrl carries
 * only the action. The response class returns the token when statusCode is "0" and an empty string
 * on every other outcome. Callers should therefore check isSuccess rather than relying on the
 * return value alone.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class LoginRequest extends BaseRequestImpl
{
    private static final String action = RequestConstant.DangDang_Method.Login.getMethod();
    private String userName;
    private String passWord;
    private String loginType;
    private String deviceType;
    private String deviceSerialNo;

    @Override
    public String getUrl()
    {
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        printLog(buff.toString());
        return buff.toString();
    }

    @Override
    public String getPost()
    {
        // Each pair starts with '&', so the body begins with one, for example
        // &userName=a&passWord=b&loginType=... Values are appended without URL encoding, and a
        // null field appears as the text null.
        StringBuilder postBuff = new StringBuilder();
        postBuff.append("&userName=").append(userName);
        postBuff.append("&passWord=").append(passWord);
        postBuff.append("&loginType=").append(loginType);
        postBuff.append("&deviceType=").append(deviceType);
        postBuff.append("&deviceSerialNo=").append(deviceSerialNo);
        return postBuff.toString();
    }

    @Override
    public RequestConstant.HttpMode getHttpMode()
    {
        // With POST, the credentials travel in the body, not in the URL that getUrl logs.
        return RequestConstant.HttpMode.POST;
    }

    @Override
    public RequestConstant.Priority getPriority()
    {
        return RequestConstant.Priority.LOW;
    }

    @Override
    public RequestConstant.DataType getDataType()
    {
        return RequestConstant.DataType.TXET;
    }

    public void setParamater(String userName, String passWord, String loginType, String deviceType, String deviceSerialNo)
    {
        this.userName = userName;
        this.passWord = passWord;
        this.loginType = loginType;
        this.deviceType = deviceType;
        this.deviceSerialNo = deviceSerialNo;
    }

    public static class LoginResponse extends BaseRequestImpl.BaseResponseImpl
    {
        @Override
        public Object parse(byte rawdata[])
        {
            expCode = new Command.ResultExpCode();
            try
            {
                String rawStr = new String(rawdata, "UTF-8");
                // the response carries the session token, so its body is not logged
                printLog("  parseLogin()");
                JSONObject jsonO = new JSONObject(rawStr);
                String statusCode = jsonO.getString("statusCode");
                expCode.statusCode = statusCode;
                if("0".equals(statusCode))
                {
                    success = true;
                    // getString throws if token is missing. The catch turns that into errorCode
                    // 9999, success false and an empty return.
                    return jsonO.getString("token");
                } else
                {
                    expCode.errorCode = jsonO.getString("errorCode");
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                expCode.errorCode = "9999";
                success = false;
            }
            // Reached for a non-zero status or after any exception. The empty string is the
            // failure value.
            return "";
        }

        @Override
        public boolean isSuccess()
        {
            return success;
        }

        @Override
        public Command.ResultExpCode getExpCode()
        {
            return expCode;
        }

    }
}
