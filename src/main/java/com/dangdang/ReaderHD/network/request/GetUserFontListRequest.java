/*
 * Fetches one page of the user's font list with a GET and turns the reply into product records.
 * getUrl appends pageNum and pageSize, which setParamater stores, after the action. The response
 * class parses the JSON and maps each entry of ebookList into a ProductDomain. It always returns a
 * ProductDataHolder whose expCode is filled in, even when parsing fails, so callers get the status
 * together with the data.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.ProductDomain;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.utils.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserFontListRequest extends BaseRequestImpl
{
    private static final String action = RequestConstant.DangDang_Method.UserFontList.getMethod();
    private int pageNum;
    private int pageSize;

    @Override
    public String getUrl()
    {
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&pageNum=");
        buff.append(pageNum);
        buff.append("&pageSize=");
        buff.append(pageSize);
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

    public void setParamater(int pageNum, int pageSize)
    {
        this.pageNum = pageNum;
        this.pageSize = pageSize;
    }

    public static class GetUserFontListResponse extends BaseRequestImpl.BaseResponseImpl
    {
        @Override
        public Object parse(byte rawdata[])
        {
            expCode = new Command.ResultExpCode();
            // The holder is created before the try so that every path can return it, including
            // failures.
            ProductDomain.ProductDataHolder fHolder = new ProductDomain.ProductDataHolder();
            try
            {
                String str = new String(rawdata, "UTF-8");
                printLog((new StringBuilder("  GetUserFontListResponse=")).append(str).toString());
                JSONObject jsonO = new JSONObject(str);
                String statusCode = jsonO.getString("statusCode");
                expCode.statusCode = statusCode;
                if("0".equals(statusCode))
                {
                    success = true;
                    // CopyOnWriteArrayList iterates over a snapshot, so a caller walking data is
                    // not disturbed by later changes to the list.
                    List<ProductDomain> results = new CopyOnWriteArrayList<ProductDomain>();
                    // optJSONArray yields null when ebookList is absent. The length call then
                    // throws, and the outer catch sets errorCode 9999 and success to false,
                    // leaving data unset.
                    JSONArray jsonArr = jsonO.optJSONArray("ebookList");
                    int len = jsonArr.length();
                    for(int i = 0; i < len; i++)
                        try
                        {
                            ProductDomain fontItem = new ProductDomain();
                            JSONObject joItem = jsonArr.getJSONObject(i);
                            fontItem.productNameUrl = Utils.converCoverSize(joItem.optString("cover", ""));
                            // The file size is read from the translator field as an int, 0 when
                            // absent, before formatting.
                            int fsize = joItem.optInt("translator", 0);
                            fontItem.fileSize = Utils.formatFileSize(fsize);
                            // price is read as a double and narrowed to float before conversion. A
                            // missing price gives 0.0.
                            fontItem.price = Utils.converYuan((float)joItem.optDouble("price", 0.0D));
                            fontItem.productId = joItem.optString("productId");
                            fontItem.productName = joItem.optString("bookName");
                            fontItem.jsonStr = joItem.toString();
                            results.add(fontItem);
                        }
                        catch(JSONException e)
                        {
                            e.printStackTrace();
                        }

                    fHolder.data = results;
                } else
                {
                    expCode.errorCode = jsonO.getString("errorCode");
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                success = false;
                expCode.errorCode = "9999";
            } finally {
                // finally runs on success, on a server error and on an exception, so the holder
                // always carries the expCode built above.
                fHolder.expCode = expCode;
            }
            return fHolder;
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
