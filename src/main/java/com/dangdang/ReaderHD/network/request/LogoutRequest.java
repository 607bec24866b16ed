/*
 * Calls the logout action with a GET that has no parameters and no body, and reports whether the
 * server accepted it. The response class decodes the JSON reply and returns true only when
 * statusCode is "0". Otherwise it stores the server errorCode, or "9999" on a parse failure, in
 * expCode and returns false.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class LogoutRequest extends BaseRequestImpl
{
    private static final String action = RequestConstant.DangDang_Method.Logout.getMethod();

    @Override
    public String getUrl()
    {
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        return buff.toString();
    }

    @Override
    public String getPost()
    {
        return null;
    }

    @Override
    public RequestConstant.HttpMode getHttpMode()
    {
        return RequestConstant.HttpMode.GET;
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

    public static class LogoutResponse extends BaseRequestImpl.BaseResponseImpl
    {
        @Override
        public Object parse(byte rawdata[])
        {
            expCode = new Command.ResultExpCode();
            try
            {
                String rawStr = new String(rawdata, "UTF-8");
                printLog((new StringBuilder("  parseForLogout()=")).append(rawStr).toString());
                // A body that is not JSON, that lacks statusCode or errorCode, or that is null
                // ends in the catch with errorCode 9999.
                JSONObject jsonO = new JSONObject(rawStr);
                String statusCode = jsonO.getString("statusCode");
                expCode.statusCode = statusCode;
                if("0".equals(statusCode))
                {
                    success = true;
                    // The boolean is autoboxed because parse returns Object. Every other path
                    // returns false.
                    return true;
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
            return false;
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
