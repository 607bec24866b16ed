/*
 * Builds a paged GET query for a book list and checks the status of the JSON reply. setParameter
 * supplies the page number and size. The device type sent with them stays "androidpad", because
 * nothing in the class assigns it. Once decoding succeeds, the response class returns the decoded
 * text whatever the status, and it records statusCode and errorCode in expCode.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class HomeuniqueBookListRequest extends BaseRequestImpl
{
    private static final String action = RequestConstant.DangDang_Method.UniqueBookList.getMethod();
    private int mPageIndex;
    private int mPageCount;
    private String devicetype = "androidpad";

    @Override
    public String getUrl()
    {
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&pageNum=");
        buff.append(mPageIndex);
        buff.append("&pageSize=");
        buff.append(mPageCount);
        buff.append("&deviceType=");
        buff.append(devicetype);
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

    public void setParameter(int pageindex, int pageCount)
    {
        mPageIndex = pageindex;
        mPageCount = pageCount;
    }

    public static class HomeuniqueBookLisLResponse extends BaseRequestImpl.BaseResponseImpl
    {
        @Override
        public Object parse(byte byterawdata[])
        {
            expCode = new Command.ResultExpCode();
            String str = "";

            try
            {
                // If byterawdata is null, this line throws before str is assigned. The method then
                // returns "" with errorCode 9999.
                str = new String(byterawdata, "UTF-8");
                JSONObject jsonObj = new JSONObject(str);
                String statusCode = jsonObj.optString("statusCode");
                expCode.statusCode = statusCode;
                // Success needs statusCode to be exactly "0". A missing statusCode becomes ""
                // through optString, and errorCode must then be present, or getString throws into
                // the catch.
                if("0".equals(statusCode))
                    success = true;
                else
                    expCode.errorCode = jsonObj.getString("errorCode");
            }
            catch(Exception e)
            {
                e.printStackTrace();
                success = false;
                expCode.errorCode = "9999";
            }
            return str;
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
