/*
 * Builds a GET query for the products bought together with one product, and parses the JSON reply.
 * The caller must call setParamater before getUrl, because getUrl appends whatever productId holds
 * at that moment. The nested response class decodes the bytes and copies statusCode, and errorCode
 * when needed, into a new expCode. It flags success only when statusCode is "0".
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProductRecommendList extends BaseRequestImpl
{
    private static final String action = RequestConstant.DangDang_Method.GetProductRecommendList.getMethod();
    private String productId;

    @Override
    public String getUrl()
    {
        // Paging is fixed here, not taken from any field: every query asks for page 1 with 10
        // items.
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&productId=");
        buff.append(productId);
        buff.append("&method=");
        buff.append("list.alsobuy");
        buff.append("&pageNum=");
        buff.append("1");
        buff.append("&pageSize=");
        buff.append("10");
        printLog(buff.toString());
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

    /**
     * The id is stored unencoded and goes into the URL exactly as given. A null id is appended as
     * the text null.
     */
    public void setParamater(String productId)
    {
        this.productId = productId;
    }

    public static class GetProductRecommendListResponse extends BaseRequestImpl.BaseResponseImpl
    {

        @Override
        public Object parse(byte rawdata[])
        {
            // Each parse creates a new ResultExpCode, so codes from an earlier reply cannot carry
            // into this one.
            expCode = new Command.ResultExpCode();
            try
            {
                String str = new String(rawdata, "UTF-8");
                printLog((new StringBuilder("  GetProductRecommendListResponse()=")).append(str).toString());
                JSONObject jsonO = new JSONObject(str);
                String s = jsonO.getString("statusCode");
                expCode.statusCode = s;
                if("0".equals(s))
                    success = true;
                else
                    expCode.errorCode = jsonO.getString("errorCode");

                // The JSONObject is returned even when statusCode is not "0", as long as errorCode
                // was present. Callers must check isSuccess before reading it.
                return jsonO;
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
                // Invalid JSON, or a reply without statusCode or errorCode, lands in one of these
                // catches, and the method returns null.
                expCode.errorCode = "9999";
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                expCode.errorCode = "9999";
            }

            return null;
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
