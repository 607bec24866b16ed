/*
 * Fetches the detail of one order by id and flattens the JSON reply into a map with two entries.
 * "exclude_list" holds order-level fields such as shipping, receiver, payment, totals and invoice
 * data under lowercase keys. "include_list" holds one name, price and quantity map per product
 * row. setParamater must supply the order id before getUrl builds the query.
 */
package com.dangdang.ReaderHD.network.request;

import com.dangdang.ReaderHD.network.BaseRequestImpl;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//获取订单详情
public class GetOrderDetailRequest extends BaseRequestImpl {
    /**
     * Holds the separator and key together, so getUrl only appends the value after it.
     */
    public static final String ORDERID = "&orderId=";
    private static final String action = RequestConstant.DangDang_Method.GetOrderDetail.getMethod();
    private String mOrderId;

    public String getUrl() {
        StringBuilder buff = new StringBuilder(URL);
        buff.append(action);
        buff.append(ORDERID).append(mOrderId);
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

    public void setParamater(String orderid) {
        mOrderId = orderid;
    }

    public static class GetOrderDetailResponse extends BaseResponseImpl {
        @Override
        public Object parse(byte[] resultBytes) {
            expCode = new Command.ResultExpCode();
            JSONObject mLoadJSONObject;
            try {
                String content = new String(resultBytes, "UTF-8");
                mLoadJSONObject = new JSONObject(content);
                String statusCode = mLoadJSONObject.getString("statusCode");
                expCode.statusCode = statusCode;
                // Created before the status check, so a non-"0" status returns this map empty
                // rather than null.
                Map<String, Object> resultList = new HashMap<String, Object>();
                if ("0".equals(statusCode)) {
                    Map<String, Object> exclude_map = new HashMap<String, Object>();
                    JSONObject mDetailJSONObject = (JSONObject) (mLoadJSONObject.optJSONObject("orderDetail"));
                    // Reply fields are renamed to lowercase keys; optString gives "" for any field
                    // the reply lacks.
                    exclude_map.put("productid", mDetailJSONObject.optString("ProductIds"));
                    exclude_map.put("shiptype", mDetailJSONObject.optString("ShipType"));
                    exclude_map.put("receiveraddress", mDetailJSONObject.optString("ReceiverAddress"));
                    exclude_map.put("receivername", mDetailJSONObject.optString("ReceiverName"));
                    exclude_map.put("receiverphone", mDetailJSONObject.optString("ReceiverMobileTel"));
                    exclude_map.put("paytype", mDetailJSONObject.optString("PayType"));
                    exclude_map.put("shippingfee", mDetailJSONObject.optString("ShippingFee"));
                    exclude_map.put("totalbarginprice", mDetailJSONObject.optString("TotalBarginPriceCheckOut"));
                    exclude_map.put("isinvoiceneed", mDetailJSONObject.optString("IsInvoiceNeed"));
                    // Invoice fields are added unless IsInvoiceNeed is exactly "False"; "True",
                    // "false" or an absent field (read as "") all include them.
                    if (!(mDetailJSONObject.optString("IsInvoiceNeed").toString().equals("False"))) {
                        exclude_map.put("invoicetitle", mDetailJSONObject.optString("InvoiceTitle"));
                        exclude_map.put("invoicecontent", mDetailJSONObject.optString("InvoiceContent"));
                    }
                    resultList.put("exclude_list", exclude_map);

                    // Each row becomes a map of strings with product_name, product_price (from
                    // bargin_price) and product_quantity, kept in row order.
                    List<HashMap<String, String>> orderlistmap = new ArrayList<HashMap<String, String>>();
                    JSONArray mlistJSONArray = mDetailJSONObject.optJSONArray("rows");

                    // An empty rows array gives an empty include_list.
                    for (int i = 0; i < mlistJSONArray.length(); i++) {
                        JSONObject mJSONObject = mlistJSONArray.optJSONObject(i);
                        HashMap<String, String> tmap = new HashMap<String, String>();
                        tmap.put("product_name", mJSONObject.optString("ProductName"));
                        tmap.put("product_price", mJSONObject.optString("bargin_price"));
                        tmap.put("product_quantity", mJSONObject.optString("Quantity"));
                        orderlistmap.add(tmap);
                    }
                    resultList.put("include_list", orderlistmap);
                }
                // Returned whether or not statusCode is "0"; callers tell the two cases apart
                // through expCode.statusCode.
                return resultList;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // errorCode is "9999" only for decoding or JSON failures; a non-"0" status leaves
                // errorCode unset.
                expCode.errorCode = "9999";
            } catch (JSONException e) {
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
