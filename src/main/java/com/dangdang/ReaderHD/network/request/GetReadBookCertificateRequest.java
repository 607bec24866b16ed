/*
 * Requests the reading certificate for one product with a GET and hands back the raw reply bytes.
 * setParamater stores eight values, and getUrl builds the query from productId, key and
 * deviceSerialNo. Those three must be set before the URL is read. The response class does no
 * decoding: any non-null body counts as success.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.net.URLEncoder;

public class GetReadBookCertificateRequest extends BaseRequestImpl
{
    private static final String action = RequestConstant.DangDang_Method.GetReadBookCertificate.getMethod();
    private String productId;
    private String key;
    private String deviceType;
    private String deviceSerialNo;
    private String channelId;
    private String clientVersionNo;
    private String serverVersionNo;
    private String activityId;

    @Override
    public String getUrl()
    {
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&productId=");
        buff.append(productId);
        buff.append("&key=");
        // key and deviceSerialNo go through URLEncoder.encode with the platform default charset,
        // so characters such as '&' or '=' cannot split the query. productId is appended as is. A
        // null key or serial makes encode throw a NullPointerException.
        buff.append(URLEncoder.encode(key));
        buff.append("&deviceSerialNo=");
        buff.append(URLEncoder.encode(deviceSerialNo));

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

    public void setParamater(String productId, String key, String deviceType, String deviceSerialNo, String channelId, String clientVersionNo, String serverVersionNo, String activityId)
    {
        this.productId = productId;
        this.key = key;
        this.deviceType = deviceType;
        this.deviceSerialNo = deviceSerialNo;
        this.channelId = channelId;
        this.clientVersionNo = clientVersionNo;
        this.serverVersionNo = serverVersionNo;
        this.activityId = activityId;
    }

    public static class GetReadBookCertificateResponse extends BaseRequestImpl.BaseResponseImpl
    {

        @Override
        public Object parse(byte rawdata[])
        {
            expCode = new Command.ResultExpCode();
            // Success here means only that some bytes arrived, because the content is never
            // inspected. A null body leaves statusCode unset, keeps success at its inherited
            // value, and returns null.
            if(rawdata != null)
            {
                success = true;
                expCode.statusCode = "0";
            }
            return rawdata;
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
