/*
 * Loads one page of the e-book list for a column id over GET and converts it into a DataListHolder
 * of SingleBook entries. setParameter fills the page number, page size and column id, which getUrl
 * appends in that order. The response parser reads the UTF-8 JSON, stores statusCode and errorCode
 * in expCode, and sets the inherited success flag. It then maps each array element field by field,
 * cleaning the title and converting the integer price along the way.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图书专栏接口
 */
public class RangeBookListRequest extends BaseRequestImpl {
    private static final String action = RequestConstant.DangDang_Method.RangeBookList.getMethod();
    private int pageNum;
    private int pageSize;
    private String columnId;

    @Override
    public String getUrl() {
        // Example: pageNum 2, pageSize 10 and columnId "c7" yield URL + action +
        // "&pageNum=2&pageSize=10&columnId=c7".
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&pageNum=");
        buff.append(pageNum);
        buff.append("&pageSize=");
        buff.append(pageSize);
        buff.append("&columnId=");
        buff.append(columnId);
        printLog(buff.toString());
        return buff.toString();
    }

    @Override
    public String getPost() {
        return null;
    }

    @Override
    public RequestConstant.HttpMode getHttpMode() {
        return RequestConstant.HttpMode.GET;
    }

    @Override
    public RequestConstant.Priority getPriority() {
        return RequestConstant.Priority.LOW;
    }

    @Override
    public RequestConstant.DataType getDataType() {
        return RequestConstant.DataType.TXET;
    }
    
    public void setParameter(int pageNum,int pageSize,String columnId){
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        this.columnId = columnId;
    }
    
    public static class RangeBookListResponse extends BaseRequestImpl.BaseResponseImpl {
        @Override
        public Object parse(byte[] data) {
            expCode = new Command.ResultExpCode();
            try {
                String str = new String(data,"UTF-8");
                printLog("  RangeBookListResponse = " + str);
                JSONObject jsonO = new JSONObject(str);
                String statusCode = jsonO.getString("statusCode");
                expCode.statusCode = statusCode;
                if ("0".equals(statusCode)) {
                    success = true;
                    DataListHolder holder = new DataListHolder();
                    // Both counts come from server fields ("ebookNum" and "ebookTotalNum") rather
                    // than from the array, so currentCount can differ from the number of books
                    // actually parsed.
                    holder.currentCount = jsonO.optInt("ebookNum");
                    holder.dataCount = jsonO.optInt("ebookTotalNum");
                    // getJSONArray throws if "ebookList" is missing, which turns a status-0 reply
                    // into a failed parse with "9999" and a null result.
                    JSONArray jArr = jsonO.getJSONArray("ebookList");
                    List<SingleBook> sBooks = new ArrayList<SingleBook>();
                    SingleBook sBook;
                    for (int i = 0, len = jArr.length(); i < len; i++) {
                        JSONObject jo = jArr.getJSONObject(i);
                        sBook = new SingleBook();
                        sBook.desc = jo.optString("desc");
                        sBook.category = jo.optString("category");
                        sBook.productId = jo.optString("productId");
                        sBook.author = jo.optString("author");
                        sBook.paperBookPrice = jo.optString("paperBookPrice");
                        sBook.isFullbook = jo.optString("isFullbook");
                        sBook.iosPrice = jo.optString("iosPrice");
                        // A missing price is passed as 0 to Utils.converYuanTwoDecimals, and its
                        // string result is stored.
                        sBook.price = Utils.converYuanTwoDecimals(jo.optInt("price", 0));
                        sBook.publisher = jo.optString("publisher");
                        sBook.freeBook = jo.optBoolean("freeBook");
                        sBook.cover = jo.optString("cover");
                        // Unlike the other fields, publishDate uses getString, so a single entry
                        // without it sends the whole page into the catch block.
                        sBook.publishDate = jo.getString("publishDate");
                        // replace removes every occurrence of the literal "(电子书)", so "Title(电子书)"
                        // becomes "Title", and a missing name stays an empty string.
                        sBook.bookName = jo.optString("bookName").replace("(电子书)", "");
                        sBooks.add(sBook);
                    }
                    holder.datas = sBooks;
                    return holder;
                }else{
                    expCode.errorCode = jsonO.getString("errorCode");
                }
            } catch (Exception e) {
                e.printStackTrace();
                expCode.errorCode = "9999";
                // Clearing success matters because it is already true when the failure comes after
                // the status check, for example from a bad list entry.
                success = false;
            }
            return null;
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
