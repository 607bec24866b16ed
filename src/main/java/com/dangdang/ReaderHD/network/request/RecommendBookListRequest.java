/*
 * Asks for a page of recommended books for a device type over GET, with setParameter supplying the
 * device type and paging values that getUrl appends. The response checks statusCode in the UTF-8
 * JSON reply. When it is "0", it returns the raw reply text instead of a parsed object, so callers
 * parse the book list themselves. On any other status or on an error, it records the codes in
 * expCode and returns null.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import org.json.JSONObject;

/**
 * 为你推荐接口
 */
public class RecommendBookListRequest extends BaseRequestImpl {
    private static final String action = RequestConstant.DangDang_Method.RecommendBookList.getMethod();
    private String deviceType;
    private int pageNum;
    private int pageSize;

    @Override
    public String getUrl() {
        // Example: deviceType "pad", pageNum 1 and pageSize 12 give URL + action +
        // "&deviceType=pad&pageNum=1&pageSize=12".
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append("&deviceType=");
        buff.append(deviceType);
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
    
    public void setParameter(String deviceType,int pageNum,int pageSize){
        this.deviceType = deviceType;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
    }
    
    public static class RecommendBookListResponse extends BaseRequestImpl.BaseResponseImpl {
        @Override
        public Object parse(byte[] data) {
            expCode = new Command.ResultExpCode();
            try {
                String s = new String(data, "UTF-8");
                printLog("  RecommendBookListResponse = " + s);
                JSONObject jsonO = new JSONObject(s);
                String statusCode = jsonO.getString("statusCode");
                expCode.statusCode = statusCode;
                if ("0".equals(statusCode)) {
                    success = true;
                    // The decoded string s is returned rather than jsonO, so a caller that needs
                    // the content parses the JSON a second time.
                    return s;
                }else{
                    expCode.errorCode = jsonO.getString("errorCode");
                }
            } catch (Exception e) {
                // Any exception, including a missing statusCode or errorCode, sets "9999", but
                // success is not changed here, unlike in the ranking and column parsers.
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
