/*
 * Activity that lists the user's valid gift coupons, binds a new coupon from an entered number and
 * password, and pays the current order with one selected coupon. onCreateImpl builds the views
 * from the launching intent and then requests the coupon list. Each network reply arrives in
 * onCommandResult, which routes it by action to a success or failure handler. Those handlers post
 * what-codes to mHandler, which changes the list, failure tip, spinner and input fields. The
 * checkbox listener stores the chosen coupon code and balance, and the confirm button reads them
 * to send the payment.
 */
package com.dangdang.ReaderHD.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.adapter.PersonalGiftElecAdapter;
import com.dangdang.ReaderHD.domain.GiftElec;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.uiframework.MultiListView;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.Utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 礼券界面
 */
public class BookStoreCouponActivity extends BaseActivity {
	/**
	 * What-codes posted to mHandler; each value selects one branch of handleMessage, so a new code
	 * also needs a case there.
	 */
	private static final int MSG_WHAT_REFRESH = 0;
	private static final int MSG_WHAT_FAILED2LIST = 1;
	private static final int MSG_WHAT_FAILED2ACTIVITE = 2;
	private static final int MSG_WHAT_PAY_SUCCESS = 3;
	private static final int MSG_WHAT_PAY_FALIED = 4;
	private static final int MSG_WHAT_SUCCESS2ACTIVITE = 5;
	private static final int MSG_WHAT_GETDATA_DELAYED = 6;
	private static final int MSG_WHAT_SHOWLOADING = 7;
	private static final int MSG_WHAT_HIDELOADING = 8;
	private static final int MSG_WHAT_GET_DATA_NULL = 9;

	/**
	 * Aliases for the request actions; onCommandResult compares a reply's action to these with ==,
	 * so the reply must carry these same objects.
	 */
	private static final RequestConstant.DangDang_Method BindCoupon = RequestConstant.DangDang_Method.BindCoupon;
	private static final RequestConstant.DangDang_Method GetValidCoupon = RequestConstant.DangDang_Method.GetValidCoupon;
	private static final RequestConstant.DangDang_Method PayByCoupon = RequestConstant.DangDang_Method.PayByCoupon;

	/**
	 * Filled from a successful GetValidCoupon reply just before MSG_WHAT_REFRESH is posted; the
	 * handler then passes it to the adapter.
	 */
	private List<GiftElec> mDatas;
	private MultiListView mListView;
	private PersonalGiftElecAdapter mElecAdapter;
	private TextView mFailedTip;
	/**
	 * Read from the ENTRYGE_KEY extra, or -1 when the extra is absent; it picks where mCartId
	 * comes from and whether the confirm button shows.
	 */
	private int mEntry = 0;
	/** 从支付页面过来的分支情况，如果为3，则是只有一本书的情况。 */
	private int mFromSubmodle = 0;

	private View mActiviteContainer;
	private View mActiviteBottomContainer;
	private View mConfirm;
	private TextView mTipAsActivite;
	private View mArrowDown;
	private View mArrowUp;
	private EditText mAccount;
	private EditText mPwd;
	private View mActivite;
	private View backButton;
	/** '关闭' 按钮 */
	private View closeButton;
	private DDAplication mDangdangApplication;
	/**
	 * Cart id sent with bind and pay requests; when it is null or empty the bind area is hidden.
	 */
	private String mCartId;
	
	/** 选中的礼券卡号 **/
	private String mChooseCouponCode;
	/** 选中的礼券卡余额 **/
	private float  mCouponBalance;
	/**
	 * Order total as text from the application; handleAsBottomConfirm parses it with
	 * Float.valueOf, so a null or non-numeric value throws there.
	 */
	private String mIndentPrice;
	
	/**
	 * Checked coupon buttons. Each one arrived through mCheckedListener, so setChecked(false) in
	 * the clearing loop calls back and removes it during the loop; the copy-on-write list iterates
	 * a snapshot and avoids ConcurrentModificationException.
	 */
	private List<CompoundButton> mRadioList = new CopyOnWriteArrayList<CompoundButton>();
	final CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			handleOnCheckedChanged(buttonView, isChecked);
		}
	};

	final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.personal_gift_activate:
				handleAsActivite();
				break;
			case R.id.personal_giftactivate_arrowdown:
				handleAsShowActiviteLayout();
				break;
			case R.id.personal_giftactivate_arrowup:
				handleAsHideActiviteLayout();
				break;
			case R.id.personal_giftelec_submit:
				handleAsBottomConfirm();
				break;
			case R.id.personal_back_btn:
				BookStoreCouponActivity.this.finish();
				break;
				/* '关闭' 按钮 */
			case R.id.personal_close_btn:
				// Close sets RESULT_OK for the caller, while back finishes with no result set.
				setResult(Activity.RESULT_OK);
				BookStoreCouponActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Built with the no-argument constructor while the activity is created, so it is bound to that
	 * thread's Looper and messages posted from request callbacks run there.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case MSG_WHAT_REFRESH:
				mListView.setVisibility(View.VISIBLE);
				mFailedTip.setVisibility(View.GONE);
				mElecAdapter.setData(mDatas);
				break;
			case MSG_WHAT_FAILED2LIST:
				msgAsFailedList(msg);
				break;
			case MSG_WHAT_PAY_SUCCESS:
				hideLoading();
				mDangdangApplication.setCurrPayResultEntrane("gift_coupon");
				payFinishedToIndentTip();
				break;
			case MSG_WHAT_PAY_FALIED:
				hideLoading();
				sendMsg2Toast("支付失败！");
				break;
			case MSG_WHAT_SUCCESS2ACTIVITE:
				mAccount.setText("");
				mPwd.setText("");
				break;
			// Posted 300 ms after a successful bind so the list reloads and shows the newly bound
			// coupon.
			case MSG_WHAT_GETDATA_DELAYED:
				getData();
				break;
			case MSG_WHAT_SHOWLOADING:
				findViewById(R.id.personal_progressbar).setVisibility(View.VISIBLE);
				break;
			case MSG_WHAT_HIDELOADING:
				findViewById(R.id.personal_progressbar).setVisibility(View.GONE);
				break;
			case MSG_WHAT_GET_DATA_NULL:
				sendMsg2Toast(getString(R.string.personal_prompt_nonet));
				break;
			default:
				break;
			}
		}

		// An arg1 of 0 keeps the tip's current text; a resource id that cannot be set falls back
		// to giftelec_nodata.
		private void msgAsFailedList(final Message msg) {
			mListView.setVisibility(View.GONE);
			mFailedTip.setVisibility(View.VISIBLE);
			int resid = msg.arg1;
			if (resid != 0) {
				try {
					mFailedTip.setText(resid);
				} catch (Exception e) {
					e.printStackTrace();
					mFailedTip.setText(R.string.giftelec_nodata);
				}
			}
		}
	};

	@Override
	protected void onCreateImpl(final Bundle savedInstanceState) {
		setContentView(R.layout.hd_book_personal_giftelec);
		init();
		getData();
	}

	private void init() {
		Intent intent = getIntent();
		mEntry = intent.getIntExtra(EntryGE.ENTRYGE_KEY, -1);
		printLog("[init() mEntry=" + mEntry+ "]");
		mFromSubmodle = intent.getIntExtra("from_submodle", 0);
		initView();
	}

	private void initView() {
		mListView = (MultiListView) findViewById(R.id.personal_giftelec_listview);
		mFailedTip = (TextView) findViewById(R.id.personal_giftelec_failedtip);
		mActiviteContainer = findViewById(R.id.personal_gift_account_info);
		mActiviteBottomContainer = findViewById(R.id.personal_gift_bottomlayout);
		mTipAsActivite = (TextView) findViewById(R.id.personal_giftactivate_tip);
		mArrowDown = findViewById(R.id.personal_giftactivate_arrowdown);
		mArrowUp = findViewById(R.id.personal_giftactivate_arrowup);
		mAccount = (EditText) findViewById(R.id.personal_gift_account_text);
		mPwd = (EditText) findViewById(R.id.personal_gift_password_text);
		mActivite = findViewById(R.id.personal_gift_activate);
		mConfirm = findViewById(R.id.personal_giftelec_submit);
		TextView tipTv = ((TextView) findViewById(R.id.personal_giftelec_tip));
		tipTv.setText(Html.fromHtml(getString(R.string.giftelec_tip)));
		backButton = findViewById(R.id.personal_back_btn);
		closeButton = findViewById(R.id.personal_close_btn);
		
		mTipAsActivite.setText(R.string.giftelec_activite_new);

		backButton.setOnClickListener(mClickListener);
		closeButton.setOnClickListener(mClickListener);
		mArrowDown.setOnClickListener(mClickListener);
		mArrowUp.setOnClickListener(mClickListener);
		mActivite.setOnClickListener(mClickListener);
		mConfirm.setOnClickListener(mClickListener);

		// Set before getCartId, which reads the cart id from the application on the BOOK_PAY
		// branch.
		mDangdangApplication = (DDAplication) getApplication();
		
		getCartId();
		
		mIndentPrice = mDangdangApplication.getCurrIndentPrice();
		
		mElecAdapter = new PersonalGiftElecAdapter(getApplicationContext(), mEntry);
		// The listener is handed to the adapter before it is attached, so the first rows already
		// report checkbox changes.
		mElecAdapter.setCheckChangeListener(mCheckedListener);
		mListView.setAdapter(mElecAdapter);
		
		// 进行显示底部按钮
		psBottomBtn();
		// 设置礼券的激活绑定逻辑
		psActiviteLayout();
	}

	/**
	 * 获得CartId值
	 */
	private void getCartId() {
		// 支付入口过来
		if(mEntry == EntryGE.BOOK_PAY){
			mCartId = mDangdangApplication.getCurrIndentCardId();
		}
		else if(mEntry == EntryGE.FONT_PAY){
			// Comes from the "brought_CartId" extra; when the extra is absent the id is null and
			// psActiviteLayout hides the bind area.
			mCartId = getIntent().getStringExtra("brought_CartId");
		}
		else{
			// Any other entry, including -1 when no extra was passed, reads the cart id stored by
			// DROSUtility.
			mCartId = DROSUtility.getDataBaseCartId(getApplicationContext());
		}
		
	}

	/**
	 * 处理关于礼券的激活绑定逻辑
	 */
	private void psActiviteLayout() {
		// 如果缓存CartId值为空,那么就隐藏激活绑定区域！
		if(TextUtils.isEmpty(mCartId)){
			// Binding sends mCartId, so the account area stays hidden when there is no id to send.
			mActiviteContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * 根据入口设置底部确认按钮的显示
	 */
	private void psBottomBtn() {
		// Only MY_DDANG (0) hides confirm; a missing extra gives -1 and still shows it.
		if (mEntry != 0) {
			mConfirm.setVisibility(View.VISIBLE);
		} else {
			mConfirm.setVisibility(View.GONE);
		}
	}

	private void getData() {
		// The spinner shown here is hidden in the finally block of onCommandResult when the reply
		// arrives.
		showLoading();
		sendCommand(GetValidCoupon);
	}

	/**
	 * 激活礼券
	 * 
	 * @param accout
	 *            账号
	 * @param pwd
	 *            密码
	 */
	private void activiteCoupon(String accout, String pwd) {
		showLoading();
		String orderSource = mConfigManager.getChannelId();
		String cartId = mCartId;
		// The single-argument URLEncoder.encode uses the platform default charset; both values are
		// encoded because they go into request parameters.
		String couponCode = URLEncoder.encode(accout);
		String couponPsw = URLEncoder.encode(pwd);
		String permanentId = DROSUtility.getPermanentId();

		// The fixed strings are passed as they stand, in the positions that the BindCoupon command
		// expects.
		sendCommand(BindCoupon, orderSource, cartId, couponCode, couponPsw, "0","0", "109", permanentId);
	}
	
	/**
	 * Checkbox监听
	 * @param buttonView
	 * @param isChecked
	 */
	protected void handleOnCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The button's tag holds its adapter position as an Integer, and that position is used to
		// look up the coupon's code and balance.
		if(isChecked){
			int selectPos = (Integer) buttonView.getTag();
			GiftElec geElec = (GiftElec) mElecAdapter.getItem(selectPos);
			mChooseCouponCode = ((GiftElec)geElec).elecCode;
			mCouponBalance = ((GiftElec)geElec).elecAmount;
			printLog("[mChooseCouponCode" + mChooseCouponCode + ",selectPos=" + selectPos +"]");
			// 取消之前的选择
			for (CompoundButton button : mRadioList) {
				button.setChecked(false);
			}
			// Added after the loop, so the button just checked is not unchecked by it.
			mRadioList.add(buttonView);
		} else{
			// Unchecking only drops the button; the stored code and balance remain, so confirm
			// still uses the last checked coupon.
			mRadioList.remove(buttonView);
		}
	}
	
	/**
	 * 底部确认按钮方法 -->选择了某张礼券，进行下一步操作
	 */
	protected void handleAsBottomConfirm() {
	    
	    float icurrPrice = Float.valueOf(mIndentPrice);
		if (mChooseCouponCode == null || mChooseCouponCode.equals("")) {
			sendMsg2Toast("请选择支付礼券！");
			return;
		}
		
		// Balance is checked only when mFromSubmodle is 3: balance 20.0 with price 35.5 shows the
		// not-enough toast and returns, while other branches send the payment anyway.
		if(mCouponBalance < icurrPrice && mFromSubmodle == 3){
		    this.sendMsg2Toast(this.getString(R.string.giftcard_balance_notenough));
		    return;
		}
		
		showLoading();
		
		
		float currPrice = Float.valueOf(mIndentPrice);
		 //不限制精度，保留金额的全部位数
        MathContext v = MathContext.UNLIMITED;
        // Building from Float.toString gives the shortest decimal form, so "12.30" becomes float
        // 12.3 and is sent as "12.3", not the exact binary expansion 12.30000019073486328125.
        BigDecimal ab = new BigDecimal(Float.toString(currPrice), v);
        String indentPrice = ab.toPlainString();

		// 进行支付处理（付款方式为礼券）
		if(mFromSubmodle == 3){
		    //只有在闪电购才传入oneKeyBuy=true，表示直接跳转到选择支付方式。
		    sendCommand(PayByCoupon, mConfigManager.getChannelId(), mCartId,
	                mChooseCouponCode, "109&oneKeyBuy=true", indentPrice);
		    // Return keeps the second, ordinary payment request from being sent as well.
		    return;
		}
		// Every case except mFromSubmodle 3 sends "109" without the oneKeyBuy parameter.
		sendCommand(PayByCoupon, mConfigManager.getChannelId(), mCartId,
				mChooseCouponCode, "109", indentPrice);
	}

	/**
	 * 处理激活账号的逻辑。
	 */
	protected void handleAsActivite() {
		String accout = mAccount.getText().toString().trim();
		// An account that fails Utils.checkStr shows a toast and sends nothing; the password is
		// not checked and may be empty.
		if (!Utils.checkStr(accout)) {
		    sendMsg2Toast(R.string.giftcard_accout_null);
			return;
		}
		String pwd = mPwd.getText().toString().trim();
		activiteCoupon(accout, pwd);
	}

	/**
	 * 隐藏激活区域
	 */
	protected void handleAsHideActiviteLayout() {
		// Hiding the area brings back the down arrow; mArrowUp's visibility is not changed here.
		mActiviteBottomContainer.setVisibility(View.GONE);
		mArrowDown.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示激活区域
	 */
	protected void handleAsShowActiviteLayout() {
		mActiviteBottomContainer.setVisibility(View.VISIBLE);
		mArrowDown.setVisibility(View.GONE);
	}

	/**
	 * 付款成功后进行统计并返回上一页面
	 */
	private void payFinishedToIndentTip(){
		// 进行umeng统计
		UmengStatistics.onEvent(this, "pay_success");
		// Leaves through onBackPressed, the same way the back key does.
		onBackPressed();
	}
	
	@Override
	public void onCommandResult(final Command.CommandResult result) {
		printLog("[onCommandResult() result = " + result + "]");
		try {
			RequestConstant.DangDang_Method action = result.getCommand().getAction();
			Command.ResultExpCode resultCode = result.getResultCode();
			if (result.getResultType() == Command.CommandResult.ResultType.Success) {
				// 获取礼券列表
				if (GetValidCoupon == action) {
					handleSuccessAsGetValidCoupon(result, resultCode);
				}
				// 激活
				else if (BindCoupon == action) {
					handleSuccessAsBindCoupon(result, resultCode);
				}
				// 使用礼券支付
				else if (PayByCoupon == action) {
					if (resultCode.getResultStatus()) {
						mHandler.sendEmptyMessage(MSG_WHAT_PAY_SUCCESS);
					} else {
						mHandler.sendEmptyMessage(MSG_WHAT_PAY_FALIED);
					}
				}
			}else {
			    // The no-network toast is shown for every failed reply before the per-action
			    // handling, so a failed list load also shows the failure tip.
			    sendMsg2Toast(R.string.personal_prompt_nonet);
			    if (GetValidCoupon == action) {
                    handleFailedAsGetValidCoupon(result, resultCode);
                }
                else if(BindCoupon == action){
                    // A failed bind posts MSG_WHAT_GET_DATA_NULL, which the handler shows as a
                    // no-network toast.
                    handleFailedResult(result,action);
                }else if(PayByCoupon == action){
                    hideLoading();
                }
				printLog(" CommandResult=failed" + result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			hideLoading();
		}
	}
	
	private void handleFailedResult(Command.CommandResult result,
            RequestConstant.DangDang_Method action) {
        if(action == BindCoupon){
            mHandler.sendEmptyMessage(MSG_WHAT_GET_DATA_NULL);
        }
        
    }

	private void handleSuccessAsGetValidCoupon(Command.CommandResult result,
			Command.ResultExpCode resultCode) {
		// A success status with a null result leaves the list and tip as they were.
		if (resultCode.getResultStatus()) {
			Object obj = result.getResult();
			// 更新数据
			if (obj != null) {
				mDatas = (List<GiftElec>) obj;
				mHandler.sendEmptyMessage(MSG_WHAT_REFRESH);
			}
		} else {
			handleFailedAsGetValidCoupon(result, resultCode);
		}
	}

	private void handleSuccessAsBindCoupon(Command.CommandResult result,
			Command.ResultExpCode resultCode) {
		// On success the fields are cleared and the reload is queued 300 ms after the clearing
		// message.
		if (resultCode.getResultStatus()) {

		    sendMsg2Toast(R.string.giftelec_activitesuccess);
			mHandler.sendEmptyMessage(MSG_WHAT_SUCCESS2ACTIVITE);
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_WHAT_GETDATA_DELAYED;
			// 延迟300ms后重新获取礼券列表
			mHandler.sendMessageDelayed(msg, 300);
		} else {
			handleFailedAsBindCoupon(result, resultCode);
		}
	}

	/**
	 * get礼券失败处理
	 * @param result
	 * @param resultCode
	 */
	private void handleFailedAsGetValidCoupon(Command.CommandResult result,
			Command.ResultExpCode resultCode) {
		// The error code from the reply picks the tip text, and it travels to the handler in arg1.
		String errorCode = resultCode.errorCode;
		int residAsTip = reGetValidCouponErrorCode(errorCode);
		Message msg = Message.obtain();
		msg.what = MSG_WHAT_FAILED2LIST;
		msg.arg1 = residAsTip;
		mHandler.sendMessage(msg);
	}

	/**
	 * 绑定礼券失败的处理
	 * @param result
	 * @param resultCode
	 */
	private void handleFailedAsBindCoupon(Command.CommandResult result,
			Command.ResultExpCode resultCode) {
		String errorCode = resultCode.errorCode;
		int resid = reBindCouponErrorCode(errorCode);
		sendMsg2Toast(resid);
	}
	
	/**
	 * The literals come first in equals, so a null code is allowed. Example: "10" maps to
	 * giftelec_nodata, "-1001" to personal_failed, and null or unknown codes keep
	 * personal_prompt_nonet; the result is never 0.
	 */
	private int reGetValidCouponErrorCode(String errorCode) {
		int resid = R.string.personal_prompt_nonet;
		if ("2".equals(errorCode)) {
		    /** 订单状态错误 1参数错误 */
			resid = R.string.giftelec_nodata;
		} else if ("10".equals(errorCode)) {
		    /** 查询礼券无数据 */
		    resid = R.string.giftelec_nodata;
		}else if("-1003".equals(errorCode) || "200".equals(errorCode) || "-1001".equals(errorCode)){
		    resid = R.string.personal_failed;
		}
		return resid;
	}
	
	/**
	 * 绑定礼券
	 * @param errorCode errorCode
	 * @return int resid
	 */
	private int reBindCouponErrorCode(String errorCode) {
        // Unknown or null codes keep giftelec_activatefail_all; for example "5" maps to
        // giftelec_noexist and "100" to giftelec_activitefailed.
        int resid = R.string.giftelec_activatefail_all;
        if ("2".equals(errorCode)) {
            /** 订单状态错误 1参数错误 */
            resid = R.string.giftelec_nodata;
        } else if ("5".equals(errorCode)) {
            /** 礼券不存在或激活码错误 */
            resid = R.string.giftelec_noexist;
        } else if ("100".equals(errorCode)) {
            /** 礼券包含多个面值 */
            resid = R.string.giftelec_activitefailed;
        }else if("-1003".equals(errorCode) || "200".equals(errorCode) || "-1001".equals(errorCode)){
        	resid = R.string.giftelec_activitefailed;
        }
        return resid;
    }
	
	private void showLoading() {
		// Sent through mHandler so that callers on any thread change the progress bar on the
		// handler's thread.
		mHandler.sendEmptyMessage(MSG_WHAT_SHOWLOADING);
	}

	private void hideLoading() {
		mHandler.sendEmptyMessage(MSG_WHAT_HIDELOADING);
	}

	
	@Override
	protected void onDestroyImpl() {
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the page's resume and pause to the Umeng statistics library.
		UmengStatistics.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UmengStatistics.onPause(this);
	}
	
	/**页面分支管理*/
	public static class EntryGE {
		public static final int MY_DDANG = 0;
		public static final String ENTRYGE_KEY = "entryge_key";
		public static final int BOOK_PAY = 1;
		public static final int FONT_PAY = 2;
		public static final int REQUESTCODE_MYDDANG = 11;
	}
}
