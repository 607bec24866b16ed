/*
 * Builds a GET request that posts a book comment with product ID, title, content and score in the
 * query string, and parses the JSON reply.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

public class AddBookCommentRequest extends BaseRequestImpl {

    private static final String action = RequestConstant.DangDang_Method.AddBookComment
            .getMethod();

    private String productId; // -- 商品ID
    private String title; // -- 标题
    private String content; // -- 正文
    private int score; // -- 推荐度

    @Override
    public String getUrl() {
        // The title is URL-encoded as UTF-8; content and productId come encoded by CommentActivity.
        // score is written as a decimal integer.
        final StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&productId=");
        buff.append(productId);
        buff.append("&title=");
        buff.append(encode(title));
        buff.append("&content=");
        buff.append(content);
        buff.append("&score=");
        // For example, a score of 4 appears as score=4; if the score was never set, it is 0.
        buff.append(score);
        // The full URL, comment text included, is written to the log.
        printLog(buff.toString());
        return buff.toString();
    }

    @Override
    public String getPost() {
        // There is no body; every value travels in the URL.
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

    public static class AddBookCommentResponse extends BaseResponseImpl {

        @Override
        public Object parse(byte[] data) {
            // Unlike success, the parsed JSONObject is returned for any statusCode. A failure
            // reply must carry errorCode, because getString throws without it; the catch then sets
            // 9999 and returns null. For example, {statusCode:"1"} without errorCode ends as 9999
            // and null.
            expCode = new Command.ResultExpCode();
            JSONObject json = null;
            try {
                String str = new String(data, "UTF-8");
                printLog("  AddBookCommentResponse()=" + str);
                json = new JSONObject(str);
                String statusCode = json.getString("statusCode");
                expCode.statusCode = statusCode;
                if ("0".equals(statusCode)) {
                    success = true;
                } else {
                    String err = json.getString("errorCode");
                    expCode.errorCode = err;
                }
            } catch (Exception e) {
                e.printStackTrace();
                expCode.errorCode = "9999";
                success = false;
                json = null;
            }
            return json;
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

    /**
     * Must run before getUrl; the title is stored raw and is only encoded when the URL is built.
     */
    public void setParamater(String productId, String title, String content,
            int score) {
        this.productId = productId;
        this.title = title;
        this.content = content;
        this.score = score;
    }

}
