/*
 * Builds a GET request for a paged ranking list of paper books, filtered by type and category
 * path, and turns the JSON reply into a DataListHolder of SinglePaperBook entries. Callers fill
 * the four query fields through setParameter before getUrl is read, because getUrl only appends
 * whatever the fields hold at that moment. The nested response class decodes the bytes as UTF-8,
 * records statusCode and errorCode in expCode, and sets the inherited success flag that isSuccess
 * reports.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.SinglePaperBook;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取纸版当当的书城排行
 */
public class PaperStartRankingRequest extends BaseRequestImpl {
    /**
     * The method fragment is resolved once per class load, and getUrl appends it directly after
     * the base URL, before the first "&" parameter.
     */
    private static final String action = RequestConstant.DangDang_Method.PaperStartRanking.getMethod();
    private String type;
    private String catpath;
    private int pageNum;
    private int pageSize;
    
    @Override
    public String getUrl() {
        // Example: type "1", catpath "01", pageNum 1 and pageSize 20 give URL + action +
        // "&type=1&catpath=01&pageNum=1&pageSize=20". Values are appended as they are, so a null
        // String field appears as the text "null".
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&type=");
        buff.append(type);
        buff.append("&catpath=");
        buff.append(catpath);
        buff.append("&pageNum=");
        buff.append(pageNum);
        buff.append("&pageSize=");
        buff.append(pageSize);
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
    /**
     * This must run before getUrl, and no value is checked, so zero or negative page numbers reach
     * the server unchanged.
     */
    public void setParameter(String type, String catpath,int pageNum,int pageSize){
        this.type = type;
        this.catpath = catpath;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
    }
   
    public static class PaperStartRankingResponse extends BaseRequestImpl.BaseResponseImpl {

        @Override
        public Object parse(byte[] data) {
            // A fresh expCode on each call drops any codes left from an earlier parse on the same
            // response object.
            expCode = new Command.ResultExpCode();
            try {
                String str = new String(data, "UTF-8");
                printLog("  PaperStartRankingResponse = " + str);
                JSONObject jsonO = new JSONObject(str);
                // getString throws when statusCode is absent, which lands in the catch block and
                // yields error code "9999" and a null result.
                String statusCode = jsonO.getString("statusCode");
                expCode.statusCode = statusCode;
                if ("0".equals(statusCode)) {
                    success = true;
                    DataListHolder holder = new DataListHolder();
                    // dataCount is the server's total from "num" (0 when absent), while
                    // currentCount is only the size of this page's array.
                    holder.dataCount = jsonO.optInt("num");
                    JSONArray jArr = jsonO.getJSONArray("result");
                    holder.currentCount = jArr.length();
                    // The list is presized to the array length, so currentCount and the final list
                    // size match here.
                    List<SinglePaperBook> sBooks = new ArrayList<SinglePaperBook>(holder.currentCount);
                    SinglePaperBook sBook;
                    for (int i = 0, len = jArr.length(); i < len; i++) {
                        JSONObject jo = jArr.getJSONObject(i);
                        sBook = new SinglePaperBook();
                        sBook.cover = jo.optString("cover");
                        sBook.bookName = jo.optString("name");
                        sBook.totalReview = jo.optInt("score5");//5分制总评价数量 目前直接当作评论人数来用
                        sBook.productId = jo.optString("pid");
                        // Missing fields fall back to defaults: score 5, publisher a single space,
                        // other strings empty and the review count 0.
                        sBook.score = jo.optInt("score",5);
                        sBook.price = jo.optString("ddprice");
                        sBook.author = jo.optString("author");
                        sBook.publishDate = jo.optString("publish_date");
                        sBook.publisher = jo.optString("publisher", " ");
                        sBooks.add(sBook);
                    }
                    holder.datas = sBooks;
                    return holder;
                }else{
                    // A non-zero status returns null, and if errorCode is also missing, getString
                    // throws and the catch replaces the code with "9999".
                    expCode.errorCode = jsonO.getString("errorCode");
                }
            } catch (Exception e) {
                e.printStackTrace();
                expCode.errorCode = "9999";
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
