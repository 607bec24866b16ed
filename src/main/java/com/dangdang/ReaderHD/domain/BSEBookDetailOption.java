/*
 * Drives the purchase and download buttons of a book-store detail screen. It picks a BtStyle
 * layout from whether the book is free, already bought, disabled by the application for this
 * product, and how its files are stored, then wires the three buttons to trial download, full
 * download, free claim, one-tap purchase or add-to-cart. Requests go out through the inner
 * HandleNetModule, whose result callback turns each outcome into a message for the handler; the
 * handler hides the loading overlay, shows tips, updates the cart badge or opens the payment
 * screen. One-tap purchase chains an append-cart call, told apart by mEnterflag, and a
 * purchased-total call whose success launches payment. A separate thread posts a tick each second
 * so the flash-sale countdown is redrawn until it reaches zero.
 */
package com.dangdang.ReaderHD.domain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.activity.BookStoreDetailActivity;
import com.dangdang.ReaderHD.activity.BookStoreShopCartPayActivity;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.ACommandHandle;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.service.ShelfBookStoreService;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.AccountManager;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.dangdang.ReaderHD.utils.SystemLib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one product's detail screen: its id, the detail JSON, file sizes and the free
 * and bought flags. The style methods overwrite these fields, and the click and message handlers
 * read them later.
 */
public class BSEBookDetailOption {
    /**
     * Action codes stored as the tag of the one-key button by updateStatus, read back in the click
     * listener to choose the branch in doBuy.
     */
    protected final int DOWN_FULL = 1; // 下载全部
    protected final int ADD_SHOP_CAR = 2; // 加购物车
    protected final int FREE_DOWN = 3; // 免费下载
    protected final int ONE_KEY_PAY = 4; // 一键支付

    /**
     * Message codes for the handler: the network callback posts one of these instead of touching
     * views itself, and handleMessage switches on it.
     */
    private final int MSG_WHAT_ADD_SUCCESS = 5; // 加购物车成功
    private final int MSG_WHAT_ADD_HAS_ERROR = 6; // 加购物车产生错误
    private final int MSG_WHAT_ADD_FALIED = 7; // 加购物车网络连接错误
    private final int MSG_WHAT_BIND_SUCCESS = 8; // 绑定免费试读成功
    private final int MSG_WHAT_BIND_FALIED = 9; // 绑定免费试读错误
    private final int MSG_WHAT_GET_NULL = 16; // 绑定免费试读网络连接失败
    private final int MSG_WHAT_GET_TIME = 17; // 时间
    private final int MSG_WHAT_ADD_ONE_SUCCESS = 18;
    private final int MSG_WHAT_GET_TOTAL_NUM_SUCCESS = 19; // 获取支付信息成功
    private final int MSG_WHAT_GET_TOTAL_NUM_FALIED = 20; // 获取支付信息失败

    /**
     * Values for mEnterflag, marking whether the append-cart request in flight came from plain
     * add-to-cart or from one-tap purchase.
     */
    private final int FROM_COMMON = 21; // 添加购物车
    private final int FROM_ONE_KEY = 22; // 一键支付

    /**
     * Both append-cart constants hold the same enum value, so an AppendCart result cannot tell the
     * two flows apart by action alone; onCommandResult also checks mEnterflag.
     */
    private static final RequestConstant.DangDang_Method AppendCart = RequestConstant.DangDang_Method.AppendCart;
    private final RequestConstant.DangDang_Method OneKeyAppendCart = RequestConstant.DangDang_Method.AppendCart;

    private static final RequestConstant.DangDang_Method BindFreeBookAuthority = RequestConstant.DangDang_Method.BindFreeBookAuthority;
    private final RequestConstant.DangDang_Method TotalNumOfBuyBook = RequestConstant.DangDang_Method.TotalNumOfBuyBook;

    /**
     * Detail data passed in by the four-argument constructor; getBtStyle(boolean, boolean) reads
     * file sizes from it, and the download broadcasts send it as text.
     */
    private JSONObject mJSONObject;
    protected Context mContext;
    protected String mProductID;
    public DangdangConfig.FromStyle mFromStyle;

    private ConfigManager mConfigManager;

    protected DDAplication mDangdangApplication;

    private HandleNetModule mHandleNetModule = new HandleNetModule();

    protected ImageView mTryReadButton = null;
    protected ImageView mOneKeyButton = null;
    protected ImageView mBuyButton = null;
    protected TextView mTipText = null;

    /**
     * Storage type of the book as recorded on the shelf, refreshed from ShelfBookStoreService
     * before each style decision; 3 is kept when the shelf has no record, and 2 makes getBtStyle
     * return NRead_NFullBook.
     */
    private int mBookDownType = 3;

    protected String mPromotionsPrice;
    protected int mFullEpubSize = 0;
    protected int mFreeEpubSize = 0;
    protected boolean mIsfree = false;
    protected boolean mIsbuy = false;
    /**
     * Holds FROM_COMMON or FROM_ONE_KEY for the latest append-cart request; the value present when
     * the result arrives decides which branch of onCommandResult handles it.
     */
    private int mEnterflag = 0;
    /**
     * Cart badge count, loaded from DROSUtility and raised by one on each successful add.
     */
    protected int mBroughtNum = 0;

    /** 立即购买时结算用的cartId */
    String mCartId = "";
    /**
     * Set to end minus start on the first updatePromotionsText call, then lowered by 1000 on each
     * tick.
     */
    protected long mMillsecond = 0L; // 活动剩余时间

    /**
     * Button layouts. Read or NRead tells whether trial reading is offered, and the rest names the
     * purchase or download actions that follow. updateStatus maps each value to images, tags and
     * clickability.
     */
    public enum BtStyle // 按钮枚举
    {
        Read_OneKey_ShopCar, /* 试读，立即购买，加购物车 */
        Read_FullBook, /* 试读，下载全本，无加购 */
        Read_NOneKey_NShopCar, /* 试读，无立即购买，无加购 */

        NRead_FullBook, /* 无试读，下载全本，无加购 */
        NRead_NFullBook, /* 无试读，全本已下载，置灰 */
        NRead_OneKey_ShopCar, /* 无试读，立即购买，加购物车 */
        NRead_NOneKey_NShopCar, /* 无试读，无立即购买，加购置灰 */
        Read_FreeDown, /* 试读，免费领取 */
        NRead_FreeDown
        /* 无试读，免费领取 */
    }

    /**
     * Full setup: loads shelf state and application objects, then binds the three buttons. Only
     * this constructor sets the JSON data and wires the clicks.
     */
    public BSEBookDetailOption(final Context context, String productID, DangdangConfig.FromStyle fromstyle, JSONObject jsonObject) {
        mContext = context;
        mProductID = productID;
        mFromStyle = fromstyle;
        mJSONObject = jsonObject;
        init();
        initStatus();
    }

    /**
     * Lighter setup that does not call initStatus, leaving mJSONObject and the button fields null.
     */
    public BSEBookDetailOption(final Context context, String productID, DangdangConfig.FromStyle fromstyle) {
        mContext = context;
        mProductID = productID;
        mFromStyle = fromstyle;
        init();
    }

    /**
     * Seeds mBookDownType from the shelf record for mProductID, then casts the context to Activity
     * to reach the application, so a context that is not an Activity throws ClassCastException
     * here.
     */
    protected void init() {
        ShelfBookStoreService shelfService = ShelfBookStoreService.getInstance(mContext);
        ShelfBookStore store = shelfService.getBookById(mProductID);
        if (store != null) {
            mBookDownType = store.getmBookDownType();
        }
        mDangdangApplication = (DDAplication) ((Activity) mContext).getApplication();
        mConfigManager = new ConfigManager(mContext);
    }

    /**
     * Looks up the buttons and tip text in the activity's layout, makes all three buttons visible
     * and clickable, and routes their clicks to mClickListener.
     */
    protected void initStatus() {
        mTryReadButton = ((ImageView) ((Activity) mContext).findViewById(R.id.tip_button));
        mOneKeyButton = ((ImageView) ((Activity) mContext).findViewById(R.id.one_key_buy));
        mBuyButton = ((ImageView) ((Activity) mContext).findViewById(R.id.buy_button));
        mTipText = ((TextView) ((Activity) mContext).findViewById(R.id.tip_text));

        mTryReadButton.setVisibility(View.VISIBLE);
        mOneKeyButton.setVisibility(View.VISIBLE);
        mBuyButton.setVisibility(View.VISIBLE);

        mTryReadButton.setClickable(true);
        mOneKeyButton.setClickable(true);
        mBuyButton.setClickable(true);

        mTryReadButton.setOnClickListener(mClickListener);
        mOneKeyButton.setOnClickListener(mClickListener);
        mBuyButton.setOnClickListener(mClickListener);
    }

    /**
     * Refreshes mBookDownType from the shelf, then decides again with the flags and sizes kept
     * from the last call, as the bind-success handler does after setting mIsbuy.
     */
    public BtStyle getBtStyle() {
        ShelfBookStoreService shelfService = ShelfBookStoreService.getInstance(mContext);
        ShelfBookStore store = shelfService.getBookById(mProductID);
        if (store != null) {
            mBookDownType = store.getmBookDownType();
        }
        return getBtStyle(mIsfree, mIsbuy, mFreeEpubSize, mFullEpubSize);
    }

    /**
     * Takes the file sizes from the detail JSON, using 0 when a key is missing. A missing
     * fullEpubSize therefore makes the full-book check below return NRead_NFullBook.
     */
    public BtStyle getBtStyle(boolean isfree, boolean isbuy) {
        ShelfBookStoreService shelfService = ShelfBookStoreService.getInstance(mContext);
        ShelfBookStore store = shelfService.getBookById(mProductID);
        if (store != null) {
            mBookDownType = store.getmBookDownType();
        }
        mIsfree = isfree;
        mIsbuy = isbuy;
        mFullEpubSize = mJSONObject.optInt("fullEpubSize", 0);
        mFreeEpubSize = mJSONObject.optInt("freeEpubSize", 0);
        return getBtStyle(mIsfree, mIsbuy, mFreeEpubSize, mFullEpubSize);
    }

    /**
     * Stores its inputs in the fields, then runs a fixed order of checks: missing full data, free
     * book, already bought, then unbought books split by whether a trial file exists. The
     * application is only asked about isbuying when the login token is valid. Example: type 3, not
     * free, not bought, trial 500 bytes, full 1000, not disabled; the first three checks fail, the
     * trial exists and the type is not 0 or 1, so the result is Read_OneKey_ShopCar.
     */
    public BtStyle getBtStyle(boolean isfree, boolean isbuy, int freeEpubSize, int fullEpubSize) {
        mIsfree = isfree;
        mIsbuy = isbuy;
        mFullEpubSize = fullEpubSize;
        mFreeEpubSize = freeEpubSize;
        boolean isbuying = false;
        AccountManager accountManager = new AccountManager(mContext);
        if (accountManager.checkTokenValid()) {
            isbuying = mDangdangApplication.getIsDisabled(mProductID);
        }

        // 全本数据未完整
        if ((mBookDownType == 2) || (fullEpubSize == 0)) {
            return BtStyle.NRead_NFullBook;
        }

        // 免费的
        if (isfree) {
            // 免费试读或免费下载或无免费文件
            if ((mBookDownType == 1) || (mBookDownType == 0) || freeEpubSize == 0) {
                if (isbuy) {
                    // 无免费文件
                    if (freeEpubSize == 0) {
                        return BtStyle.NRead_FreeDown;
                    } else { // 下载全本
                        return BtStyle.NRead_FullBook;
                    }
                } else {
                    return BtStyle.NRead_FreeDown;
                }
            } else if (mBookDownType == 3 && !isbuy) {
                return BtStyle.Read_FreeDown; // 免费下载
            }
        }

        if (isbuy) {
            return BtStyle.NRead_FullBook; // 下载全本
        }

        // 未购买的
        if (freeEpubSize == 0 || (mBookDownType == 1) || (mBookDownType == 0)) {
            if (accountManager.checkTokenValid()) {
                if (isbuying) {
                    return BtStyle.NRead_NOneKey_NShopCar; // 按钮置灰
                } else {
                    return BtStyle.NRead_OneKey_ShopCar; // 一键支付，加购物车
                }
            } else {
                return BtStyle.NRead_OneKey_ShopCar; // 未登录
            }
        } else { // 有试读免费文件
            // A trial file exists here; when the application reports the product disabled, trial
            // stays available but both purchase buttons are greyed.
            if (isbuying) {
                if (freeEpubSize != 0) {
                    return BtStyle.Read_NOneKey_NShopCar; // 按钮置灰

                } else {
                    if (freeEpubSize == 0 || (mBookDownType == 1) || (mBookDownType == 0)) {
                        return BtStyle.NRead_NOneKey_NShopCar; // 按钮置灰
                    } else {
                        return BtStyle.Read_OneKey_ShopCar;
                    }
                }
            } else {
                return BtStyle.Read_OneKey_ShopCar; // 一键支付，加购物车
            }
        }
    }

    /**
     * Lets the owning screen stop any request still running in the shared network module.
     */
    public void cancelCommanding() {
        if (mHandleNetModule != null) {
            mHandleNetModule.cancelCommanding();
        }
    }

    /**
     * Draws the flash-sale countdown. The first call, with isRunning false, parses both times as
     * yyyy-MM-dd HH:mm:ss and sets the remaining time to end minus start. Later calls come from
     * the one-second ticks with empty strings and only subtract 1000 ms. A parse failure in either
     * time returns before anything is shown. The first call that finds time left starts the tick
     * thread, and the call that reaches zero shows the ended text and stops it.
     */
    public void updatePromotionsText(String promotionsText, String startTime, String endTime) {
        Date end_date = null;
        Date start_date = null;
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            // Parsing is skipped while ticking because tick calls pass empty strings.
            if (!isRunning) {
                end_date = sDateFormat.parse(endTime);
            }
        } catch (ParseException e1) {
            e1.printStackTrace();
            return;
        }
        try {
            if (!isRunning) {
                start_date = sDateFormat.parse(startTime);
            }
        } catch (Exception e) {
            return;
        }
        if (!isRunning) {
            mMillsecond = end_date.getTime() - start_date.getTime();
        } else {
            mMillsecond = mMillsecond - 1000;
        }

        /** 更新主界面TextView */
        int dd = parseInt(mMillsecond / (1000 * 60 * 60 * 24));
        int hh = parseInt((mMillsecond - dd * (1000L * 60 * 60 * 24)) / (1000 * 60 * 60));
        int mm = parseInt((mMillsecond - dd * (1000L * 60 * 60 * 24) - hh * (60 * 60 * 1000)) / (1000 * 60));
        int ss = parseInt((mMillsecond - dd * (1000L * 60 * 60 * 24) - hh * (60 * 60 * 1000) - mm * 60 * 1000) / 1000);

        String ddStr = null;
        String hhStr = null;
        String mmStr = null;
        String ssStr = null;
        // Pads 0 to 9 with a leading zero so each field shows two digits; negative and larger
        // values are printed as they are.
        if ((dd >= 0) && (dd < 10)) {
            ddStr = "0" + dd;
        } else {
            ddStr = dd + "";
        }
        if ((hh >= 0) && (hh < 10)) {
            hhStr = "0" + hh;
        } else {
            hhStr = hh + "";
        }
        if ((mm >= 0) && (mm < 10)) {
            mmStr = "0" + mm;
        } else {
            mmStr = mm + "";
        }
        if ((ss >= 0) && (ss < 10)) {
            ssStr = "0" + ss;
        } else {
            ssStr = ss + "";
        }

        // Every part at zero or below means the sale is over, for example when end equals start or
        // the last tick reaches 0.
        TextView promotions_text = (TextView) ((Activity) mContext).findViewById(R.id.promotions_text);
        if ((dd <= 0) && (hh <= 0) && (mm <= 0) && (ss <= 0)) {
            String str = "抢购已经结束,请关注其他信息";
            promotions_text.setText(str);
            promotions_text.setVisibility(View.VISIBLE);
            // Clearing isRunning ends the tick loop after its current sleep; the thread reference
            // is dropped only if the thread is still alive.
            if (mThread != null) {
                if (mThread.isAlive()) {
                    isRunning = false;
                    mThread = null;
                }
            }
        } else {
            // Ticks pass an empty text, so the price from the first call is kept in
            // mPromotionsPrice and reused on every redraw.
            if (!promotionsText.equals("")) {
                /** 保存最新promotionsText */
                mPromotionsPrice = promotionsText;

            }
            String str = "抢购价:¥" + mPromotionsPrice + "," + "还剩" + ddStr + "天" + hhStr + "时" + mmStr + "分" + ssStr
                    + "秒";
            // Colours each value between its marker characters. The first span starts right after
            // the colon, so it covers the currency sign as well as the price. Each later span
            // covers the digits before 天, 时, 分 and 秒.
            SpannableStringBuilder style = new SpannableStringBuilder(str);
            int start = str.indexOf(":") + 1;
            int end = str.indexOf(",");
            style.setSpan(new ForegroundColorSpan(0xffdc202a), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            start = str.indexOf("剩") + 1;
            end = str.indexOf("天");
            style.setSpan(new ForegroundColorSpan(0xffdc202a), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            start = str.indexOf("天") + 1;
            end = str.indexOf("时");
            style.setSpan(new ForegroundColorSpan(0xffdc202a), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            start = str.indexOf("时") + 1;
            end = str.indexOf("分");
            style.setSpan(new ForegroundColorSpan(0xffdc202a), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            start = str.indexOf("分") + 1;
            end = str.indexOf("秒");
            style.setSpan(new ForegroundColorSpan(0xffdc202a), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            promotions_text.setText(style);
            promotions_text.setVisibility(View.VISIBLE);
            // Only one tick thread is started; later redraws find mThread set and leave it
            // running.
            if (mThread == null) {
                isRunning = true;
                mThread = new Thread(new MyThread());
                mThread.start();
            }
        }
    }

    /**
     * Narrows a long to int by a plain cast, which drops the high bits.
     */
    private int parseInt(long str) {
        return (int) str;
    }

    /**
     * Returns all three buttons to visible and clickable and hides the tip, so each layout in
     * updateStatus only states what differs.
     */
    protected void resetStatus() {
        mTryReadButton.setVisibility(View.VISIBLE);
        mOneKeyButton.setVisibility(View.VISIBLE);
        mBuyButton.setVisibility(View.VISIBLE);

        mTryReadButton.setClickable(true);
        mOneKeyButton.setClickable(true);
        mBuyButton.setClickable(true);

        mTipText.setVisibility(View.GONE);
    }

    /**
     * Applies one layout. Only the cases with an active one-key button set its tag. The layouts
     * that grey that button out keep whatever tag it had but make it unclickable, so no click
     * reaches the listener.
     */
    public void updateStatus(BtStyle update) {
        resetStatus();
        switch (update) {
        case Read_OneKey_ShopCar:// 试读，立即购买，加入购物车
            mTryReadButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.free_button));
            mOneKeyButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.fast_payment_btn));
            mOneKeyButton.setTag(ONE_KEY_PAY);
            mBuyButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.add_to_cart_btn));
            break;
        case Read_FreeDown:// 试读，免费领取
            mTryReadButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.free_button));
            mOneKeyButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.book_free_get_btn));
            mOneKeyButton.setTag(FREE_DOWN);
            mBuyButton.setVisibility(View.GONE);
            break;
        case Read_FullBook:// 试读，下载全文
            mTryReadButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.free_button));
            mOneKeyButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.download_book_btn));
            mOneKeyButton.setTag(DOWN_FULL);
            mBuyButton.setVisibility(View.GONE);
            break;
        case Read_NOneKey_NShopCar:
            mTryReadButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.free_button));
            mOneKeyButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.fast_payment_btn2));
            mOneKeyButton.setClickable(false);
            mBuyButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.add_to_cart_ebook_nbtn));
            mBuyButton.setClickable(false);
            break;
        // Trial and one-key are both disabled, the one-key button shows the already-downloaded
        // image, and the cart button is removed.
        case NRead_NFullBook:// 无试读
            mTryReadButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.try_no_click_btn));
            mTryReadButton.setClickable(false);
            mOneKeyButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.all_the_downloaded_btn));
            mOneKeyButton.setClickable(false);
            mBuyButton.setVisibility(View.GONE);
            break;
        case NRead_OneKey_ShopCar:// 立即购买，加入购物车！
            mTryReadButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.try_no_click_btn));
            mTryReadButton.setClickable(false);
            mOneKeyButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.fast_payment_btn));
            mOneKeyButton.setTag(ONE_KEY_PAY);
            mBuyButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.add_to_cart_btn));
            break;
        case NRead_NOneKey_NShopCar:// 按钮置灰
            mTryReadButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.try_no_click_btn));
            mTryReadButton.setClickable(false);
            mOneKeyButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.fast_payment_btn2));
            mOneKeyButton.setClickable(false);
            mBuyButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.add_to_cart_ebook_nbtn));
            mBuyButton.setClickable(false);
            break;
        case NRead_FreeDown:// 无试读，免费领取
            mTryReadButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.try_no_click_btn));
            mTryReadButton.setClickable(false);
            mOneKeyButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.book_free_get_btn));
            mOneKeyButton.setTag(FREE_DOWN);
            mBuyButton.setVisibility(View.GONE);
            break;
        case NRead_FullBook:// 下载全文
            mTryReadButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.try_no_click_btn));
            mTryReadButton.setClickable(false);
            mOneKeyButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.download_book_btn));
            mOneKeyButton.setTag(DOWN_FULL);
            mBuyButton.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    /**
     * Dispatches by view id. The one-key branch unboxes the tag set by updateStatus, so that
     * button must have been given a layout that sets one.
     */
    final View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.tip_button: // 下载试读
                doDownload();
                break;
            case R.id.one_key_buy: // 一键购买
                int type = (Integer) v.getTag();
                doBuy(type);
                break;
            case R.id.buy_button: // 购物车
                buybook();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Shows the trial-size confirmation dialog by writing its text into the activity's mShowText
     * before showDialog; any other activity type gets nothing.
     */
    protected void doDownload() {
        if (mContext instanceof BookStoreDetailActivity) {
            BookStoreDetailActivity bsa = (BookStoreDetailActivity) mContext;
            bsa.mShowText = "试读文件大小为" + getMBSize(mFreeEpubSize) + "MB";
            bsa.showDialog(BookStoreDetailActivity.DIALOG_TIP_DOWN_SHIDU);
        }
    }

    /**
     * Same dialog flow for the full book, but it casts without a type check, so the context must
     * be a BookStoreDetailActivity.
     */
    private void downloadFullBook() {
        BookStoreDetailActivity bsa = (BookStoreDetailActivity) mContext;
        bsa.mShowText = "全本文件大小为" + getMBSize(mFullEpubSize) + "MB";
        bsa.showDialog(BookStoreDetailActivity.DIALOG_TIP_DOWN_FULL);
    }

    /**
     * Maps the tag code to its action; unknown codes do nothing.
     */
    protected void doBuy(int type) {
        switch (type) {
        case DOWN_FULL: // 下载全本
            downloadFullBook();
            break;
        case ADD_SHOP_CAR: // 加购物车
            buybook();
            break;
        case FREE_DOWN: // 免费下载
            bindFreeBook();
            break;
        case ONE_KEY_PAY: // 一键支付
            oneKeyBuy();
            break;
        default:
            break;
        }
    }

    /**
     * Records the one-key flow before the login check. Without a valid token it opens the login
     * screen; otherwise it shows the overlay and sends the append-cart request, whose result
     * onCommandResult routes by mEnterflag.
     */
    protected void handleOnekeyAppendCart(String productIds, String orderSource, String fromUrl, String permanentId,
            String cartId) {
        mEnterflag = FROM_ONE_KEY;
        AccountManager accountManager = new AccountManager(mContext);
        if (!accountManager.checkTokenValid()) {
            Intent intent = new Intent(mContext, BookPersonalActivity.class);
            intent.putExtra("key_personal", "login");
            mContext.startActivity(intent);
        } else {
            showLoadingDialog();
            mHandleNetModule.sendCommand(OneKeyAppendCart, productIds, orderSource, fromUrl, permanentId, cartId);
        }
    }

    /**
     * Starts one-tap purchase. The product id carries an extra oneKeyBuy=true parameter, the
     * channel id is the order source, fromUrl is 109 as in buybook, and an empty cart id is sent.
     */
    protected void oneKeyBuy() {
        UmengStatistics.onEvent(mContext, "onekey_buy");
        handleOnekeyAppendCart(mProductID + "&oneKeyBuy=true", mConfigManager.getChannelId(), "109",
                DROSUtility.getPermanentId(), "");
    }

    /**
     * Claims a free book only after loginRegister confirms a valid token; otherwise the login
     * screen opens and no request is sent.
     */
    protected void bindFreeBook() {
        if (loginRegister()) {
            handleBindFreeBook(mProductID);
        }
    }

    private void handleBindFreeBook(String productId) {
        showLoadingDialog();
        mHandleNetModule.sendCommand(BindFreeBookAuthority, productId);
    }

    /**
     * Returns true only when the token is valid and present. On false it has already launched the
     * login screen, so callers just stop.
     */
    protected boolean loginRegister() {
        boolean result = false;
        AccountManager amager = new AccountManager(mContext);
        if (!amager.checkTokenValid() || amager.getToken() == null) {
            Intent intent = new Intent(mContext.getApplicationContext(), BookPersonalActivity.class);
            intent.putExtra("key_personal", "login");
            mContext.startActivity(intent);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Receives each request result and turns it into a handler message, so all view changes happen
     * in handleMessage. Results are matched by action and, for append-cart, by mEnterflag. Failed
     * results map to the no-network or payment-failure tips, and unmatched actions are ignored.
     */
    public class HandleNetModule extends ACommandHandle {
        @Override
        public void onCommandResult(Command.CommandResult result) {
            printLog(" onCommandResult" + "=" + result.getCommand().getAction().getMethod());
            super.onCommandResult(result);
            SharedPreferences sp = mConfigManager.getPreferences();

            RequestConstant.DangDang_Method action = result.getCommand().getAction();
            if (result.getResultType() == Command.CommandResult.ResultType.Success) {
                Command.ResultExpCode resultCode = result.getResultCode();
                // For a plain add-to-cart, the cart id from the server is cached under init_cartId
                // only when nothing is cached yet and the returned id is not empty, so later adds
                // reuse the first cart.
                if (action == AppendCart && mEnterflag == FROM_COMMON) {
                    // 先处理缓存，再根据Flag判断返回何种handle.

                    JSONObject jSONObject = (JSONObject) result.getResult();

                    if (resultCode.getResultStatus()) {
                        String resultCartId = jSONObject.optString("cartId");
                        if (resultCartId != null) {
                            // 尚未缓存cartId时保存返回的cartId
                            if ("".equals(sp.getString("init_cartId", ""))) {
                                if (!resultCartId.equals("")) {
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("init_cartId", resultCartId);
                                    editor.commit();
                                }
                            }
                        }
                        handler.sendEmptyMessage(MSG_WHAT_ADD_SUCCESS);
                    } else {
                        if (jSONObject != null) {
                            postAddHasError(jSONObject);
                        }
                    }
                } else if (action == BindFreeBookAuthority) { // 绑定免费试读
                    JSONObject jSONObject = (JSONObject) result.getResult();
                    if (resultCode.getResultStatus()) {
                        handler.sendEmptyMessage(MSG_WHAT_BIND_SUCCESS);
                    } else {
                        // The body may be null; the handler then shows the no-network tip.
                        sendMsgToast(jSONObject);
                    }

                } else if ((action == OneKeyAppendCart) && (mEnterflag == FROM_ONE_KEY)) {
                    JSONObject jsonObj = (JSONObject) result.getResult();
                    postAddOneSuccess(jsonObj);
                } else if (action == TotalNumOfBuyBook) {
                    // 获取购买的图书数量
                    int num = 0;
                    JSONObject result1 = (JSONObject) result.getResult();
                    try {
                        num = result1.getInt("total");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (num >= 0) {
                        /** 更新购买图书数量 */
                        mDangdangApplication.setAlreadyBuySuccessNum(num);
                    }
                    handler.sendEmptyMessage(MSG_WHAT_GET_TOTAL_NUM_SUCCESS);

                }
            } else {
                if ((action == AppendCart) || (action == OneKeyAppendCart)) {
                    handler.sendEmptyMessage(MSG_WHAT_ADD_FALIED);
                } else if (action == BindFreeBookAuthority) { // 绑定免费试读
                    handler.sendEmptyMessage(MSG_WHAT_GET_NULL);
                } else if (action == TotalNumOfBuyBook) {
                    handler.sendEmptyMessage(MSG_WHAT_GET_TOTAL_NUM_FALIED);
                }
            }
        }
    }

    /**
     * Passes the raw one-tap JSON to the handler for parseContentOneKeyResult.
     */
    protected void postAddOneSuccess(JSONObject jsObject) {
        Message msg = handler.obtainMessage(MSG_WHAT_ADD_ONE_SUCCESS);
        msg.obj = jsObject;
        handler.sendMessage(msg);
    }

    /**
     * Picks the cart id for add-to-cart. It uses the id cached under init_cartId when that is not
     * empty, otherwise the one from the database via DROSUtility, and an empty id when preferences
     * are unavailable.
     */
    protected void buybook() {
        String CartId = "";
        ConfigManager configManager = new ConfigManager(mContext);
        SharedPreferences sp = configManager.getPreferences();
        if (sp == null) {
            LogM.w("", "mConfigManager.getPreferences() == null");
        }

        // 未缓存cartId时取数据库中的cartId
        if ((sp != null) && ("".equals(sp.getString("init_cartId", "")))) {
            if (DROSUtility.getDataBaseCartId(mContext).equals("")) {
                CartId = "";
            } else {
                CartId = DROSUtility.getDataBaseCartId(mContext);
            }

        } else if (sp != null) {
            CartId = sp.getString("init_cartId", "");
        }
        handleAppendCart(mProductID, configManager.getChannelId(), "109",
                DROSUtility.getPermanentId(), CartId);
    }

    /**
     * Sets mEnterflag to FROM_COMMON so the shared append-cart result is treated as a normal add.
     */
    private void handleAppendCart(String productIds, String orderSource, String fromUrl, String permanentId,
            String cartId) {
        showLoadingDialog();
        mEnterflag = FROM_COMMON;
        mHandleNetModule.sendCommand(AppendCart, productIds, orderSource, fromUrl, permanentId, cartId);
    }

    /**
     * Second step of one-tap purchase. It keeps the cart id for the payment intent, then asks for
     * the purchased-book total; the payment screen opens only after that request succeeds.
     */
    private void doNewBookOpenAccess(String cartId) {
        showLoadingDialog();
        UmengStatistics.onEvent(mContext, "settlement");
        mCartId = cartId;
        mHandleNetModule.sendCommand(TotalNumOfBuyBook);
    }

    /**
     * Shows the full-screen progress overlay from the activity layout; handleMessage hides it on
     * every message except the countdown tick.
     */
    private void showLoadingDialog() {
        FrameLayout mLoadingDialog = (FrameLayout) ((Activity) mContext)
                .findViewById(R.id.whole_progressbar_frameLayout);
        TextView text = (TextView) mLoadingDialog.findViewById(R.id.progress_text);
        text.setText("请稍后...");
        mLoadingDialog.setVisibility(View.VISIBLE);
    }

    private void dismissLoadingDialog() {
        FrameLayout dismissLoadingDialog = (FrameLayout) ((Activity) mContext)
                .findViewById(R.id.whole_progressbar_frameLayout);
        dismissLoadingDialog.setVisibility(View.GONE);
    }

    /**
     * Converts bytes to megabytes and truncates the text to two decimals instead of rounding.
     * Example: 1000000 gives 0.95367… and returns 0.95. 1572864 gives 1.5, which has fewer than
     * two decimals and is returned as is.
     */
    public static String getMBSize(int num) {
        float mb = num * 1.0f / 1048576.0f;
        String mbValue = String.valueOf(mb);
        int dotIndex = mbValue.indexOf('.');
        if (dotIndex > -1 && dotIndex + 3 <= mbValue.length()) {
            mbValue = mbValue.substring(0, dotIndex + 3);
        }
        return mbValue;
    }

    /**
     * Asks the download component by broadcast to fetch the trial file, sending the product id and
     * the whole detail JSON as a string.
     */
    public void downReadbook() {
        String action = "hd.dangdang.action.download.tryread";
        sendBroadcast2Download(action, mProductID, mJSONObject);
    }

    private void sendBroadcast2Download(String action, String productId, JSONObject jsonO) {
        Intent intent = new Intent(action);
        intent.putExtra("key_download_productid", productId);
        intent.putExtra("key_download_jsondata", jsonO.toString());
        mContext.sendBroadcast(intent);
    }

    /**
     * Full download also needs a valid login; without it loginRegister opens the login screen and
     * nothing is broadcast.
     */
    public void downFullbook() {
        if (loginRegister()) {
            String action = "hd.dangdang.action.download.fullread";
            sendBroadcast2Download(action, mProductID, mJSONObject);
        }
    }

    /**
     * statusCode 1 shows the add-error tip without leaving the screen. 0 moves on to
     * doNewBookOpenAccess with the returned cart id. Other values do nothing beyond the overlay
     * the handler has already hidden.
     */
    protected void parseContentOneKeyResult(JSONObject jsonContent, SharedPreferences sp, AccountManager accountManager) {
        if ((jsonContent.optInt("statusCode")) == 1) {
            // 进行提示 不进行跳转...
            postAddHasError(jsonContent);
        } else if ((jsonContent.optInt("statusCode")) == 0) {
            String resultCartId = jsonContent.optString("cartId");
            doNewBookOpenAccess(resultCartId);
        }
    }

    protected void postAddHasError(JSONObject jsObject) {
        Message msg = handler.obtainMessage(MSG_WHAT_ADD_HAS_ERROR);
        msg.obj = jsObject;
        handler.sendMessage(msg);
    }

    /**
     * Tells other screens the new cart badge count, except when the detail was opened with the
     * EXTERNAL style.
     */
    protected void sendBroadcastForPromptNum(int num) {
        if (mFromStyle != DangdangConfig.FromStyle.EXTERNAL) {
            Intent promptNumBroad = new Intent("dangdangHD.broadcast.ACTION.NOTIFY_SHOPCART_PROMPT_NUM");
            promptNumBroad.putExtra("action_prompt_num", num);
            mContext.sendBroadcast(promptNumBroad);
        }
    }

    /**
     * Posts the bind-failure message, not a toast itself; the JSON may be null.
     */
    protected void sendMsgToast(JSONObject jsObject) {
        Message msg = handler.obtainMessage(MSG_WHAT_BIND_FALIED);
        msg.obj = jsObject;
        handler.sendMessage(msg);
    }

    /**
     * Created with the no-argument Handler constructor during object construction, so it runs on
     * the Looper of the thread that built this object. Network results and countdown ticks both
     * arrive here.
     */
    protected final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject jsonObject = null;
            // Runs for every message except the one-second countdown ticks, which leave the
            // loading overlay as it is.
            if (msg.what != MSG_WHAT_GET_TIME) {
                dismissLoadingDialog();
            }
            SharedPreferences sp = mConfigManager.getPreferences();

            AccountManager accountManager = new AccountManager(mContext);

            switch (msg.what) {
            // Raises the stored cart badge count by one, saves it and broadcasts it; for example,
            // a stored count of 2 becomes 3.
            case MSG_WHAT_ADD_SUCCESS:
                int shopcartPromptNum = DROSUtility.getBroughtPrompt();
                mBroughtNum = shopcartPromptNum;
                ++mBroughtNum;
                DROSUtility.setBroughtPrompt(mBroughtNum);
                if (accountManager.checkTokenValid()) {
                    accountManager.saveRemoveLoginData();
                }

                sendBroadcastForPromptNum(mBroughtNum);

                SystemLib.showTip(mContext, mContext.getString(R.string.bs_detail_add_shopcar_suc));

                break;
            case MSG_WHAT_ADD_HAS_ERROR:
                jsonObject = (JSONObject) msg.obj;
                // errorCode 7 and any unknown code show the same no-product tip.
                if (jsonObject.optInt("errorCode") == 100) {
                    SystemLib.showTip(mContext, mContext.getString(R.string.bs_detail_shopcar_same));
                } else if (jsonObject.optInt("errorCode") == 7) {
                    SystemLib.showTip(mContext, mContext.getString(R.string.bs_detail_no_product));
                } else if (jsonObject.optInt("errorCode") == 8) { // 单品购满
                    SystemLib.showTip(mContext, mContext.getString(R.string.bs_detail_buy_bag));
                } else if (jsonObject.optInt("errorCode") == 9) { // 超过最大购买量
                    SystemLib.showTip(mContext, mContext.getString(R.string.bs_detail_buy_max));
                } else if (jsonObject.optInt("errorCode") == 10) {
                    SystemLib.showTip(mContext, mContext.getString(R.string.bs_detail_buy_no));
                } else {
                    SystemLib.showTip(mContext, mContext.getString(R.string.bs_detail_no_product));
                }
                break;
            case MSG_WHAT_ADD_FALIED:
            case MSG_WHAT_GET_NULL:
                SystemLib.showTip(mContext, mContext.getString(R.string.personal_prompt_nonet));
                break;
            // Marks the book bought, redraws, then opens the full download dialog. Example: free,
            // type 3, trial present; getBtStyle now falls through to the bought check and returns
            // NRead_FullBook.
            case MSG_WHAT_BIND_SUCCESS: // 绑定成功
                mIsbuy = true;
                updateStatus(getBtStyle());
                downloadFullBook();
                break;
            case MSG_WHAT_BIND_FALIED: // 绑定失败
                jsonObject = (JSONObject) msg.obj;
                if (jsonObject == null) {
                    SystemLib.showTip(mContext, mContext.getString(R.string.personal_prompt_nonet));
                } else {
                    // Codes other than 101, 102 and 103 show no tip.
                    if (jsonObject.optInt("errorCode") == 101) {
                        SystemLib.showTip(mContext, mContext.getString(R.string.bs_detail_book_not_found));
                    } else if (jsonObject.optInt("errorCode") == 102) {
                        SystemLib.showTip(mContext, mContext.getString(R.string.bs_detail_cannot_have_free));
                    } else if (jsonObject.optInt("errorCode") == 103) {
                        SystemLib.showTip(mContext, mContext.getString(R.string.bs_detail_have_same));
                    }
                }
                break;
            case MSG_WHAT_ADD_ONE_SUCCESS:
                jsonObject = (JSONObject) msg.obj;
                if (jsonObject != null) {
                    parseContentOneKeyResult(jsonObject, sp, accountManager);
                }
                break;
            // Launches payment with the cart id saved by doNewBookOpenAccess, passing
            // from_submodle as 3.
            case MSG_WHAT_GET_TOTAL_NUM_SUCCESS:
                /**
                 * 访问计数接口成功后，进入支付页面
                 */
                Intent intent = new Intent(mContext, BookStoreShopCartPayActivity.class);
                intent.putExtra("one_key_cartId", mCartId);
                intent.putExtra("from_submodle", 3);
                mContext.startActivity(intent);

                break;
            case MSG_WHAT_GET_TOTAL_NUM_FALIED:
                SystemLib.showTip(mContext, "获取支付信息失败, 请重新支付！");
                break;
            // Ticks can still arrive after isRunning is cleared; they are ignored here.
            case MSG_WHAT_GET_TIME:
                if (isRunning) {
                    updatePromotionsText("", "", "");
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * The tick thread and the flag that keeps it looping; updatePromotionsText sets both when it
     * starts the countdown and clears them when the countdown ends.
     */
    public Thread mThread;
    public boolean isRunning = false;

    /**
     * Posts MSG_WHAT_GET_TIME every second while isRunning holds; an interrupt only prints the
     * trace, and the loop keeps going.
     */
    public class MyThread implements Runnable {
        @Override
        public void run() {
            while (isRunning) {
                try {
                    Thread.sleep(1000); // 线程暂停1秒，单位毫秒
                    Message message = new Message();
                    message.what = MSG_WHAT_GET_TIME;
                    handler.sendMessage(message);// 发送消息
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
