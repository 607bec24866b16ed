/*
 * Builds a GET query for a paged list of recommended products and checks the status of the JSON
 * reply. setParameter stores the page index and page size, which getUrl appends as pageNo and
 * pageSize. The response class returns the decoded text rather than a parsed object, so the caller
 * does the field extraction.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class GuessulikeRequest extends BaseRequestImpl
{
    private static final String action = RequestConstant.DangDang_Method.Guessulike.getMethod();
    private int mPageIndex;
    private int mPageCount;

    @Override
    public String getUrl()
    {
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&pageNo=");
        buff.append(mPageIndex);
        buff.append("&pageSize=");
        buff.append(mPageCount);
        buff.append("&method=");
        buff.append("reco.guessulike");
        // The requested product attributes are sent as one comma-separated list, unencoded.
        buff.append("&fields=");
        buff.append("product_name,sale_price,original_price,discount,stock,catetory_name,category_path");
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

    public static class GuessulikeResponse extends BaseRequestImpl.BaseResponseImpl
    {
        @Override
        public Object parse(byte byterawdata[])
        {
            expCode = new Command.ResultExpCode();
            // Starting from "" means a decoding failure, such as null input, returns "". A JSON or
            // status failure still returns the decoded text.
            String str = "";

            try
            {
                str = new String(byterawdata, "UTF-8");
                JSONObject jsonObj = new JSONObject(str);
                // A missing statusCode reads as "" through optString and is treated as failure.
                String statusCode = jsonObj.optString("statusCode");
                expCode.statusCode = statusCode;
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
