/*
 * Bundles two server actions into one GET URL: the general font list and the user's own font list.
 * It then splits the combined JSON reply into two holders. setParamater must run before getUrl,
 * because the URL is built from the stored fields. The response reads the top-level statusCode
 * first, then takes the "userfontlist" and "alfontlist" objects under "result". Each goes to its
 * own helper, which checks that object's statusCode and turns its ebookList into ProductDomain
 * items. parse returns a two-element array: user fonts at index 0, the font list at index 1.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.domain.ProductDomain;
import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字体列表请求
 * 
 */
public class MultiActionOfGetCBFontsRequest extends BaseRequestImpl {
    /**
     * These flags label each sub-action in the URL. The same strings are the keys read back from
     * "result" in the reply.
     */
    public static final String ACTION_FLAG_FONTLIST = "alfontlist";
    public static final String ACTION_FLAG_USERFONTLIST = "userfontlist";
    private static final String action = RequestConstant.DangDang_Method.MultiAction.getMethod();
    private static final String action_booklist = RequestConstant.DangDang_Method.GetBookList.getMethod();
    private static final String action_userFontList = RequestConstant.DangDang_Method.UserFontList.getMethod();
    private String customSort;
    private String columnId;
    private int pageNumOfBookList;
    private int pageSizeOfBookList;

    private String deviceType;
    private String token;

    private int pageNumOfUserFontList;
    private int pageSizeOfUserFontList;

    @Override
    public String getUrl() {
        // Inside a sub-action, ",," sits between a key and its value and ";;" sits between pairs.
        // Both are URL-encoded below, as is "<<<action", so they travel inside the single field
        // parameter. "@@@", which separates the two sub-actions, is appended without encoding.
        String commaOfEqual = ",,";
        String semicolonOfAt = ";;";
        String multiSplit = "@@@";

        String lessAction = "<<<action";
        try {
            commaOfEqual = URLEncoder.encode(commaOfEqual, "UTF-8");
            semicolonOfAt = URLEncoder.encode(semicolonOfAt, "UTF-8");

            lessAction = URLEncoder.encode(lessAction, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            // If encoding fails, the separators keep their raw, unencoded text.
            e1.printStackTrace();
        }

        // 字体列表
        String booklist = action_booklist.split("=")[1];

        // 用户字体列表
        String userFontList = action_userFontList.split("=")[1];

        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);

        // Each pair is appended as the encoded ";;", the key, the encoded ",," and the raw value.
        // For example, pageNumOfBookList 1 becomes the encoded ";;", then "pageNum", then the
        // encoded ",,", then "1". Values are not encoded, and a null field appears as "null".
        buff.append("&field=" + ACTION_FLAG_FONTLIST + lessAction + commaOfEqual);
        buff.append(booklist);
        buff.append(semicolonOfAt + "deviceType" + commaOfEqual + deviceType);
        buff.append(semicolonOfAt + "customSort" + commaOfEqual + customSort);
        buff.append(semicolonOfAt + "columnId" + commaOfEqual + columnId);
        buff.append(semicolonOfAt + "pageNum" + commaOfEqual + pageNumOfBookList);
        buff.append(semicolonOfAt + "pageSize" + commaOfEqual + pageSizeOfBookList);

        // The second sub-action follows "@@@" with the same layout. It shares deviceType with the
        // first, and it alone carries the token.
        buff.append(multiSplit + ACTION_FLAG_USERFONTLIST + lessAction + commaOfEqual);
        buff.append(userFontList);
        buff.append(semicolonOfAt + "deviceType" + commaOfEqual + deviceType);
        buff.append(semicolonOfAt + "token" + commaOfEqual + token);
        buff.append(semicolonOfAt + "pageNum" + commaOfEqual + pageNumOfUserFontList);
        buff.append(semicolonOfAt + "pageSize" + commaOfEqual + pageSizeOfUserFontList);

        String url = buff.toString();

        try {
            URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 日志中不输出用户token
        printLog(token == null || token.isEmpty() ? url : url.replace(token, "***"));

        return url;
    }

    @Override
    public String getPost() {
        // A GET request sends no body.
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

    public static class MultiActionOfGetCBFontsResponse extends BaseRequestImpl.BaseResponseImpl {
        /**
         * 1 用户上传的字体列表(CB中成为用户字体) 2 推荐字体(CB中成为安卓字体)
         */
        @Override
        public Object parse(byte[] data) {
            // datas stays null when the status is not "0" or when parsing fails before the array
            // is created.
            expCode = new Command.ResultExpCode();
            ProductDomain.ProductDataHolder[] datas = null;
            try {
                String str = new String(data, "UTF-8");
                printLog("  MultiActionForGetFontResponse=" + str);
                JSONObject jsonO = new JSONObject(str);
                // optString yields "" for a missing statusCode, which falls to the else branch.
                // There, getString throws if errorCode is also missing, and the catch records
                // "9999".
                String statusCode = jsonO.optString("statusCode");
                expCode.statusCode = statusCode;
                if ("0".equals(statusCode)) {
                    success = true;
                    datas = new ProductDomain.ProductDataHolder[2];
                    ProductDomain.ProductDataHolder userFontsHolder = new ProductDomain.ProductDataHolder();
                    ProductDomain.ProductDataHolder fontListHolder = new ProductDomain.ProductDataHolder();
                    JSONObject resultJson = jsonO.optJSONObject("result");
                    // If "result" is absent, resultJson is null and this line throws
                    // NullPointerException. The generic catch resets success to false, and the
                    // already allocated array is returned holding two nulls.
                    JSONObject userFontJson = resultJson.optJSONObject("userfontlist");
                    JSONObject fontListJson = resultJson.optJSONObject("alfontlist");
                    // A missing sub-object is passed as null. The helper then leaves that holder's
                    // data unset and gives it an expCode with no statusCode.
                    parseUserFont(userFontJson, userFontsHolder);
                    parseFontList(fontListJson, fontListHolder);
                    datas[0] = userFontsHolder;
                    datas[1] = fontListHolder;
                } else {
                    expCode.errorCode = jsonO.getString("errorCode");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                success = false;
                expCode.errorCode = "9999";
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
                expCode.errorCode = "9999";
            }

            return datas;

        }

        /** 分转元 */
        private float converYuan(float price) {
            // Converts fen to yuan. For example, 1999 becomes 19.99.
            return (float) price / 100;
        }

        /** 转换图片大小 */
        private String converCoverSize(String cover) {
            try {
                // Works only on the part from the last "_" onward and swaps its first "l" for "o".
                // For example, "x/y_l.jpg" becomes "x/y_o.jpg". With no "_", index is -1,
                // substring throws, and cover is returned unchanged; an empty string is also
                // returned unchanged.
                int index = cover.lastIndexOf("_");
                String s1 = cover.substring(0, index);
                String s2 = cover.substring(index, cover.length());
                System.out.println(s2);
                s2 = s2.replaceFirst("l", "o");
                cover = s1 + s2;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return cover;
        }

        /** 解析 用户上传字体列表(是CB中的那个意思) */
        private void parseUserFont(JSONObject json, ProductDomain.ProductDataHolder dataHolder) {
            // This local expCode shadows the response field, so each holder carries its own
            // sub-action status, separate from the top-level one.
            Command.ResultExpCode expCode = new Command.ResultExpCode();
            try {
                if (json != null) {
                    String statusCode = json.optString("statusCode");
                    expCode.statusCode = statusCode;
                    if ("0".equals(statusCode)) {
                        List<ProductDomain> data = new CopyOnWriteArrayList<ProductDomain>();
                        JSONArray jsonArr = json.optJSONArray("ebookList");
                        // If ebookList is missing, optJSONArray returns null and this throws. The
                        // outer catch records "9999", and dataHolder.data stays unset.
                        int len = jsonArr.length();
                        for (int i = 0; i < len; i++) {
                            // The per-item try skips an element that is not a JSON object and
                            // keeps the rest of the list.
                            try {
                                ProductDomain fontItem = new ProductDomain();
                                JSONObject joItem = jsonArr.getJSONObject(i);
                                // 字体图片地址大小转为原图
                                fontItem.productNameUrl = converCoverSize(joItem.optString("cover", ""));
                                // File size is read from the "translator" key. A missing value
                                // gives 0, which formats as "0B".
                                int fsize = joItem.optInt("translator", 0);
                                fontItem.fileSize = formatFileSize(fsize);
                                fontItem.price = converYuan((float) joItem.optDouble("price", 0));
                                fontItem.productId = joItem.optString("productId");
                                fontItem.productName = joItem.optString("bookName");
                                fontItem.jsonStr = joItem.toString();
                                data.add(fontItem);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        dataHolder.data = data;
                    } else {
                        expCode.errorCode = json.getString("errorCode");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                expCode.errorCode = "9999";
            } finally {
                // finally makes sure the holder always receives its expCode, including after an
                // exception.
                dataHolder.expCode = expCode;
            }
        }

        /** 解析 字体列表(是CB中的那个意思) */
        private void parseFontList(JSONObject json, ProductDomain.ProductDataHolder dataHolder) {
            Command.ResultExpCode expCode = new Command.ResultExpCode();
            try {
                if (json != null) {
                    String statusCode = json.optString("statusCode");
                    expCode.statusCode = statusCode;
                    if ("0".equals(statusCode)) {
                        List<ProductDomain> data = new CopyOnWriteArrayList<ProductDomain>();
                        JSONArray jsonArr = json.optJSONArray("ebookList");
                        int len = jsonArr.length();
                        for (int i = 0; i < len; i++) {
                            try {
                                ProductDomain fontItem = new ProductDomain();
                                JSONObject joItem = jsonArr.getJSONObject(i);
                                // Unlike the user list, items here also carry a download URL.
                                fontItem.fontDownUrl = joItem.optString("downloadURL");
                                // 字体图片地址大小转为原图
                                fontItem.productNameUrl = converCoverSize(joItem.optString("cover", ""));
                                int fsize = joItem.optInt("translator", 0);
                                fontItem.fileSize = formatFileSize(fsize);
                                fontItem.price = converYuan((float) joItem.optDouble("price", 0));
                                fontItem.productId = joItem.optString("productId");
                                fontItem.productName = joItem.optString("bookName");
                                fontItem.jsonStr = joItem.toString();
                                data.add(fontItem);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        dataHolder.data = data;
                    } else {
                        expCode.errorCode = json.getString("errorCode");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                expCode.errorCode = "9999";
                // A failure here also clears the response-wide success flag, so isSuccess returns
                // false even when the top-level status was "0".
                success = false;
            } finally {
                dataHolder.expCode = expCode;
            }
        }

        /** 格式化文件大小 */
        private String formatFileSize(long size) {
            String result = "";
            int count = 0;
            // Divides by 1024 with integer truncation while size is strictly above 1024. So 1024
            // stays "1024B" and 1536 becomes "1KB". For 5000000: divide to 4882, then to 4, count
            // 2, giving "4MB".
            while (size > 1024) {
                size = size / 1024;
                count++;
            }

            switch (count) {
            case 0:
                result = size + "B";
                break;
            case 1:
                result = size + "KB";
                break;
            case 2:
                result = size + "MB";
                break;
            case 3:
                result = size + "GB";
                break;
            // A count of four or more (sizes beyond the GB range) falls here and returns an empty
            // string.
            default:
                break;
            }

            return result;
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
     * 设置参数
     * 
     * @param customSort
     *            排序
     * @param colunmId
     *            栏目id
     * @param pageNumOfBookList
     *            第几页开始
     * @param pageSizeOfBookList
     *            每页数量
     */
    public void setParamater(String customSort, String colunmId, int pageNumOfBookList, int pageSizeOfBookList,
            String deviceType, String token, int pageNumOfUserFontList, int pageSizeOfUserFontList) {
        // colunmId is stored into columnId. Both page pairs are stored separately because each
        // sub-action pages on its own.
        this.customSort = customSort;
        this.columnId = colunmId;
        this.pageNumOfBookList = pageNumOfBookList;
        this.pageSizeOfBookList = pageSizeOfBookList;
        this.deviceType = deviceType;
        this.token = token;
        this.pageNumOfUserFontList = pageNumOfUserFontList;
        this.pageSizeOfUserFontList = pageSizeOfUserFontList;
    }
}
