/*
 * Builds the GET query for a paged book search and parses the JSON reply. setParamater picks one
 * of two search actions and either a keyword or an ISBN parameter, and it also stores the sort,
 * order and paging values. getUrl turns those fields into one query string. The response class
 * returns the parsed JSONObject only when statusCode is "0". Otherwise it records the server
 * errorCode, or "9999" when parsing fails, and returns null.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class GetSearchListRequest extends BaseRequestImpl
{

    private static final String E_ACTION = RequestConstant.DangDang_Method.SearchEbookList.getMethod();
    private static final String P_ACTION = RequestConstant.DangDang_Method.SearchPbookList.getMethod();
    
    public static final String URL_PARAM1 = "&pageNum=";
    public static final String URL_PARAM2 = "&pageSize=";
    
    public static final String SORT_TYPE = "&sortType=";
    public static final String ORDER_TYPE = "&order=";
    
    public static final String SEARCH_BY_KEYWORDS = "&key=";
    public static final String SEARCH_BY_ISDN = "&isbn=";

    private String mKeyWords;
    /**
     * mBookType and mKeyWordOrIsdn act as switches. A value of 0 selects E_ACTION and the key
     * parameter. Any other value, including negatives, selects P_ACTION and isbn.
     */
    private int mPageIndex, mPageSize, mBookType;
    private int mKeyWordOrIsdn;
    private String mOrderType;
    private String mSortType;
    
    @Override
    public String getUrl()
    {
        StringBuilder buff = new StringBuilder(URL);
        if(mBookType == 0){
            buff.append(E_ACTION);
        } else {
            buff.append(P_ACTION);
        }
        if(mKeyWordOrIsdn == 0){
            // Both branches send the same encoded text; only the parameter name differs.
            buff.append(SEARCH_BY_KEYWORDS).append(encode(mKeyWords).replace("+", "%20"));
        } else {
            buff.append(SEARCH_BY_ISDN).append(encode(mKeyWords).replace("+", "%20"));
        }
        // mSortType and mOrderType are appended without encoding, so they must already be
        // URL-safe. A null value becomes the literal text null.
        buff.append(SORT_TYPE).append(mSortType)
            .append(ORDER_TYPE).append(mOrderType)
            .append(URL_PARAM1).append(mPageIndex)
            .append(URL_PARAM2).append(mPageSize);
        String url = buff.toString();
        // Keywords are URL-encoded as UTF-8 with spaces as %20. For example, keywords
        // "java book" become key=java%20book. Remaining spaces are escaped after the URL is trimmed.
        url = url.trim().replace(" ", "%20");
        return url;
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
     * getUrl reads these fields directly, so call this first. If it is never called, the ints stay
     * 0, which gives E_ACTION, a keyword search and page 0 of size 0.
     */
    public void setParamater(int booktype, int wordorisdn, String ordertype, String sorttype, String keywords, int pageindex, int pagesize) {
        this.mBookType = booktype;
        this.mKeyWordOrIsdn = wordorisdn;
        this.mOrderType = ordertype;
        this.mSortType = sorttype;
        this.mKeyWords = keywords;
        this.mPageIndex = pageindex;
        this.mPageSize = pagesize;
    }

    public static class GetSearchListResponse extends BaseRequestImpl.BaseResponseImpl
    {
        @Override
        public Object parse(byte[] rawdata)
        {
            expCode = new Command.ResultExpCode();

            try
            {
                String rawtxt = new String(rawdata, "UTF-8");
                printLog("  GetBookListOfCategoryResponse = " + rawtxt);

                JSONObject jsonobj = new JSONObject(rawtxt);
                String statusCode = jsonobj.getString("statusCode");
                expCode.statusCode = statusCode;
                // Only this branch returns the parsed object. A non-zero status copies errorCode
                // and falls through to return null.
                if ("0".equals(statusCode))
                {
                    success = true;
                    return jsonobj;
                }
                else
                {
                    expCode.errorCode = jsonobj.getString("errorCode");
                }

            }
            catch (Exception e)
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
