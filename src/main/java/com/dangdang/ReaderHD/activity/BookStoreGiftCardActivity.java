/*
 * Shows the gift card balance and lets the user either activate another card or pay the current
 * order from that balance, depending on a source flag held by the application object. onCreateImpl
 * reads the balance, the flag and, in payment mode, the order's card id and price; initView then
 * builds the views and decides which panels show, and onResume rereads the flag to toggle the
 * order-amount row. Button clicks send activation or payment commands, and onCommandResultMain
 * turns each reply into a message for the handler, which changes the views. A successful
 * activation sends a balance request, and that reply redraws the balance and the panels.
 */
package com.dangdang.ReaderHD.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.SystemLib;

import java.math.BigDecimal;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 礼品卡 功能为 查看礼品卡余额，使用礼品卡支付订单费用。
 * 分两种情况，
 *  1.有订单时，余额够则可以支付，余额不够时可以继续激活礼品卡。
 *  2.无订单时，可以激活礼品卡。
 */

public class BookStoreGiftCardActivity extends BaseActivity {
    public static final String TAG = "GiftCardActivity";

    private EditText et_account, et_password;
    private TextView tv_giftcard_balance,
            tv_giftcard_account,tv_giftcard_password,tv_giftcard_used;
    private FrameLayout fl_giftcard_currused;
    private LinearLayout ll_activate, ll_pay;
    private Button mActivate, mCommintPay;
    private int textSize;
    private Toast toast;
    private String mCardId;
    private String mIndentPrice;        //当前订单额
    /**
     * Starts as the application-held balance, or 0.0 when that is null. Each balance reply
     * replaces it in updateFaceValue, and it is compared against the order price before paying.
     */
    private Double mGiftCardBalance;    //充值卡额
    /**
     * Stays -1 until onCreateImpl reads it from the application object, and is read again in every
     * onResume.
     */
    private int mSourceSign = -1;       //选择标志， 0为礼品卡激活，1为订单礼品卡支付
    /**
     * Taken from the "from_submodle" intent extra, default 0. With value 3, payment checks the
     * balance locally first and adds oneKeyBuy=true to the request.
     */
    private int mFromSubmodle = 0;
    private DDAplication mDangdangApplication = null;
    private ConfigManager mconfig = null;

    /**
     * Local names for the three command actions; onCommandResultMain matches a reply's action
     * against them with ==.
     */
    private final RequestConstant.DangDang_Method PayByDdMoney = RequestConstant.DangDang_Method.PayByDdMoney;
    private final RequestConstant.DangDang_Method GetAccountOfDdMoney = RequestConstant.DangDang_Method.GetAccountOfDdMoney;
    private final RequestConstant.DangDang_Method ActivateDdMoney = RequestConstant.DangDang_Method.ActivateDdMoney;

    /**
     * Message codes for the handler below; each post or send picks one and handleMessage switches
     * on it.
     */
    private final int MSG_WHAT_GET_BALANCE_SUCCESS = 0;
    private final int MSG_WHAT_GET_PAY_SUCCESS = 1;
    private final int MSG_WHAT_ACTIVATE_SUCCESS = 2;
    private final int MSG_WHAT_GET_DATA_FALIED = 3;
    private final int MSG_WHA_HANDLE_FALIED = 4;
    private final int MSG_WHAT_GET_DATA_NULL = 5;

    /**
     * Shared by the back and close buttons, and both just finish the page.
     */
    final View.OnClickListener backCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.personal_back_btn:
                case R.id.personal_close_btn:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreateImpl(Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the page opens, although the activation panel has
        // input fields.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mDangdangApplication=(DDAplication)getApplication();
        mconfig = new ConfigManager(this);
        mGiftCardBalance = mDangdangApplication.getGiftCardBalance(); //获取礼品卡余额
        // A null balance becomes 0.0 so the later < and <= checks never unbox null.
        if (mGiftCardBalance == null) {
            mGiftCardBalance = 0.0;
        }
        mSourceSign = mDangdangApplication.getGiftCardInSource();//判断是哪里进入礼品卡页面,如果是 0 表示为激活礼品卡进入 如果是 1表示为礼品卡支付进入
        // Only payment mode reads the card id and order price; in activation mode mIndentPrice
        // stays null and the order-amount row that shows it is hidden by sourceControl.
        if (mSourceSign == 1) {
            mCardId = mDangdangApplication.getCurrIndentCardId();
            mIndentPrice = mDangdangApplication.getCurrIndentPrice();

        }
        mFromSubmodle = getIntent().getIntExtra("from_submodle", 0);
        // Must run after the fields above are set, since initView reads the flag, the balance and
        // the price.
        initView();
    }

    /**
     * 
     * 功能：是否显示 激活栏
     */
    private void IsVisibleActivate() {
        // Only called in payment mode, where the price string was read. Example: balance 20.0 and
        // price 35.5 shows the activation panel so another card can be added; a balance of 35.5 or
        // 50.0 hides it.
        Double mCurrPrice = Double.valueOf(mIndentPrice);
        if(mGiftCardBalance < mCurrPrice){
            ll_activate.setVisibility(View.VISIBLE);
        }else{
            ll_activate.setVisibility(View.GONE);
        }
    }

    private void initView() {
        setContentView(R.layout.hd_giftcard_info);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup mContentLayout = (ViewGroup) findViewById(R.id.product_giftcard_content);
        // The detail view is added before initInfo runs so that findViewById can reach the views
        // inside it.
        View detailView = li.inflate(R.layout.hd_giftcard_info_detail, null);
        mContentLayout.addView(detailView);
        initInfo();
        // Payment mode shows the activation panel only when the balance falls short; activation
        // mode always shows it.
        if(mSourceSign == 1){
            IsVisibleActivate();
        }else{
            ll_activate.setVisibility(View.VISIBLE);
        }
    }

    private void initInfo() {
        setBackAction();
        tv_giftcard_balance = (TextView) findViewById(R.id.giftcard_balance);
        // Pixel text size, kept in a field so updateFaceValue can build the same markup later.
        textSize = (int) tv_giftcard_balance.getTextSize();  
        String html = "<font size=\"" + textSize + "px" + "\" color=\"#000000\">"
                + getString(R.string.giftcard_balance) + "</font> ";
        // The label and the amount are two font spans, with the balance in black here; for
        // example, a balance of 12.5 reads as ¥12.5元.
        html += "<font size=\"" + textSize + "px" + "\" color=\"#000000\">" + "\u00a5" + mGiftCardBalance +"元" + "</font> ";
        tv_giftcard_balance.setText(Html.fromHtml(html));
        
        fl_giftcard_currused = (FrameLayout) findViewById(R.id.giftcard_currused);
        tv_giftcard_used = (TextView) findViewById(R.id.giftcard_used);
        // In activation mode this text holds null, but the row is hidden by sourceControl.
        String used = mIndentPrice;
        String html1 = "<font size=\"" + textSize + "px" + "\" color=\"#000000\">"
                + getString(R.string.giftcard_used) + "</font> ";
        html1 += "<font size=\"" + textSize + "px" + "\" color=\"#dc2029\">" + "\u00a5" + used + "元" + "</font> ";
        tv_giftcard_used.setText(Html.fromHtml(html1));

        // 激活栏
        ll_activate = (LinearLayout) findViewById(R.id.giftcard_account_info);
        tv_giftcard_account = (TextView)findViewById(R.id.giftcard_account);
        tv_giftcard_account.setText(R.string.giftcard_account);
        et_account = (EditText) findViewById(R.id.giftcard_account_text);
        tv_giftcard_password = (TextView)findViewById(R.id.giftcard_password);
        tv_giftcard_password.setText(R.string.giftcard_password);
        et_password = (EditText) findViewById(R.id.giftcard_password_text);
        // 支付栏
        ll_pay = (LinearLayout) findViewById(R.id.giftcard_pay_info);

        mActivate = (Button) findViewById(R.id.giftcard_activate);

        mActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlerActivate();
            }
        });
        
        // The pay button gets a listener only in payment mode, so mCommintPay stays null
        // otherwise; sourceControl checks for that.
        if(mSourceSign == 1){
            // 点击 “确认支付”按钮的事件
            mCommintPay = (Button) findViewById(R.id.giftcard_commint_pay);
            mCommintPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleGiftCardPayment();
                }
            });
        }
       
    }
    
    private void setBackAction() {
        View backBtn = findViewById(R.id.personal_back_btn);
        View closeButton = findViewById(R.id.personal_close_btn);
        backBtn.setOnClickListener(backCloseClickListener);
        closeButton.setOnClickListener(backCloseClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmengStatistics.onResume(this);
        LogM.d(TAG, "onResume:" + this + ", " + getIntent());
        mDangdangApplication=(DDAplication)getApplication();
        // The source flag is read again on every resume, since the application object may change
        // it while this page is in the background.
        sourceControl();
    }

    private void sourceControl() {
        mSourceSign = mDangdangApplication.getGiftCardInSource();// 获取进入礼品卡页面的来源
        // 0 hides the order-amount row; any other value shows it, and shows the pay button too
        // when it was wired up.
        if(mSourceSign == 0){
            fl_giftcard_currused.setVisibility(View.GONE);
        }else{
            fl_giftcard_currused.setVisibility(View.VISIBLE);
            if (mCommintPay != null) {
                mCommintPay.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengStatistics.onPause(this);
    }
    
    /**
     * Called only after an activation succeeds, so the new card's value shows up.
     */
    private void getGiftCardBalance() {
        handleGetBalance();
    }

    private void handleGetBalance() {
        // The reply arrives in onCommandResultMain under the GetAccountOfDdMoney action.
        sendCommand(GetAccountOfDdMoney);
    }

    @Override
    public void onCommandResultMain(Command.CommandResult result) {
        // Only a failed request for the balance, for activation or for payment shows the no-network
        // tip; any other action whose request fails posts nothing.
        final RequestConstant.DangDang_Method action = result.getCommand().getAction();//获取请求命令Action
        if (result.getResultType() == Command.CommandResult.ResultType.Success) {//服务器返回成功
            Command.ResultExpCode resultCode = result.getResultCode();//结果异常码
            if (action == GetAccountOfDdMoney) {//获取礼品卡余额
                if (resultCode.getResultStatus()) {//获取信息成功
                    Object obj = result.getResult();
                    if (obj != null) {
                        // The reply's text form is passed on as the balance, and the handler
                        // parses it with Double.valueOf.
                        postBalance(obj.toString());
                    } else {
                        handler.sendEmptyMessage(MSG_WHAT_GET_DATA_FALIED);// 服务器返回为空，请重试
                    }
                } else {
                    handler.sendEmptyMessage(MSG_WHAT_GET_DATA_FALIED);// 获取礼品卡信息失败
                }
            } else if (action == ActivateDdMoney) {//激活礼品卡
                if (resultCode.getResultStatus()) {//激活礼品卡成功
                    // A successful activation reply is read as a JSONObject, and its "info" text
                    // becomes a toast. A missing "info" key is only printed, and no message is
                    // posted.
                    JSONObject obj = (JSONObject) result.getResult();
                    if (obj != null) {
                        try {
                            String info = obj.getString("info");
                            postActivateSuccess(info);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        handler.sendEmptyMessage(MSG_WHAT_GET_DATA_FALIED);// 服务器返回为空，请重试
                    }
                } else {
                    // Error codes 1 to 10 each pick their own activatefail string; any other
                    // number keeps activatefail_1. Example: code 7 shows activatefail_7, and code
                    // 42 shows activatefail_1.
                    int error = Integer.parseInt(resultCode.getResultErrorCode());// 激活出错
                    int sid = R.string.giftcard_activatefail_1;
                    switch (error) {
                        case 1:
                            sid = R.string.giftcard_activatefail_1;
                            break;
                        case 2:
                            sid = R.string.giftcard_activatefail_2;
                            break;
                        case 3:
                            sid = R.string.giftcard_activatefail_3;
                            break;
                        case 4:
                            sid = R.string.giftcard_activatefail_4;
                            break;
                        case 5:
                            sid = R.string.giftcard_activatefail_5;
                            break;
                        case 6:
                            sid = R.string.giftcard_activatefail_6;
                            break;
                        case 7:
                            sid = R.string.giftcard_activatefail_7;
                            break;
                        case 8:
                            sid = R.string.giftcard_activatefail_8;
                            break;
                        case 9:
                            sid = R.string.giftcard_activatefail_9;
                            break;
                        case 10:
                            sid = R.string.giftcard_activatefail_10;
                            break;
                        default:
                            break;
                    }
                    String tip = getString(sid);
                    postHandleFailed(tip);
                }
            } else if (action == PayByDdMoney) {// 礼品卡支付
                if (resultCode.getResultStatus()) {//支付成功
                    JSONObject obj = (JSONObject) result.getResult();
                    if (obj != null) {
                        // Marks the payment as made by gift card in the application object before
                        // the success message is posted.
                        mDangdangApplication.setCurrPayResultEntrane("gift_card");
                        handler.sendEmptyMessage(MSG_WHAT_GET_PAY_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(MSG_WHAT_GET_DATA_FALIED);
                    }
                } else {
                    // Codes 1 to 3 pick matching payfail strings; any other code falls back to
                    // payfail_1.
                    int error = Integer.parseInt(resultCode.getResultErrorCode());
                    int sid = R.string.giftcard_payfail_1;
                    switch (error) {
                        case 1:
                            sid = R.string.giftcard_payfail_1;
                            break;
                        case 2:
                            sid = R.string.giftcard_payfail_2;
                            break;
                        case 3:
                            sid = R.string.giftcard_payfail_3;
                            break;
                        default:
                            break;
                    }
                    String tip = getString(sid);
                    postHandleFailed(tip);
                }
            }
        } else if (action == GetAccountOfDdMoney) {
            handler.sendEmptyMessage(MSG_WHAT_GET_DATA_NULL);
        } else if (action == ActivateDdMoney || action == PayByDdMoney) {
            handler.sendEmptyMessage(MSG_WHAT_GET_DATA_NULL);
        }
    }

    /**
     * The card number is checked before the password, so only the first empty field is reported.
     * Any text with at least one character passes, spaces included, and true comes back only when
     * both are filled in.
     */
    private boolean checkIsInputValid(String card, String pass) {
        boolean valid = true;
        boolean cardValid = true;
        boolean passValid = true;

        if (card.length() < 1) {
            cardValid = false;
        }
        if (!cardValid) {
            toastMsg(getString(R.string.giftcard_accout_null));
            return false;
        }

        if (pass.length() < 1) {
            passValid = false;
        }
        if (!passValid) {
            toastMsg(getString(R.string.giftcard_password_null));
            return false;
        }

        valid = cardValid && passValid;
        return valid;
    }

    /**
     * Makes a new short toast each time, while showToast reuses one long toast.
     */
    private void toastMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reuses the single Toast so a new message replaces the text shown, rather than queueing
     * another toast.
     */
    @Override
    public void showToast(final String msg) {
        if (toast == null) {
            toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
        } else {
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * The post methods hand text to the handler so that toasts and view changes happen in
     * handleMessage.
     */
    protected void postHandleFailed(String txt) {
        Message msg = handler.obtainMessage(MSG_WHA_HANDLE_FALIED);
        msg.obj = txt;
        handler.sendMessage(msg);
    }

    protected void postBalance(String txt) {
        Message msg = handler.obtainMessage(MSG_WHAT_GET_BALANCE_SUCCESS);
        msg.obj = txt;
        handler.sendMessage(msg);
    }

    protected void postActivateSuccess(String txt) {
        Message msg = handler.obtainMessage(MSG_WHAT_ACTIVATE_SUCCESS);
        msg.obj = txt;
        handler.sendMessage(msg);
    }

    public void handlerActivate() {
        String card = et_account.getText().toString();
        String pass = et_password.getText().toString();

        if (checkIsInputValid(card, pass)) {
            // Both inputs are URL-encoded with URLEncoder's one-argument form, which uses the
            // platform default charset, before they go into the request.
            card = URLEncoder.encode(card);
            pass = URLEncoder.encode(pass);
            // Arguments go in this order: channel id, "109", card, password.
            sendCommand(ActivateDdMoney, mconfig.getChannelId(), "109", card, pass);
        }
    }

    /**
     * Stores the new balance and redraws it in red. A balance of zero or less shows activation and
     * hides payment. A positive balance clears both inputs, then payment mode shows the pay panel
     * and rechecks activation. Example: after adding a 100.0 card to a 35.5 order, the pay panel
     * shows and activation hides.
     */
    private void updateFaceValue(Double allVa) {
        mGiftCardBalance = allVa; //获取当前激活的卡的余额，然后显示在界面。
        String html = "<font size=\"" + textSize + "px" + "\" color=\"#000000\">"
                + getString(R.string.giftcard_balance) + "</font> ";
        html += "<font size=\"" + textSize + "px" + "\" color=\"#ff0000\">" + "\u00a5" + allVa +"元" + "</font> ";
        tv_giftcard_balance.setText(Html.fromHtml(html));
        // requestLayout and invalidate make the view measure and draw the new text again.
        tv_giftcard_balance.requestLayout();
        tv_giftcard_balance.invalidate();
        if (mGiftCardBalance <= 0.0) {
            ll_activate.setVisibility(View.VISIBLE);
            ll_pay.setVisibility(View.GONE);
        } else {
            if(mSourceSign == 1){
                et_account.setText("");
                et_password.setText("");
                ll_pay.setVisibility(View.VISIBLE);
                IsVisibleActivate();
            }else if(mSourceSign == 0){
                et_account.setText("");
                et_password.setText("");
                ll_activate.setVisibility(View.VISIBLE);
            }
        }
    }

    // 点击 “确认支付”按钮的事件
    public void handleGiftCardPayment() {
        // With from_submodle 3, a balance below the price shows a toast and stops before any
        // request. In every other case any nonzero balance sends the request and leaves the check
        // to the server. Example: balance 20 and price 35.5 sends a request when from_submodle is
        // 0, but only toasts when it is 3.
        Double currPrice = Double.valueOf(mIndentPrice);

        if (mGiftCardBalance < currPrice && mFromSubmodle == 3) {// 提示余额不足
        	toastMsg(getString(R.string.giftcard_balance_notenough));
        	return;

        } else if (mGiftCardBalance != 0 && mGiftCardBalance != 0 && mGiftCardBalance != 0) {
            // Shows the progress bar; handleMessage hides it again for every message.
            showLoadingDialog();
            // The price is sent as the exact decimal value of the order price string.
            BigDecimal bg = new BigDecimal(mIndentPrice);
            String priceString = bg.toString();
            // Value 3 adds "&oneKeyBuy=true" to the "109" argument.
            if(mFromSubmodle == 3){
                sendCommand(PayByDdMoney, mCardId, priceString, mconfig.getChannelId(),"109&oneKeyBuy=true");
            } else {
                sendCommand(PayByDdMoney, mCardId, priceString, mconfig.getChannelId(),"109");
            }
        } else { //余额不足
        	toastMsg(getString(R.string.giftcard_balance_notenough));
            return;
        }
    }

    /**
     * The loading indicator is a progress bar in the layout that this toggles, not a dialog.
     */
    private void dismissLoadingDialog() {
        findViewById(R.id.gift_pay_progressbar).setVisibility(View.GONE);
    }

    private void showLoadingDialog() {
        findViewById(R.id.gift_pay_progressbar).setVisibility(View.VISIBLE);
    }

    protected void destroyPage() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the page at once and returns true so the key goes no further.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            destroyPage();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Built with no Looper argument, so it runs on the thread that created the activity. Every
     * message hides the progress bar first, whatever its code.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissLoadingDialog();
            switch (msg.what) {
                case MSG_WHAT_GET_BALANCE_SUCCESS:
                    // Parses the reply text that postBalance sent as the new balance.
                    Double valueB = Double.valueOf(msg.obj.toString());
                    updateFaceValue(valueB);
                    break;
                case MSG_WHAT_GET_PAY_SUCCESS:
                    payFinishedToIndentTip();
                    break;
                case MSG_WHAT_ACTIVATE_SUCCESS:
                    showToast(msg.obj.toString());
                    // 激活成功立即刷新余额
                    getGiftCardBalance();
                    break;
                case MSG_WHAT_GET_DATA_FALIED:
                    // A fixed text tip, shown for empty or failed info replies.
                    SystemLib.showTip(BookStoreGiftCardActivity.this.getApplicationContext(),"获取礼品卡信息失败");
                    break;
                case MSG_WHA_HANDLE_FALIED:
                    showToast(msg.obj.toString());
                    break;
                case MSG_WHAT_GET_DATA_NULL:
                    // Shown when a balance, activation or payment request fails.
                    SystemLib.showTip(getApplicationContext(), getString(R.string.personal_prompt_nonet));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Records a pay_success statistics event, then leaves through onBackPressed.
     */
    private void payFinishedToIndentTip() {
        UmengStatistics.onEvent(this, "pay_success");
        onBackPressed();
    }

    @Override
    protected void onDestroyImpl() {
        // Teardown only calls finish.
        finish();
    }
}
