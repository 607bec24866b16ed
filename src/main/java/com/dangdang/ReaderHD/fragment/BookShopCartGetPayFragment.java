/*
 * Runs the e-book checkout screen: each resume fetches the cart's order flow, fills the item list
 * and the payable total, and a commit tap saves the payment method and then submits the order.
 * Requests go out through sendCommand. Replies come back in onCommandResultMain, which turns each
 * one into a message code for handler. Handler updates the UI and chains the next request, so a
 * successful save always leads to a submit. The amounts mtotalMoney and mAllMoney, the rows in
 * mListMap and the mIsPayAll flag are shared by the click listeners, the parser and handler. After
 * a submit, mFromSubmodle and mIsPayAll decide which screen or fragment comes next.
 */
package com.dangdang.ReaderHD.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookStoreCouponActivity;
import com.dangdang.ReaderHD.activity.BookStoreDetailActivity;
import com.dangdang.ReaderHD.activity.BookStoreGiftCardActivity;
import com.dangdang.ReaderHD.activity.BookStoreShopCarIndentActivity;
import com.dangdang.ReaderHD.activity.BookStoreShopCartPayActivity;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.dangdang.ReaderHD.utils.SystemLib;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：电子书付款流程
 */
public class BookShopCartGetPayFragment extends BookStoreShopCartPayActivity.BasePayFragment {


    /**
     * 上下文
     */
    protected Activity mContext = null;

    /**
     * DDAplication
     */
    protected DDAplication mDDAplication;

    /**
     * 来源子模块
     */
    protected int mFromSubmodle = 2;

    /**
     * 记录商品总数
     */
    protected int mTotalNum = 0;

    /**
     * Within this class it is only read by GotoIndent, which sends it as the mobileInternetIndex
     * extra.
     */
    protected int mthirdPayIndex = 1;

    /**
     * 记录当前应付的金额
     */
    protected String mtotalMoney = "";

    /**
     * 记录订单总金额
     */
    protected String mAllMoney = "0";

    /**
     * 当当币金额
     */
    protected String mDangdangMoney = "0";

    /**
     * JSON对象实例
     */
    protected JSONObject jsonObject = null;

    /**
     * 购物车id
     */
    protected String mCartId = "";

    /**
     * 用户Token
     */
    protected String mToken;

    /**
     * 是否支付完成
     */
    protected boolean mIsPayAll = false;

    /**
     * 购买的商品ID
     */
    protected ArrayList<String> mProductInfo = null;

    /**
     * Runs parallel to mProductInfo, index for index. It is filled from the order-flow JSON when
     * the payable amount is zero, or rebuilt from mListMap before the coupon or gift card screen
     * opens. The fully-paid submit path sends it as brought_book_name.
     */
    protected ArrayList<String> mProductNameInfo = null;


    /**
     * onCommandResultMain posts these codes and handler switches on them, so each value must stay
     * distinct.
     */
    private final int MSG_WHAT_SAVE_SUCCESS = 0;
    private final int MSG_WHAT_SAVE_FALIED = 1;
    private final int MSG_WHAT_GET_SUCCESS = 2;
    private final int MSG_WHAT_GET_FALIED = 3;
    private final int MSG_WHAT_GET_BALANCE_SUCCESS = 4;
    private final int MSG_WHAT_GET_BALANCE_FALIED = 5;
    private final int MSG_WHAT_GET_DATA_NULL = 6;
    private final int MSG_WHAT_SUBMIT_SUCCESS = 7;
    private final int MSG_WHAT_SUBMIT_FALIED = 8;

    /**
     * function 添加到简单适配器的ArrayList
     */
    protected ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();

    /**
     * function 适配器
     */
    protected SimpleAdapter mSimpleAdapter;

    /**
     * 内容视图
     */
    protected View mContentView;

    //保存电子书支付的DangDang_Method.SaveEbookPayment
    protected final RequestConstant.DangDang_Method SaveEbookPayment = RequestConstant.DangDang_Method.SaveEbookPayment;
    //获取电子书订单流水DangDang_Method.GetEbookOrderFlow
    protected final RequestConstant.DangDang_Method GetEbookOrderFlow = RequestConstant.DangDang_Method.GetEbookOrderFlow;
    //DangDang_Method.GetAccountOfDdMoney
    protected final RequestConstant.DangDang_Method GetAccountOfDdMoney = RequestConstant.DangDang_Method.GetAccountOfDdMoney;
    //电子书订单提交DangDang_Method.SubmitEbookOrder
    protected final RequestConstant.DangDang_Method SubmitEbookOrder = RequestConstant.DangDang_Method.SubmitEbookOrder;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        printLog("[ onCreate() ]");
    }

    /**
     * mContext must be set before initUI, because initUI reads the application from it and the
     * listeners use it to start activities.
     */
    @Override
    public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        printLog(" [ onCreateView() inflater=" + inflater + ", container=" + container + "]");
        mContentView = inflater.inflate(R.layout.hd_book_store_shopcart_get_pay, container, false);
        mContext = getActivity();

        initUI(mContentView);

        return mContentView;
    }

    /**
     * function 初始化控件
     */
    private void initUI(View parent) {

        // The application object holds payment state shared across screens, such as the current
        // price, order id and entrance, and this fragment writes to it.
        mDDAplication = (DDAplication) mContext.getApplication();

        // A null token becomes an empty string, so GotoIndent passes "" rather than null as
        // mobileInternetToken.
        mToken = mAccountManager.getToken();
        if (mToken == null)
            mToken = "";

        // The saved cart id gives way to the database cart id when that id is non-empty and
        // different, and the winner is written back. For example, saved "A" and database "B" give
        // mCartId "B" and store "B". Saved "A" and database "" keep "A".
        SharedPreferences sp = mConfigManager.getPreferences();
        mCartId = sp.getString("init_cartId", "");
        if (!DROSUtility.getDataBaseCartId(mContext).equals(mCartId) && !DROSUtility.getDataBaseCartId(mContext).equals("")) {
            mCartId = DROSUtility.getDataBaseCartId(mContext);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("init_cartId", mCartId);
            editor.commit();
        }

        // This only builds the list and wires the listeners; the rows and totals arrive later,
        // from the order-flow request sent in onResume.
        loadResListModule(parent);
    }

    /**
     * function 订单点击监听事件
     */
    protected AdapterView.OnItemClickListener mItemOnClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Clicks at positions past the data rows are ignored, and only rows carrying a
            // productId open the detail screen.
            if (position < mListMap.size()) {
                if (mListMap.get(position).get("productId") != null) {
                    startProductDetail(position);
                }
            }

        }
    };

    /**
     * function 跳转到电子书详情界面
     */
    private void startProductDetail(int position) {

        // 赋值
        BookStoreDetailActivity.BookInfoObject moduleDetail = new BookStoreDetailActivity.BookInfoObject();

        // The detail screen gets the product id, an empty pid, the cover URL and the EXTERNAL
        // source, wrapped in a BookInfoObject under the "book_object" key.
        HashMap<String, Object> hashMap = new HashMap<String, Object>(3);
        String eBookProductId = (String) mListMap.get(position).get(
                "productId");
        String coverUrl = (String) mListMap.get(position).get("cover");
        hashMap.put("productId", eBookProductId);
        hashMap.put("pid", "");
        hashMap.put("cover", coverUrl);
        hashMap.put("fromModle", DangdangConfig.FromStyle.EXTERNAL);

        moduleDetail.mHashMap = hashMap;

        Intent intent = new Intent(mContext, BookStoreDetailActivity.class);

        Bundle mBundle = new Bundle();

        mBundle.putSerializable("book_object", moduleDetail);
        intent.putExtras(mBundle);

        startActivity(intent);
    }

    /**
     * fun 初始化listView
     */
    protected void initList(View parent) {
        // The adapter keeps this exact list instance, so later updates must clear and refill it
        // rather than reassign it, which is what handleEbookOrderFlow does.
        mListMap = new ArrayList<HashMap<String, Object>>();
        mSimpleAdapter = new SimpleAdapter(mContext, mListMap, R.layout.bs_shopcart_order_item, new String[]{"bookName", "price"}, new int[]{R.id.bs_order_item_book_name, R.id.bs_order_item_book_price});
        ListView listView = (ListView) parent.findViewById(R.id.jw_book_brought_pay_list);
        listView.setAdapter(mSimpleAdapter);
        listView.setOnItemClickListener(mItemOnClick);
        LinearLayout payGiftLayout = (LinearLayout) parent.findViewById(R.id.brought_pay_gift);
        payGiftLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String paymoney;
                // If the account-balance row is visible, a balance was applied, so the amount used
                // is the payable mtotalMoney; otherwise it is the full mAllMoney. For example,
                // total "30.00" with payable "12.50" and the row shown gives 12.50, and that value
                // is stored as the current indent price.
                LinearLayout accountUseLayout = (LinearLayout) mContentView.findViewById(R.id.account_use_layout);
                if (accountUseLayout.getVisibility() == View.VISIBLE) {
                    mDDAplication.setCurrIndentPrice(mtotalMoney);
                    paymoney = mtotalMoney;
                } else {
                    mDDAplication.setCurrIndentPrice(mAllMoney);
                    paymoney = mAllMoney;
                }
                // Only a positive amount starts the gift card path, which first fetches the
                // balance; handler opens the gift card screen once the balance arrives.
                if (Double.valueOf(paymoney) > 0) {
                    getGiftCardBalance();
                }
            }
        });
        // The coupon row uses the same amount rule, but opens the coupon screen directly with no
        // network call.
        LinearLayout payCouponLayout = (LinearLayout) parent.findViewById(R.id.brought_pay_coupon);
        payCouponLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String paymoney;
                LinearLayout accountUseLayout = (LinearLayout) mContentView.findViewById(R.id.account_use_layout);
                if (accountUseLayout.getVisibility() == View.VISIBLE) {
                    mDDAplication.setCurrIndentPrice(mtotalMoney);
                    paymoney = mtotalMoney;
                } else {
                    mDDAplication.setCurrIndentPrice(mAllMoney);
                    paymoney = mAllMoney;
                }
                if (Double.valueOf(paymoney) > 0) {
                    callGiftCoupon();
                }
            }
        });
    }

    /**
     * 加载列表及提交按钮
     */
    public void loadResListModule(View parent) {

        initList(parent);

        ImageView payCommit = (ImageView) parent.findViewById(R.id.btn_action_commit);
        View.OnClickListener mBtnPayCommit = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the exact strings "0", "0.0" and "0.00" count as zero here; a match marks
                // the order as fully paid before the save starts.
                if (mtotalMoney.equals("0") || mtotalMoney.equals("0.0") || mtotalMoney.equals("0.00"))
                    mIsPayAll = true;
                payCommitProgress();
            }
        };
        payCommit.setOnClickListener(mBtnPayCommit);
    }

    /**
     * 付款，保存电子书信息
     */
    public void payCommitProgress() {
        // After the statistics event, the save request goes out with the channel id as order
        // source and "109" as fromUrl. Its success message makes handler send the submit.
        UmengStatistics.onEvent(mContext, "payment");
        handleSaveEbookPayment(mCartId, mConfigManager.getChannelId(), "109");
    }

    /**
     * The reply is handled in the GetAccountOfDdMoney branch of onCommandResultMain.
     */
    private void getBalance() {
        sendCommand(GetAccountOfDdMoney);
    }

    /**
     * function 发送获取电子书订单流水的命令
     */
    protected void handleGetEbookOrderFlow(final String cartId, final String orderSource, final String fromUrl, final String permanentId) {
        // The loading indicator shown here is hidden by handler on GET_SUCCESS, GET_FALIED or
        // GET_DATA_NULL.
        showLoading();
        sendCommand(GetEbookOrderFlow, cartId, orderSource, fromUrl, permanentId);
    }

    /**
     * Function 电子书订单提交
     */
    protected void handleSubmitEbookOrder(final String cartId, final String orderSource, final String fromUrl) {
        // No loading indicator is shown here, because handler shows one just before calling this
        // in SAVE_SUCCESS.
        sendCommand(SubmitEbookOrder, cartId, orderSource, fromUrl);
    }

    /**
     * 保存电子交易
     */
    protected void handleSaveEbookPayment(final String cartId, final String orderSource, final String fromUrl) {
        sendCommand(SaveEbookPayment, cartId, orderSource, fromUrl);
    }

    /*
     * 解析JSONObject的数据并显示
     */
    protected void handleEbookOrderFlow(JSONObject jsonObject) {
        // A null object leaves the screen and all fields unchanged.
        if (jsonObject != null) {

            LinearLayout accountUseLayout = (LinearLayout) mContentView.findViewById(R.id.account_use_layout);
            LinearLayout gift_UseLayout = (LinearLayout) mContentView.findViewById(R.id.gift_type_use_layout);

            // The item count is kept so a successful submit from submodule 2 can subtract it from
            // the purchased prompt count.
            mTotalNum = jsonObject.optInt("cart_count");

            // The strings are compared as text. Equal payable and total, for example both "20.00",
            // mean nothing was deducted: both amounts become the total, the pay-result entrance is
            // cleared and both deduction rows are hidden.
            if (jsonObject.optString("payable").equals(jsonObject.optString("total"))) {
                mDDAplication.setCurrPayResultEntrane("");
                mtotalMoney = jsonObject.optString("total");
                mAllMoney = jsonObject.optString("total");
                if (accountUseLayout.getVisibility() == View.VISIBLE)
                    accountUseLayout.setVisibility(View.GONE);
                if (gift_UseLayout.getVisibility() == View.VISIBLE)
                    gift_UseLayout.setVisibility(View.GONE);
            } else {
                // When payable differs from total, each deduction row is shown only if its amount
                // is above zero. For example, cust_cash_used "12.00" and cust_cash "50.00" display
                // "¥12.00(总余额:¥50.00)".
                mtotalMoney = jsonObject.optString("payable");
                mAllMoney = jsonObject.optString("total");
                if (Float.parseFloat(jsonObject.optString("cust_cash_used")) > 0) {
                    accountUseLayout.setVisibility(View.VISIBLE);

                    TextView accountUseMoney = (TextView) mContentView.findViewById(R.id.account_use_num);
                    String accountMoney = "¥" + jsonObject.optString("cust_cash_used") + "(总余额:¥" + jsonObject.optString("cust_cash") + ")";
                    accountUseMoney.setText(accountMoney);
                }
                // The coupon deduction row is shown with the coupon_amount value, for example
                // "¥5.00".
                if (Float.parseFloat(jsonObject.optString("coupon_amount")) > 0) {
                    gift_UseLayout.setVisibility(View.VISIBLE);

                    TextView giftUseMoney = (TextView) mContentView.findViewById(R.id.gift_type_use_num);
                    String giftMoney = "¥" + jsonObject.optString("coupon_amount");
                    giftUseMoney.setText(giftMoney);
                }
            }

            // The headline amount is always the payable amount, not the order total.
            TextView payAllMoney = (TextView) mContentView.findViewById(R.id.product_all_amount);
            payAllMoney.setText("¥" + mtotalMoney);

            // 更新data，UI
            JSONArray bookList = jsonObject.optJSONArray("cart_items");
            // Rows are rebuilt only when cart_items is present; if it is missing, the previous
            // rows stay on screen.
            if (bookList != null) {
                mListMap.clear();
                JSONObject object;
                for (int i = 0; i < bookList.length(); i++) {
                    object = bookList.optJSONObject(i);
                    if (object != null) {
                        HashMap<String, Object> hashMap = new HashMap<String, Object>(
                                5);
                        hashMap.put("productId", object.optString("product_id", ""));
                        String productId = object.optString("product_id", "");
                        // The price cell shows unit price times quantity, so sale_price "9.99"
                        // with product_count "2" displays "¥9.99*2".
                        hashMap.put("price", "¥" + object.optString("sale_price", "") + "*" + object.optString("product_count", ""));
                        // 增加商品数量
                        hashMap.put("count", object.optString("product_count", ""));
                        String bookName;
                        String tempBookName = object.optString("product_name", "");
                        // The name is cut at the last "(电子书)", and everything from there on is
                        // dropped, so "Foo(电子书)" becomes "Foo".
                        int pos = tempBookName.lastIndexOf("(电子书)");
                        if (pos != -1) {
                            bookName = tempBookName.substring(0, pos);
                        } else {
                            bookName = tempBookName;
                        }
                        hashMap.put("bookName", bookName);
                        // The cover URL is built by DROSUtility.getPicUrl from the product id and
                        // the cover field, which is null when absent.
                        hashMap.put("cover", DROSUtility.getPicUrl(productId, object.optString("cover", null)));
                        mListMap.add(hashMap);
                    }
                }
            }
            // The adapter is set in initList during view creation; the null check only matters if
            // this runs before that.
            if (mSimpleAdapter != null) {
                mSimpleAdapter.notifyDataSetChanged();
            }

            // When the payable amount is zero, handler commits automatically right after this
            // method. The submit-success branch then reads these id and name lists, so they are
            // captured here straight from the JSON.
            if (mtotalMoney.equals("0") || mtotalMoney.equals("0.0") || mtotalMoney.equals("0.00")) {
                mProductInfo = new ArrayList<String>();
                mProductNameInfo = new ArrayList<String>();
                if (bookList != null) {
                    JSONObject object;
                    for (int i = 0; i < bookList.length(); i++) {
                        object = bookList.optJSONObject(i);
                        String productId = object.optString("product_id", "");
                        mProductInfo.add(productId);
                        String tempName = object.optString("product_name", "");
                        int namePos = tempName.lastIndexOf("(电子书)");
                        mProductNameInfo.add(namePos != -1 ? tempName.substring(0, namePos) : tempName);
                    }
                }
            }


        }
    }

    /**
     * The broadcast carries the new purchased-count value under "action_prompt_num" for any
     * receiver registered for this action.
     */
    private void sendBroadcastForPromptNum(int num) {
        Intent promptNumBroad = new Intent("dangdangHD.broadcast.ACTION.NOTIFY_SHOPCART_PROMPT_NUM");
        promptNumBroad.putExtra("action_prompt_num", num);
        mContext.sendBroadcast(promptNumBroad);
    }

    /**
     * Used on the remaining-balance path for submodules 3 and 4. It builds the id and name lists
     * from the submit result's cart_items, using the same name trimming as the list rows. It then
     * finishes the host activity, so Back does not return to checkout.
     */
    public void GotoIndent(JSONObject jsonObject, String ordeId, String priceAll) {
        mDDAplication.setCurrPayEntrance("");
        Intent intent = new Intent(mContext, BookStoreShopCarIndentActivity.class);
        intent.putExtra("to_indent", "self_to_indent");
        intent.putExtra("mobileInternetIndex", mthirdPayIndex);
        intent.putExtra("IsPayAllFinish", mIsPayAll);
        intent.putExtra("mobileInternetPrice", priceAll);
        intent.putExtra("mobileInternetOrdeId", ordeId);
        intent.putExtra("mobileInternetToken", mToken);
        intent.putExtra("from_submodle", mFromSubmodle);

        JSONArray bookList = jsonObject.optJSONArray("cart_items");
        ArrayList<String> productInfo = new ArrayList<String>();
        JSONObject object;
        for (int i = 0; i < bookList.length(); i++) {
            object = bookList.optJSONObject(i);
            productInfo.add(object.optString("product_id", ""));
        }
        intent.putStringArrayListExtra("brought_book_info", productInfo);
        ArrayList<String> productNameInfo = new ArrayList<String>();
        for (int i = 0; i < bookList.length(); i++) {
            String bookName;
            object = bookList.optJSONObject(i);
            String tempProductName = object.optString("product_name", "");
            int pos = tempProductName.lastIndexOf("(电子书)");
            if (pos != -1) {
                bookName = tempProductName.substring(0, pos);
            } else {
                bookName = tempProductName;
            }
            productNameInfo.add(bookName);
        }
        intent.putStringArrayListExtra("brought_book_name", productNameInfo);
        startActivity(intent);
        mContext.finish();
    }

    @Override
    public void onCommandResultMain(Command.CommandResult result) {
        // Each known action maps to a success or failure message code, and all UI work is left to
        // handler. When a result is not Success, the balance and submit requests report
        // GET_DATA_NULL, which shows the no-network tip, rather than their own failure codes.
        RequestConstant.DangDang_Method action = result.getCommand().getAction();
        if (result.getResultType() == Command.CommandResult.ResultType.Success) {
            printLog(" onCommandResult=" + result.getResult());
            Command.ResultExpCode resultCode = result.getResultCode();
            if (action == SaveEbookPayment) {
                if (resultCode.getResultStatus()) {
                    handler.sendEmptyMessage(MSG_WHAT_SAVE_SUCCESS);
                } else {
                    handler.sendEmptyMessage(MSG_WHAT_SAVE_FALIED);
                }
            } else if (action == GetEbookOrderFlow) {
                if (resultCode.getResultStatus()) {
                    // 解析JSON
                    JSONObject jsonObject;
                    String productList;
                    // The "result" field holds the order flow as a JSON string, which is parsed
                    // separately here.
                    productList = ((JSONObject) result.getResult()).optString("result");
                    // org.json's optString returns an empty string rather than null for a missing
                    // key, so the emptiness test is what skips an absent result. An empty result
                    // is reported as a failure.
                    if (!productList.equals("") && productList != null) {
                        try {
                            jsonObject = new JSONObject(productList);
                            postOrderFlow(jsonObject);
                        } catch (JSONException e) {
                            handler.sendEmptyMessage(MSG_WHAT_GET_FALIED);
                            e.printStackTrace();
                        }
                    } else {
                        handler.sendEmptyMessage(MSG_WHAT_GET_FALIED);
                    }
                } else {
                    handler.sendEmptyMessage(MSG_WHAT_GET_FALIED);
                }
            } else if (action == GetAccountOfDdMoney) {
                if (resultCode.getResultStatus()) {
                    Object obj = result.getResult();
                    if (obj != null) {
                        // The result's text is parsed as a Double and stored in the application
                        // object, where the gift card screen opened next can read it.
                        Double account = Double.valueOf(obj.toString());
                        mDDAplication.setGiftCardBalance(account);
                        handler.sendEmptyMessage(MSG_WHAT_GET_BALANCE_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(MSG_WHAT_GET_BALANCE_FALIED);
                    }

                } else {
                    handler.sendEmptyMessage(MSG_WHAT_GET_BALANCE_FALIED);
                }
            } else if (action == SubmitEbookOrder) {
                if (resultCode.getResultStatus()) {
                    Object obj = result.getResult();
                    // The whole submit result is passed to handler, which parses its "result"
                    // string there.
                    JSONObject jsObject_result = (JSONObject) obj;
                    if (jsObject_result != null) {
                        sendMsgToast(jsObject_result);
                    } else {
                        handler.sendEmptyMessage(MSG_WHAT_SUBMIT_FALIED);
                    }

                } else {
                    handler.sendEmptyMessage(MSG_WHAT_SUBMIT_FALIED);
                }
            }
        } else {
            if (action == SaveEbookPayment) {
                handler.sendEmptyMessage(MSG_WHAT_SAVE_FALIED);
            } else if (action == GetEbookOrderFlow) {
                handler.sendEmptyMessage(MSG_WHAT_GET_FALIED);
            } else if (action == GetAccountOfDdMoney) {
                handler.sendEmptyMessage(MSG_WHAT_GET_DATA_NULL);
            } else if (action == SubmitEbookOrder) {
                handler.sendEmptyMessage(MSG_WHAT_GET_DATA_NULL);
            }
        }
    }

    /**
     * The submit result travels as the message's obj, so handler receives the same JSONObject.
     */
    protected void sendMsgToast(JSONObject jsObject) {
        Message msg = handler.obtainMessage(MSG_WHAT_SUBMIT_SUCCESS);
        msg.obj = jsObject;
        handler.sendMessage(msg);
    }


    /**
     * The parsed order flow goes to handler as the message's obj, so the UI is updated only inside
     * handleMessage.
     */
    protected void postOrderFlow(JSONObject jsObject) {
        Message msg = handler.obtainMessage(MSG_WHAT_GET_SUCCESS);
        msg.obj = jsObject;
        handler.sendMessage(msg);
    }

    /**
     * The loading indicator shown here is hidden by handler in the balance success or failure
     * case.
     */
    protected void getGiftCardBalance() {
        showLoading();
        getBalance();
    }

    /**
     * Gift-card-in-source is set to 2 for coupons (the gift card path uses 1). Ids and names are
     * rebuilt from mListMap in row order, and entryge_key is 2 when mFromSubmodle is 4, otherwise
     * 1.
     */
    protected void callGiftCoupon() {
        UmengStatistics.onEvent(mContext, "gift_certificate");
        mDDAplication.setGiftCardInSource(2);
        mDDAplication.setCurrPayEntrance("");
        Intent intent = new Intent(mContext, BookStoreCouponActivity.class);
        mProductInfo = new ArrayList<String>();
        mProductNameInfo = new ArrayList<String>();
        for (int i = 0; i < mListMap.size(); i++) {
            String productId = (String) mListMap.get(i)
                    .get("productId");
            mProductInfo.add(productId);
            String productName = (String) mListMap.get(i)
                    .get("bookName");
            mProductNameInfo.add(productName);
        }
        intent.putExtra("brought_CartId", mCartId);
        if (mFromSubmodle == 4) {
            intent.putExtra("entryge_key", 2);
        } else {
            intent.putExtra("entryge_key", 1);
        }
        intent.putStringArrayListExtra("brought_book_info",
                mProductInfo);
        intent.putStringArrayListExtra("brought_book_name",
                mProductNameInfo);
        intent.putExtra("from_submodle", mFromSubmodle);
        startActivity(intent);
    }

    /**
     * Mirrors callGiftCoupon but sets source 1, opens the gift card screen and sends no
     * entryge_key. handler calls it only after the balance has been stored.
     */
    private void callGiftCard() {
        UmengStatistics.onEvent(mContext, "giftcard_pay");
        mDDAplication.setGiftCardInSource(1);
        mDDAplication.setCurrPayEntrance("");
        Intent intent = new Intent(mContext, BookStoreGiftCardActivity.class);
        mProductInfo = new ArrayList<String>();
        mProductNameInfo = new ArrayList<String>();
        for (int i = 0; i < mListMap.size(); i++) {
            String productId = (String) mListMap.get(i)
                    .get("productId");
            mProductInfo.add(productId);
            String productName = (String) mListMap.get(i)
                    .get("bookName");
            mProductNameInfo.add(productName);
        }
        intent.putExtra("brought_CartId", mCartId);
        intent.putStringArrayListExtra("brought_book_info",
                mProductInfo);
        intent.putStringArrayListExtra("brought_book_name",
                mProductNameInfo);
        intent.putExtra("from_submodle", mFromSubmodle);
        startActivity(intent);
    }

    /**
     * Drives the request chain: save success triggers submit, order-flow success fills the screen,
     * and submit success picks the next screen. The anonymous Handler runs its messages on the
     * looper of the thread that creates the fragment.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_SAVE_SUCCESS:
                    // Submit reuses the same cart id, channel id and "109" that the save used.
                    showLoading();
                    handleSubmitEbookOrder(mCartId, mConfigManager.getChannelId(), "109");
                    break;
                case MSG_WHAT_SAVE_FALIED:
                    SystemLib.showTip(mContext, "保存支付方式失败");
                    break;
                // After the screen is filled, the amounts are taken again from payable and total.
                // A payable of exactly "0", "0.0" or "0.00" commits at once, which runs save, then
                // submit, then the fully-paid indent screen with no user tap.
                case MSG_WHAT_GET_SUCCESS:
                    hideLoading();
                    // 处理电子书信息
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    handleEbookOrderFlow(jsonObject);
                    mtotalMoney = jsonObject.optString("payable");
                    mAllMoney = jsonObject.optString("total");
                    if (mtotalMoney.equals("0") || mtotalMoney.equals("0.0") || mtotalMoney.equals("0.00")) {
                        mIsPayAll = true;
                        payCommitProgress();
                    }
                    break;
                case MSG_WHAT_GET_FALIED:
                    hideLoading();
                    SystemLib.showTip(mContext, "获取结算信息失败");
                    break;
                case MSG_WHAT_GET_BALANCE_SUCCESS:
                    hideLoading();
                    callGiftCard();
                    break;
                case MSG_WHAT_GET_BALANCE_FALIED:
                    hideLoading();
                    SystemLib.showTip(mContext, "获取礼品卡信息失败");
                    break;
                case MSG_WHAT_GET_DATA_NULL:
                    hideLoading();
                    SystemLib.showTip(mContext, getString(R.string.personal_prompt_nonet));
                    break;
                case MSG_WHAT_SUBMIT_SUCCESS:
                    hideLoading();
                    UmengStatistics.onEvent(mContext, "payment");
                    JSONObject jsonObject1 = (JSONObject) msg.obj;
                    // The submit reply's "result" string holds the order object whose order_id and
                    // payable are read below.
                    String result = jsonObject1.optString("result");
                    JSONObject jsObject_result = null;
                    try {
                        jsObject_result = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // For submodule 2, the purchased prompt count drops by the cart's item count,
                    // for example 5 minus 2 gives 3. Then saveRemoveLoginData is called and the
                    // new count of 3 is broadcast.
                    if (mFromSubmodle == 2) {
                        // 更新余数,修改偏好信息
                        int broughtNum = DROSUtility.getBroughtPrompt();
                        broughtNum = broughtNum - mTotalNum;
                        DROSUtility.setBroughtPrompt(broughtNum);
                        mAccountManager.saveRemoveLoginData();
                        // 发送相关广播，同步数据
                        sendBroadcastForPromptNum(broughtNum);
                    }

                    // A fully paid order goes to the indent screen as "giftcard_to_indent", with
                    // the id and name lists captured earlier, and the host activity is finished.
                    if (mIsPayAll) {
                        String orderId = jsObject_result.optString("order_id");
                        mDDAplication.setCurrIndentOrderId(orderId);
                        mDDAplication.setCurrPayEntrance("");
                        Intent intent = new Intent(
                                mContext,
                                BookStoreShopCarIndentActivity.class);
                        intent.putExtra("to_indent", "giftcard_to_indent");
                        intent.putExtra("IsPayAllFinish", mIsPayAll);
                        intent.putExtra("brought_book_info", mProductInfo);
                        intent.putExtra("brought_book_name", mProductNameInfo);
                        intent.putExtra("from_submodle",
                                mFromSubmodle);
                        startActivity(intent);
                        mContext.finish();
                    } else {
                        // A part-paid submodule 2 order swaps in the commit-info fragment, seeded
                        // with the order result. Submodules 3 and 4 store the remaining price and
                        // order id, and open the indent screen only if that price is not a zero
                        // string. Other submodule values do nothing here.
                        if (mFromSubmodle == 2) {
                            BookShopCartPayCommitInfoFragment f = new BookShopCartPayCommitInfoFragment();
                            f.initRegister(0, jsObject_result);
                            replaceFragment(f, R.id.shopcart_pay_container, "BookShopCartPayCommitInfoFragment");
                        } else if (mFromSubmodle == 3 || mFromSubmodle == 4) {
                            String surplusPrice = jsObject_result.optString("payable");
                            String orderId = jsObject_result.optString("order_id");
                            mDDAplication.setCurrIndentPrice(surplusPrice);
                            mDDAplication.setCurrIndentOrderId(orderId);
                            if (!surplusPrice.equals("0") && !surplusPrice.equals("0.0") && !surplusPrice.equals("0.00")) {
                                GotoIndent(jsObject_result, orderId, surplusPrice);
                            }
                        }
                    }
                    break;
                case MSG_WHAT_SUBMIT_FALIED:
                    hideLoading();
                    SystemLib.showTip(mContext, "提交失败");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The order flow is fetched again on every resume, so coming back from the coupon or gift card
     * screens reloads the totals and item rows.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 获取电子书结算信息
        handleGetEbookOrderFlow(mCartId, mConfigManager.getChannelId(), "109", DROSUtility.getPermanentId());
    }

    /**
     * Calls cancelCommanding when the view is torn down.
     */
    @Override
    public void onDestroyImpl() {
        printLog(" onDestroyImpl() ");
        cancelCommanding();
    }


}
