/*
 * Runs the payment screen for a cart or one-key order: the user picks one of two third-party
 * payment methods, and the screen then switches to a completion view. The commit button, or entry
 * in one-key mode with payment unfinished, sends a PaymentInfo or Alipay command.
 * onCommandResultMain routes the reply through `handler`, which stores the payment id in the
 * application object and calls callPay. callPay starts either the secure-pay client, whose result
 * comes back on mHandler, or the MyMainActivity flow. On every onResume, sourceControl reads
 * mSource to decide whether to show the selector or the finished state.
 */
package com.dangdang.ReaderHD.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.alipay.BaseHelper;
import com.dangdang.ReaderHD.alipay.MobileSecurePayHelper;
import com.dangdang.ReaderHD.alipay.MobileSecurePayer;
import com.dangdang.ReaderHD.alipay.PartnerConfig;
import com.dangdang.ReaderHD.alipay.ResultChecker;
import com.dangdang.ReaderHD.alipay.Rsa;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.DRUiUtility;
import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.dangdang.ReaderHD.utils.SystemLib;
import com.brilavia.third.InitInfo;
import com.brilavia.ui.MyMainActivity;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Uses BaseActivity's hooks (onCreateImpl, onDestroyImpl, onCommandResultMain) instead of the
 * plain lifecycle methods; replies to sendCommand arrive at onCommandResultMain.
 */
public class BookStoreShopCarIndentActivity extends BaseActivity {
    private final LogM logger = LogM.getLog(BookStoreShopCarIndentActivity.class);

    /**
     * Static, so it is shared by every instance: the first finished payment outside mode 4 builds
     * the intent, and later completions start the same intent again.
     */
    public static Intent opennewbookaccess = null;

    public final String TAG = "BookStoreShopCarIndentActivity";
    public final int TEXT_COLOR_USER_PROMPT_TITLE = 11773847;

    private ImageView payCommit;
    private LinearLayout mPayTypeLayout;
    private LinearLayout mPayContinue;
    private View mFinishView;
    private String mIndentSn;
    private ProgressDialog mProgress = null;
    private DDAplication mDangdangApplication = null;
    /**
     * Read from the "IsPayAllFinish" extra, default true; it decides the back-key redirect,
     * whether one-key mode pays automatically, and the gift-card partial-payment message.
     */
    private boolean mIsPayAll = false;
    /**
     * 1 selects the Alix path and 2 the Brilavia path, matching PAYMENT_METHOD_ALIX and
     * PAYMENT_METHOD_BRILAVIA; the extra defaults to 1 and the selector taps overwrite it.
     */
    private int mthirdPayIndex = -1;
    /**
     * Value 3 appends "&oneKeyBuy=true" to requests and pays automatically; value 4 hides the
     * continue button, skips the new-book service and sends "continue" to FontListActivity.
     */
    private int mFromModle = 0;
    private String mpriceAll;
    private String mOrdeId;
    private String mPayId; // 支付单标识的索引值
    private String mPayId_zhifubao;
    /**
     * Each entry is passed to addDisableProucts after a completed payment, and its size bounds the
     * loop that joins product names for the order body.
     */
    private ArrayList<String> mProductInfo = null;
    private ArrayList<String> mProductName = null;

    private String mPARTNER_zhifubao;
    private String mPublicKey_zhifubao;
    private String mPrivateKey_zhifubao;
    private String mReturnUrl_zhifubao;
    private String mSELLER_zhifubao;
    private String bookName_alipay = "";
    private String productname_alipay = "";
    private boolean mPayResult = false;
    private String mSource; // 来自 于 “自有支付”、快钱支付、支付宝支付

    private PartnerConfig mZhifubaoConfig;
    /**
     * These two values are also matched as the literals 1 and 2 in the switch statements of
     * oneKeycallPay and the commit listener, so changing them here desynchronises those switches.
     */
    private int PAYMENT_METHOD_BRILAVIA = 2;
    private int PAYMENT_METHOD_ALIX = 1;

    private final RequestConstant.DangDang_Method PaymentInfo = RequestConstant.DangDang_Method.PaymentInfo; // 请求获取支付id
    private final RequestConstant.DangDang_Method Alipay = RequestConstant.DangDang_Method.Alipay; // 获取支付宝支付所有信息

    /**
     * What codes for `handler`: the first two carry the reply JSON in msg.obj; the last two carry
     * nothing and only show a tip.
     */
    private final int MSG_WHAT_GET_PAYMENT_INFO_SUCCESS = 0;
    private final int MSG_WHAT_GET_ALIPY_INFO_SUCCESS = 1;
    private final int MSG_WHAT_GET_PAY_INFO_FALIED = 2;
    private final int MSG_WHAT_GET_PAY_INFO_NULL = 3;

    /**
     * Created on the thread that builds the activity, so messages posted from command callbacks
     * are handled on the UI thread; every message first hides the progress bar and any progress
     * dialog, so a failure also ends the loading state.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            dismissLoadingDialog();
            closeProgress();
            switch (msg.what) {
                case MSG_WHAT_GET_PAYMENT_INFO_SUCCESS:
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    // A missing key yields "" rather than null; the id is stored in the
                    // application so callPay can read it back through getCurrIndentPayId.
                    mPayId = jsonObject.optString("paymentId", "");
                    mDangdangApplication.setCurrIndentPayId(mPayId);
                    GotoIndent();

                    break;
                case MSG_WHAT_GET_ALIPY_INFO_SUCCESS:
                    JSONObject jsonObject1 = (JSONObject) msg.obj;
                    handleAlipyInfo(jsonObject1);
                    break;
                case MSG_WHAT_GET_PAY_INFO_FALIED:
                    SystemLib.showTip(getApplicationContext(), getResources().getString(R.string.buyerror));
                    break;
                case MSG_WHAT_GET_PAY_INFO_NULL:
                    SystemLib.showTip(getApplicationContext(), getString(R.string.personal_prompt_nonet));
                    break;

                default:
                    break;
            }
        };
    };

    /**
     * Reads the launch extras with defaults (IsPayAllFinish true, mobileInternetIndex 1,
     * from_submodle 0) before initView, because initView reads mFromModle and mIsPayAll to decide
     * whether to pay immediately.
     */
    @Override
    protected void onCreateImpl(Bundle savedInstanceState) {
        mDangdangApplication = (DDAplication) getApplication();
        Intent intent = getIntent();
        mSource = intent.getStringExtra("to_indent");
        mIsPayAll = intent.getBooleanExtra("IsPayAllFinish", true);
        mthirdPayIndex = intent.getIntExtra("mobileInternetIndex", 1);
        mFromModle = intent.getIntExtra("from_submodle", 0);
        mpriceAll = intent.getStringExtra("mobileInternetPrice");
        mOrdeId = intent.getStringExtra("mobileInternetOrdeId");
        mProductInfo = intent.getStringArrayListExtra("brought_book_info");
        mProductName = intent.getStringArrayListExtra("brought_book_name");

        // A shared singleton: handleAlipyInfo writes the partner settings into it, and
        // AlixPay_getOrderInfo and AlixPay_sign read them back.
        mZhifubaoConfig = PartnerConfig.getInstance();

        initView();

    }

    /**
     * Looks the bar up on each call, so it only works after initView has called setContentView.
     */
    private void dismissLoadingDialog() {
        View view = findViewById(R.id.indent_pay_progressbar);
        view.setVisibility(View.GONE);
    }

    private void showLoadingDialog() {
        View view = findViewById(R.id.indent_pay_progressbar);
        view.setVisibility(View.VISIBLE);
    }

    private void handleOptionGetPayOrderId(String orderId, String totalPrice) {
        // The flag rides on the price argument, so a price of "12.00" is sent as
        // "12.00&oneKeyBuy=true".
        if (mFromModle == 3) {
            sendCommand(PaymentInfo, orderId, totalPrice + "&oneKeyBuy=true");
        } else {
            sendCommand(PaymentInfo, orderId, totalPrice);
        }

    }

    // 支付宝
    private void handleOptiongetPayOrderId_zhifubao(String orderId, String totalPrice) {
        // Stays empty outside the test environment, so only test builds send "true".
        String isTest = "";
        if (DangdangConfig.mIsTestEnv) {
            isTest = "true";
        }
        if (mFromModle == 3) {
            sendCommand(Alipay, orderId, totalPrice + "&oneKeyBuy=true", isTest);
        } else {
            sendCommand(Alipay, orderId, totalPrice, isTest);
        }
    }

    /**
     * Despite its name it shows no toast; it posts the PaymentInfo reply to `handler` as a success
     * message.
     */
    protected void sendMsgToast(JSONObject jsObject) {
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_WHAT_GET_PAYMENT_INFO_SUCCESS);
            msg.obj = jsObject;
            handler.sendMessage(msg);
        }
    }

    protected void postAlipayInfo(JSONObject Object) {
        if (handler != null) {
            Message msg = handler.obtainMessage(MSG_WHAT_GET_ALIPY_INFO_SUCCESS);
            msg.obj = Object;
            handler.sendMessage(msg);
        }
    }

    /**
     * A transport success whose server status is false becomes MSG_WHAT_GET_PAY_INFO_FALIED (the
     * buyerror tip); replies to any other action are ignored.
     */
    private void handleSuccessResult(Command.CommandResult result, RequestConstant.DangDang_Method action) {
        Command.ResultExpCode resultCode = result.getResultCode();
        if (resultCode.getResultStatus()) {
            JSONObject getJsonObject = (JSONObject) result.getResult(); // 获取请求结果

            if (action == PaymentInfo) {
                sendMsgToast(getJsonObject);
            } else if (action == Alipay) {
                postAlipayInfo(getJsonObject);
            }

        } else {
            if (action == PaymentInfo || action == Alipay) {
                handler.sendEmptyMessage(MSG_WHAT_GET_PAY_INFO_FALIED);
            }

        }
    }

    /**
     * Transport failures for the two payment actions show the no-network tip; other actions are
     * ignored.
     */
    private void handleFailedResult(Command.CommandResult result, RequestConstant.DangDang_Method action) {
        if (action == PaymentInfo || action == Alipay) {
            handler.sendEmptyMessage(MSG_WHAT_GET_PAY_INFO_NULL);
        }
    }

    @Override
    public void onCommandResultMain(Command.CommandResult result) {
        LogM.v(" onCommandResultMain=", result.getCommand().getAction().getMethod());
        RequestConstant.DangDang_Method action = result.getCommand().getAction();

        // Only ResultType.Success is routed to handleSuccessResult; every other result type counts
        // as a failure.
        if (result.getResultType() == Command.CommandResult.ResultType.Success) {
            printLog(" onCommandResult=" + result.getResult());
            handleSuccessResult(result, action);
        } else {
            handleFailedResult(result, action);
        }

    }

    /**
     * Both reply paths end here, so the Alix and Brilavia flows share one launch point in callPay.
     */
    private void GotoIndent() {
        dismissLoadingDialog();
        callPay();
    }

    private void handleAlipyInfo(JSONObject response) {
        // Missing keys become "", and every value is pushed into mZhifubaoConfig before
        // GotoIndent, because the order string is built from the config and not from these fields.
        mPayId_zhifubao = response.optString("paymentId", "");
        mDangdangApplication.setCurrIndentPayId(mPayId_zhifubao);
        mPARTNER_zhifubao = response.optString("partnerId", "");
        mPublicKey_zhifubao = response.optString("publicKey", "");
        mPrivateKey_zhifubao = response.optString("privateKey", "");
        mReturnUrl_zhifubao = response.optString("returnUrl", "");
        mSELLER_zhifubao = response.optString("accountId", "");
        if (mReturnUrl_zhifubao != null) {
            logger.w(true, "mReturnUrl_zhifubao:" + mReturnUrl_zhifubao);
        }

        mZhifubaoConfig.setALIPAY_DANGDANG_NOTIFY_URL(mReturnUrl_zhifubao);
        mZhifubaoConfig.setPARTNER(mPARTNER_zhifubao);
        mZhifubaoConfig.setRSA_ALIPAY_PUBLIC(mPublicKey_zhifubao);
        mZhifubaoConfig.setRSA_PRIVATE(mPrivateKey_zhifubao);
        mZhifubaoConfig.setSELLER(mSELLER_zhifubao);

        // The subject comes from a string resource and the body from the product names; for names
        // ["A","B","C"] the loop builds "A,B,C", with the comma omitted after the last item.
        productname_alipay = getString(R.string.zhifubao_productname);

        if (mProductInfo != null && mProductName != null) {
            bookName_alipay = "";
            for (int i = 0; i < mProductInfo.size(); i++) {

                String bookName = mProductName.get(i);
                if (i == mProductInfo.size() - 1) {
                    bookName_alipay += bookName;
                } else {
                    bookName_alipay += bookName + ",";
                }

            }
        } else {
            // Used when either list extra was absent.
            bookName_alipay = "暂不确定";
        }

        GotoIndent();
    }

    /**
     * Called on every onResume and chosen by mSource. A null value means a return from the
     * Brilavia flow (or no extra), and the stored result decides the view. "self_to_indent" shows
     * only the commit button. "giftcard_to_indent" turns the commit button into a back button and
     * shows completion. "zhifubao_to_indent" shows completion with the payment id as the number.
     * Any other value changes nothing.
     */
    private void sourceControl() {
        if (mSource == null) { // 快钱平台跳转过来
            mIndentSn = mDangdangApplication.getCurrIndentOrderId();
            setBrilaviaResult();

        }// 自有平台收银台激活 跳回 订单回调界面
        else if (mSource.equalsIgnoreCase("self_to_indent")) {
            mIndentSn = mDangdangApplication.getCurrIndentOrderId();

            mFinishView.setVisibility(View.GONE);
            mPayContinue.setVisibility(View.GONE);
            payCommit.setVisibility(View.VISIBLE);

        } else if (mSource.equalsIgnoreCase("giftcard_to_indent")) {
            mIndentSn = mDangdangApplication.getCurrIndentOrderId();
            // In the gift-card case the commit button stops paying and leaves the screen instead.
            payCommit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBack();
                }
            });
            setFinishedAndAccess();
        }// 支付宝平台跳转 获完成跳转
        else if (mSource.equalsIgnoreCase("zhifubao_to_indent")) {
            // This branch shows the payment id from handleAlipyInfo, not the order id.
            mIndentSn = mDangdangApplication.getCurrIndentPayId();

            setFinishedAndAccess();
        }
    }

    /**
     * Refreshes mIndentSn and mPayResult on back, but only when returning from the Brilavia flow
     * (mSource null).
     */
    public void goback() {
        if (mSource == null) {
            mIndentSn = mDangdangApplication.getCurrIndentOrderId();
            mPayResult = MyMainActivity.getResultState();

        }
    }

    /**
     * When the back key is pressed, a fully paid order outside mode 4 opens BookStoreActivity,
     * finishes, and reports the key as handled (true); every other key or case uses the default
     * behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean z = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goback();
            if ((mIsPayAll) && (mFromModle != 4)) {
                Intent intent = new Intent(this, BookStoreActivity.class);
                startActivity(intent);
                finish();
            } else {
                z = super.onKeyDown(keyCode, event);
            }
        } else {
            z = super.onKeyDown(keyCode, event);
        }

        return z;

    }

    /**
     * A true result from MyMainActivity shows completion; a false one restores the selector and
     * the commit button so the user can retry.
     */
    private void setBrilaviaResult() {
        mPayResult = MyMainActivity.getResultState();

        if (mPayResult) {
            setFinishedAndAccess();
        } else {
            mFinishView.setVisibility(View.GONE);
            mPayContinue.setVisibility(View.GONE);
            mPayTypeLayout.setVisibility(View.VISIBLE);
            payCommit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A gift-card partial payment returns early after its message, so products are not disabled,
     * the finish view stays hidden and the new-book service is not started. Every other path marks
     * each product disabled, shows the finish view, hides the commit button, and outside mode 4
     * shows the continue button and starts the service.
     */
    private void setFinishedAndAccess() {
        UmengStatistics.onEvent(this, "pay_success");
        mPayTypeLayout.setVisibility(View.GONE);
        TextView userprompt = (TextView) findViewById(R.id.user_prompt_title);
        TextView title = (TextView) findViewById(R.id.indent_title);
        title.setText(R.string.pay_finish_tip);
        if (mSource != null) {
            if (mSource.equalsIgnoreCase("giftcard_to_indent")) {
                if (!mIsPayAll) {
                    userprompt.setText("您的订单仅完成商品金额的部分支付,请返回进行提交订单后继续完成支付！");
                    findViewById(R.id.user_indent_prompt).setVisibility(View.GONE);
                    return;
                } else {
                    userprompt.setText("您的订单" + mIndentSn + "已支付完成！");
                }
            } else {// 支付宝或者快钱支付的，两个都是进入该else
                userprompt.setText("您的订单" + mIndentSn + "已支付完成！");
            }

        } else {
            userprompt.setText("您的订单" + mIndentSn + "已支付完成！");
        }
        if (mProductInfo != null) {
            for (int i = 0; i < mProductInfo.size(); i++) {
                mDangdangApplication.addDisableProucts(mProductInfo.get(i));
            }
        }
        mFinishView.setVisibility(View.VISIBLE);
        if (mFromModle != 4) {
            mPayContinue.setVisibility(View.VISIBLE);
        } else {
            mPayContinue.setVisibility(View.GONE);
        }

        payCommit.setVisibility(View.GONE);

        // This intent, like the continue button, is skipped in mode 4.
        if (mFromModle != 4) {// 新书签收自动开通
            if (opennewbookaccess == null) {
                // setPackage limits the implicit service action to this app's own package, which
                // startService needs on newer Android releases.
                opennewbookaccess = new Intent("dangdangHD.service.ACTION_NEWBOOK_OPEN_ACESS").setPackage(getPackageName());
                startService(opennewbookaccess);
            } else {
                logger.w(true, "BookStoreShopCarIndentActivity setFinishedAndAccess opennewbookaccess:"
                        + opennewbookaccess);
                startService(opennewbookaccess);
            }
        }

    }

    /**
     * The detail layout is added to product_indent_content before initInfo, so its lookups run
     * with both layouts attached; one-key mode with an unpaid order starts payment at once,
     * without waiting for a tap.
     */
    private void initView() {
        setContentView(R.layout.hd_bookstore_indent_info);

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup mContentLayout = (ViewGroup) findViewById(R.id.product_indent_content);
        View detailView = li.inflate(R.layout.hd_bookstore_shopcart_indent_info_detail, null);
        mContentLayout.addView(detailView);// 加入详情
        initInfo();

        if ((mFromModle == 3) && !mIsPayAll) {

            oneKeycallPay();
        }

    }

    /**
     * Has the same steps as the commit button's listener; index values other than 1 and 2 do
     * nothing, and the loading bar is not shown for them.
     */
    public void oneKeycallPay() {
        switch (mthirdPayIndex) {

            case 1:
                mDangdangApplication.setPrevChosePayMethod(mthirdPayIndex);
                // Re-reads the singleton before the request so that handleAlipyInfo writes into
                // the current instance.
                mZhifubaoConfig = PartnerConfig.getInstance();
                showLoadingDialog();
                handleOptiongetPayOrderId_zhifubao(mOrdeId, mpriceAll);
                break;
            case 2:
                mDangdangApplication.setPrevChosePayMethod(mthirdPayIndex);
                showLoadingDialog();
                handleOptionGetPayOrderId(mOrdeId, mpriceAll);
                break;

        }
    }

    /**
     * mPaymentId is read from the application here, after a reply has stored it, and is later used
     * as out_trade_no or as the last InitInfo argument; index values other than 1 and 2 start
     * nothing.
     */
    public void callPay() {
        int nIndex = mthirdPayIndex;
        mPaymentId = mDangdangApplication.getCurrIndentPayId();
        if (nIndex == PAYMENT_METHOD_BRILAVIA) {
            UmengStatistics.onEvent(this, "kuaiqian_pay");
            callBrilaVia();
        } else if (nIndex == PAYMENT_METHOD_ALIX) {
            UmengStatistics.onEvent(this, "zhifubao_pay");
            callAlixPay();
        }
    }

    /**
     * Holds the payment id copied in callPay; the order-info builder and callBrilaVia read it.
     */
    private String mPaymentId;

    /**
     * Nothing happens when detectMobile_sp reports no client; when pay accepts the request, any
     * old dialog is closed and a new progress dialog stays up until mHandler handles what 1.
     */
    public void callAlixPay() {
        MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
        boolean isMobile_spExist = mspHelper.detectMobile_sp();
        if (isMobile_spExist) {
            String info = AlixPay_createOrderInfo();
            MobileSecurePayer msp = new MobileSecurePayer();
            boolean bRet = msp.pay(info, mHandler, 1, this);
            if (bRet) {
                closeProgress();
                mProgress = BaseHelper.showProgress(this, null, "正在支付", false, true);
            }

        }
    }

    /**
     * Exceptions from dismiss are only printed, and the field is nulled, so repeated calls from
     * both handlers are harmless.
     */
    private void closeProgress() {
        try {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the secure-pay result string posted with what 1; any exception in parsing or display
     * is printed and dropped so the handler never throws.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                String strRet = (String) msg.obj;
                switch (msg.what) {
                    case 1: {
                        logger.w(true, "AlixPay strRet:" + strRet);
                        BaseHelper.log(TAG, strRet);
                        try {
                            String memo = "memo=";
                            // The memo is the text between "memo=" and ";result="; for
                            // "resultStatus={s};memo={m};result={r}" the start is the position
                            // after "memo=" and memo becomes "{m}".
                            int imemoStart = strRet.indexOf("memo=");
                            imemoStart += memo.length();
                            int imemoEnd = strRet.indexOf(";result=");
                            memo = strRet.substring(imemoStart, imemoEnd);
                            ResultChecker resultChecker = new ResultChecker(strRet);
                            int retVal = resultChecker.checkSign();

                            // checkSign returns 1 when the signature check fails (per the existing
                            // comment) and 0 for the branch that shows the memo text; any other
                            // value goes to the isPayOk check.
                            if (retVal == 1) { // 签名校验失败
                                closeProgress();
                                BaseHelper.showDialog(BookStoreShopCarIndentActivity.this,
                                        "提示",
                                        getResources().getString(R.string.check_sign_failed),
                                        android.R.drawable.ic_dialog_alert);
                            } else if (retVal == 0) {
                                closeProgress();
                                int iStart = memo.indexOf("{");
                                int iEnd = memo.indexOf("}");
                                // Takes the text between the first "{" and the first "}", so "{m}"
                                // becomes "m"; text containing "java" is replaced by the fixed
                                // cancel message.
                                String memoSplit = memo.substring(iStart + 1, iEnd);
                                if (memoSplit.contains("java")) {
                                    memoSplit = "操作已经取消。";
                                }
                                BaseHelper.showDialog(BookStoreShopCarIndentActivity.this, "提示", memoSplit,
                                        R.drawable.infoicon);

                                // The result is discarded, so the 0 branch never marks the order
                                // finished.
                                resultChecker.isPayOk();

                            } else {
                                closeProgress();
                                if (resultChecker.isPayOk()) {
                                    // Setting mSource first makes setFinishedAndAccess use the
                                    // giftcard-free message path and makes the next onResume take
                                    // the zhifubao branch with the payment id.
                                    mSource = "zhifubao_to_indent";
                                    setFinishedAndAccess();
                                }
                            }
                        } catch (Exception e) {
                            // A missing "memo=" or ";result=" or a bad brace layout lands here,
                            // and the raw result string is shown in the dialog.
                            e.printStackTrace();
                            if (strRet.contains("java")) {
                                strRet = "操作已经取消。";
                            }
                            BaseHelper.showDialog(BookStoreShopCarIndentActivity.this, "提示", strRet,
                                    R.drawable.infoicon);
                        }

                        break;
                    }
                    default:
                        break;
                }
                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Signs only the order fields, then URL-encodes the signature with the platform default
     * charset and appends it and sign_type, giving
     * partner="…"&…&notify_url="…"&sign="<encoded>"&sign_type="RSA"; the field order must not
     * change after signing.
     */
    private String AlixPay_createOrderInfo() {
        String orderInfo = AlixPay_getOrderInfo();
        String signType = AlixPay_getSignType();
        String strsign = AlixPay_sign(signType, orderInfo);

        strsign = URLEncoder.encode(strsign);

        String info = orderInfo + "&sign=\"" + strsign + "\"&" + AlixPay_getSignType();
        logger.w(true, "AlixPay_createOrderInfo:" + info);
        return info;
    }

    /**
     * Each field is written as key="value" and joined with "&"; the amount comes from the
     * application's current indent price, not from mpriceAll.
     */
    private String AlixPay_getOrderInfo() {
        String price = mDangdangApplication.getCurrIndentPrice();
        String strOrderInfo = "partner=" + "\"" + mZhifubaoConfig.getPartner() + "\"";
        strOrderInfo += "&";
        strOrderInfo += "seller=\"" + mZhifubaoConfig.getSeller() + "\"";
        strOrderInfo += "&";
        strOrderInfo += "out_trade_no=\"" + mPaymentId + "\"";
        strOrderInfo += "&";
        strOrderInfo += "subject=\"" + productname_alipay + "\"";
        strOrderInfo += "&";
        strOrderInfo += "body=\"" + bookName_alipay + "\"";
        strOrderInfo += "&";
        strOrderInfo += "total_fee=\"" + price + "\"";
        strOrderInfo += "&";
        strOrderInfo += "notify_url=\"" + mZhifubaoConfig.getALIPAY_DANGDANG_NOTIFY_URL() + "\"";

        return strOrderInfo;
    }

    /**
     * Signs with the private key last written into mZhifubaoConfig by handleAlipyInfo.
     */
    private String AlixPay_sign(String signType, String content) {
        return Rsa.sign(content, mZhifubaoConfig.getRSA_PRIVATE());
    }

    private String AlixPay_getSignType() {
        String getSignType = "sign_type=" + "\"" + "RSA" + "\"";
        return getSignType;
    }

    /**
     * Clears mSource so that the next onResume takes the null branch and reads
     * MyMainActivity.getResultState. The date is eight digits, year, month, day. The test flag
     * picks the sandbox endpoint and its port; otherwise the production endpoint on 443 is used.
     * AlixLayout must already be set by setCurrThirdPay.
     */
    private void callBrilaVia() {
        mSource = null;
        String price = mDangdangApplication.getCurrIndentPrice();
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd");
        String sdate = sDateFormat.format(new Date());
        LogM.d(TAG, "sdate:" + sdate);
        InitInfo info = new InitInfo(getString(R.string.companyname), "", "", "", price, sdate, mPaymentId);
        if (DangdangConfig.mIsTestEnv) {
            new MyMainActivity(this, BookStoreShopCarIndentActivity.class, AlixLayout, info,
                    DangdangConfig.getQmonetDangdangMebcode(),
                    "https://sandbox2.99bill.com:9451/payment", 9451,
                    MyMainActivity.TEST);
        } else {
            LogM.w(TAG, "new MyMainActivity");
            new MyMainActivity(this, BookStoreShopCarIndentActivity.class, AlixLayout, info,
                    DangdangConfig.getQmonetDangdangMebcode(),
                    "https://mobile.99bill.com/payment", 443,
                    MyMainActivity.PRODUCT);
        }
    }

    /**
     * Treats cancelling a dialog as a back key press, so the onKeyDown redirect runs, with a null
     * KeyEvent.
     */
    static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
        Activity mcontext;

        AlixOnCancelListener(Activity context) {
            mcontext = context;
        }

        public void onCancel(DialogInterface dialog) {
            mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    }

    public void onBackAction(View view) {

    }

    /**
     * Both buttons call finish directly, bypassing the BookStoreActivity redirect in onKeyDown.
     */
    final View.OnClickListener mGeOcl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.indent_back_btn:
                case R.id.indent_close_btn:
                    finish();
                    break;
            }
        }
    };

    /**
     * Title differs for mode 3 (one-key buy); the back and close buttons share one listener.
     */
    private void setBackAction() {
        View backBtn = findViewById(R.id.indent_back_btn);
        View closeButton = findViewById(R.id.indent_close_btn);
        backBtn.setOnClickListener(mGeOcl);
        closeButton.setOnClickListener(mGeOcl);

        TextView title = (TextView) findViewById(R.id.indent_title);
        if (mFromModle == 3) {
            title.setText(R.string.tab_product_one_key_buy);
        } else {
            title.setText(R.string.choose_pay_method);
        }
    }

    /**
     * Pre-fills the prompt with mOrdeId; setFinishedAndAccess later overwrites it with mIndentSn.
     */
    private void setIndentFinishPrompt() {
        TextView userprompt = (TextView) findViewById(R.id.user_prompt_title);
        userprompt.setText("您的订单" + mOrdeId + "已支付完成！");
        TextView contentView = (TextView) findViewById(R.id.user_indent_prompt);
        contentView.setVisibility(View.VISIBLE);
        int resId;
        if (mFromModle != 4) {
            resId = R.string.indent_finish_prompt;
        } else {
            resId = R.string.font_indent_finish_prompt;
        }
        contentView.setText(Html.fromHtml(getString(resId)));// 设置提示语
        // getTextSize returns pixels and setTextSize takes sp, so dividing by density keeps the
        // size: 16sp at density 2 reads as 32px, becomes 16, and is set back as 16sp.
        contentView.setTextSize(contentView.getTextSize() / DRUiUtility.getDensity());

    }

    /**
     * Highlights the current method; tapping a row only swaps the highlight and sets
     * mthirdPayIndex, and no request is sent until the commit button is pressed.
     */
    private void setCurrThirdPay() {

        final ImageView AlixButton = (ImageView) findViewById(R.id.pay_switchbutton_1);

        final ImageView BrilaviaButton = (ImageView) findViewById(R.id.pay_switchbutton_2);

        AlixLayout = (LinearLayout) findViewById(R.id.pay_type_switch1);

        LinearLayout BrilaviaLayout = (LinearLayout) findViewById(R.id.pay_type_switch2);
        if (mthirdPayIndex == PAYMENT_METHOD_ALIX) {
            AlixButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.choice_btn_hl));
            BrilaviaButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.choice_btn));
        } else if (mthirdPayIndex == PAYMENT_METHOD_BRILAVIA) {
            AlixButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.choice_btn));
            BrilaviaButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.choice_btn_hl));
        }

        AlixLayout.setOnClickListener(new View.OnClickListener() {// 点击支付方式

                    @Override
                    public void onClick(View v) {

                        AlixButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.choice_btn_hl));
                        BrilaviaButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.choice_btn));

                        mthirdPayIndex = PAYMENT_METHOD_ALIX;

                    }
                });

        BrilaviaLayout.setOnClickListener(new View.OnClickListener() {// 点击支付方式

                    @Override
                    public void onClick(View v) {

                        AlixButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.choice_btn));
                        BrilaviaButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.choice_btn_hl));

                        mthirdPayIndex = PAYMENT_METHOD_BRILAVIA;

                    }
                });

        // One-key mode hides the other option and the divider, so the user cannot switch methods.
        if (mFromModle == 3) {// 一键购买时只显示已选的支付方式
            if (mthirdPayIndex == PAYMENT_METHOD_ALIX) {
                BrilaviaLayout.setVisibility(View.GONE);
                findViewById(R.id.pay_type_switch_line).setVisibility(View.GONE);
            } else if (mthirdPayIndex == PAYMENT_METHOD_BRILAVIA) {
                AlixLayout.setVisibility(View.GONE);
                findViewById(R.id.pay_type_switch_line).setVisibility(View.GONE);

            }
        }

        // The continue button is wired here because both rows live in the same layout;
        // setFinishedAndAccess later controls its visibility.
        mPayContinue = (LinearLayout) findViewById(R.id.brought_continue);
        mPayContinue.setOnClickListener(mBtnPayContinue);

    }

    /**
     * Outside mode 4 it broadcasts the continue action; mode 4 opens FontListActivity; both finish
     * this screen.
     */
    View.OnClickListener mBtnPayContinue = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (mFromModle != 4) {
                Intent intent = new Intent("dangdangHD.action.payCommit.continue");
                sendBroadcast(intent);
            } else {
                Intent intent = new Intent(BookStoreShopCarIndentActivity.this, FontListActivity.class);
                startActivity(intent);
            }
            finish();

        }
    };

    /**
     * Set in setCurrThirdPay and passed to MyMainActivity in callBrilaVia.
     */
    private LinearLayout AlixLayout;

    /**
     * setCurrThirdPay must run before payCommit is used, because it assigns mPayContinue and
     * AlixLayout, which sourceControl and callBrilaVia use.
     */
    private void initInfo() {
        setBackAction();

        mFinishView = findViewById(R.id.indent_finish_prompt);
        mPayTypeLayout = (LinearLayout) findViewById(R.id.pay_type_layout);
        setIndentFinishPrompt();
        setCurrThirdPay();

        payCommit = (ImageView) findViewById(R.id.button_sure);
        if (mFromModle == 3) {
            payCommit.setImageDrawable(getResources().getDrawable(R.drawable.sure_btn_again));
        }

        // Uses the same per-index steps as oneKeycallPay; the loading bar stays until `handler`
        // receives a reply.
        View.OnClickListener mBtnPayCommit = new View.OnClickListener() {// 点击支付方式

                    @Override
                    public void onClick(View v) {
                        switch (mthirdPayIndex) {

                            case 1:
                                mDangdangApplication.setPrevChosePayMethod(mthirdPayIndex);
                                mZhifubaoConfig = PartnerConfig.getInstance();
                                showLoadingDialog();
                                handleOptiongetPayOrderId_zhifubao(mOrdeId, mpriceAll);
                                break;
                            case 2:
                                mDangdangApplication.setPrevChosePayMethod(mthirdPayIndex);
                                showLoadingDialog();
                                handleOptionGetPayOrderId(mOrdeId, mpriceAll);
                                break;
                        }
                    }
                };
        payCommit.setOnClickListener(mBtnPayCommit);

    }

    /**
     * Runs after every creation and every return from a payment screen, so sourceControl depends
     * on initView having found all views.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UmengStatistics.onResume(this);
        LogM.d("BookStoreShopCarIndentActivity", "onResume:" + this + ", " + getIntent());
        mDangdangApplication = (DDAplication) getApplication();

        sourceControl();

    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengStatistics.onPause(this);
    }

    @Override
    protected void onDestroyImpl() {
        finish();
    }

    /**
     * Runs the default back behaviour directly, so the BookStoreActivity redirect in onKeyDown is
     * skipped.
     */
    public void onBack() {
        super.onBackPressed();
    }

}
