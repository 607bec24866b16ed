/*
 * Fetches a range of reader comments for a paper book and returns them as a DataListHolder of
 * SingleBook entries. setParameter stores the paper id and a start and end index, and getUrl sends
 * these with a fixed deviceType. The nested response class fills the holder only when statusCode
 * is "0", and returns null otherwise.
 */
package com.dangdang.ReaderHD.network.request;

import android.text.Html;

import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取纸书评论
 */
public class GetPaperBookCommentsRequest extends BaseRequestImpl {
    private static final String action = RequestConstant.DangDang_Method.GetPaperBookComments.getMethod();

    private String mProductId;
    /**
     * A fixed device type sent on every request; setParameter does not change it.
     */
    private String devicetype = "androidpad";
    /**
     * Sent as startIndex and endIndex exactly as the caller passes them.
     */
    private int mStartIndex;
    private int mEndIndex;

    public String getUrl() {
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&paperId=");
        buff.append(mProductId);

        buff.append("&startIndex=");
        buff.append(mStartIndex);

        buff.append("&endIndex=");
        buff.append(mEndIndex);

        buff.append("&deviceType=");
        buff.append(devicetype);
        return buff.toString();
    }

    public String getPost() {
        return null;
    }

    public RequestConstant.HttpMode getHttpMode() {
        return RequestConstant.HttpMode.GET;
    }

    public RequestConstant.Priority getPriority() {
        return RequestConstant.Priority.LOW;
    }

    public RequestConstant.DataType getDataType() {
        return RequestConstant.DataType.TXET;
    }

    public void setParameter(String productId, int start_index, int end_index) {
        this.mProductId = productId;
        this.mStartIndex = start_index;
        this.mEndIndex = end_index;
    }

    public static class GetBookPaperCommentsResponse extends BaseResponseImpl {
        @Override
        public Object parse(byte[] resultBytes) {
            expCode = new Command.ResultExpCode();
            DataListHolder holder = null;
            try {
                String str = new String(resultBytes, "UTF-8");
                JSONObject jsonO = new JSONObject(str);
                expCode.statusCode = jsonO.getString("statusCode");
                if ("0".equals(expCode.statusCode)) {
                    success = true;
                    holder = new DataListHolder();
                    // currentCount is the server's commentNum, not a count of the list below, and
                    // dataCount is commentTotalNum; both are 0 when absent.
                    holder.currentCount=jsonO.optInt("commentNum");
                    holder.dataCount=jsonO.optInt("commentTotalNum");
                    JSONArray jArr = jsonO.getJSONArray("commentList");
                    int len=jArr.length();
                    List<SingleBook> sBooks = new ArrayList<SingleBook>();
                    for (int i = 0; i < len; i++) {
                        JSONObject jo = jArr.getJSONObject(i);
                        SingleBook sBook = new SingleBook();
                        // SingleBook is reused for comments: desc holds the body, bookName the
                        // title, publishDate the creation date.
                        sBook.desc = jo.optString("content","");
                        // Comment text may hold HTML. fromHtml drops the tags and decodes
                        // entities, so "a&lt;b" becomes "a<b".
                        sBook.desc= Html.fromHtml(sBook.desc).toString();
                        sBook.bookName = jo.optString("title","");
                        // score falls back to 4 when the field is absent or not a number.
                        sBook.score=jo.optInt("score",4);
                        sBook.publishDate=jo.optString("creation_date","");
                        sBooks.add(sBook);
                    }
                    holder.datas=sBooks;
                    return holder;
                } else {
                    // On a non-"0" status the method returns null with errorCode taken from the
                    // reply.
                    expCode.errorCode = jsonO.getString("errorCode");
                }
            } catch (Exception e) {
                // Covers a missing commentList, entries that are not objects and missing status
                // keys; success is forced false and the code is "9999".
                success = false;
                e.printStackTrace();
                expCode.errorCode = "9999";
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
