/*
 * Turns raw response bytes for a DangDang_Method into an object by looking up a response parser
 * through a ModuleHolder over ResponseFactory and delegating to that parser's parse. The single
 * shared instance also records the latest parse's result, success flag and error code, which the
 * public getters return until the next parse overwrites them.
 */
package com.dangdang.ReaderHD.network.command;

import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.BaseRequest;
import com.dangdang.ReaderHD.network.ModuleHolder;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.ResponseFactory;

/**
 * <article>
 *     方便对各请求进行管理，本类对请求所得到的数据进行解析转换
 * </article>
 */
public class ResponseManager {
    public static final String ENCODING = "UTF-8";
    private static final String tag = "ResponseExecutor";
    /**
     * Lazily created shared instance. parse() stores its outcome in the fields below, so the
     * getters report the most recent parse call from any thread; a caller that reads them holds
     * the instance's lock across parse and its reads.
     */
    private static ResponseManager mResponse;

    private ModuleHolder mModuleHolder;
    private Object mResult; //返回结果，子类强制转换为对应数据类型即可
    private boolean mResultStatus; //返回结果是否成功
    private Command.ResultExpCode mResultExp; //存储返回异常

    private ResponseManager() {
        mModuleHolder = new ModuleHolder(ResponseFactory.class); //构建生产者
    }

    public synchronized static ResponseManager getResponse() {
        if (mResponse == null) {
            mResponse = new ResponseManager();
        }
        return mResponse;
    }

    /**
     * Fields are set in the order result, status, exception once the parser returns; if the parser
     * lookup failed, response is null and this call throws NullPointerException before any field
     * changes.
     */
    public Object parse(byte[] data, RequestConstant.DangDang_Method action) { //对返回结果进入解析操作
        BaseRequest.BaseResponse response = getResponse(action);
        Object result = response.parse(data); //进入响应的处理类进行解析

        setResult(result);
        setResultStatus(response.isSuccess());
        setResultExp(response.getExpCode());

        return result;
    }

    private BaseRequest.BaseResponse getResponse(RequestConstant.DangDang_Method action) {
        BaseRequest.BaseResponse response = null;
        // Takes the text between the first and second '=' as the parser name, e.g. "a=b" gives
        // "b"; a string without '=' makes index 1 throw ArrayIndexOutOfBoundsException outside the
        // try.
        String methodName = action.getMethod().split("=")[1];
        try {
            // Lookup failures are printed and turned into a null response.
            response = (BaseRequest.BaseResponse) mModuleHolder.mInvoke(methodName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public boolean isResultStatus() {
        return mResultStatus;
    }

    private void setResultStatus(boolean resultStatus) {
        mResultStatus = resultStatus;
    }

    public Command.ResultExpCode getResultExp() {
        return mResultExp;
    }

    private void setResultExp(Command.ResultExpCode resultExp) {
        mResultExp = resultExp;
    }

    public Object getResult() {
        return mResult;
    }

    private void setResult(Object result) {
        mResult = result;
    }

    private void printLog(String log) {
        LogM.i(tag, log);
    }

}
