/*
 * Asks the server for valid coupons with a GET that carries no parameters, and converts the reply
 * into a list of GiftElec values. When statusCode is not "0", the response class stores errorCode
 * and returns null. Any parsing problem sets errorCode to "9999" and success to false. The list
 * built up to that point is still returned.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.GiftElec;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetValidCouponRequest extends BaseRequestImpl
{
    private static final String action = RequestConstant.DangDang_Method.GetValidCoupon.getMethod();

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

    public static class GetValidCouponResponse extends BaseRequestImpl.BaseResponseImpl
    {
        @Override
        public Object parse(byte rawdata[])
        {
            expCode = new Command.ResultExpCode();
            List<GiftElec> results = null;
            try
            {
                String str = new String(rawdata, "UTF-8");
                printLog((new StringBuilder("  GetValidCouponResponse()=")).append(str).toString());
                JSONObject objRet = new JSONObject(str);
                // optString returns "" when statusCode is missing, so that reply counts as a
                // failure. It then needs errorCode, and getString throws into the catch if
                // errorCode is absent too.
                String statusCode = objRet.optString("statusCode");
                expCode.statusCode = statusCode;
                if("0".equals(statusCode))
                {
                    success = true;
                    // The list exists before the array is read. An exception later on, such as a
                    // missing result array, therefore returns this list empty or partly filled,
                    // with success reset to false.
                    results = new ArrayList<GiftElec>();
                    JSONArray jsonArr = objRet.getJSONArray("result");
                    int len = jsonArr.length();
                    for(int i = 0; i < len; i++)
                    {
                        GiftElec gElec = new GiftElec();
                        JSONObject jItem = jsonArr.getJSONObject(i);
                        // couponMoney is read as text and then parsed, so "12.5" gives 12.5f.
                        // Non-numeric or empty text throws NumberFormatException, which the catch
                        // below handles.
                        gElec.elecAmount = Float.valueOf(jItem.optString("couponMoney", "0.0"));
                        gElec.elecExpireDate = jItem.optString("endDate", "");
                        gElec.elecName = jItem.optString("memo", "");
                        gElec.elecCode = jItem.optString("couponCode", "");
                        results.add(gElec);
                    }

                } else
                {
                    expCode.errorCode = objRet.getString("errorCode");
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                success = false;
                expCode.errorCode = "9999";
            }
            return results;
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
