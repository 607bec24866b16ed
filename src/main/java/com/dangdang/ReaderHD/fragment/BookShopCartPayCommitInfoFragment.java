/*
 * Shows the confirmation screen after a cart order is submitted: it reads the server's order JSON,
 * fills in the order number, item count, total and, for split orders, one line per package, and
 * stores the payable amount and order id on the application object. initRegister must run before
 * the view is built, because onCreateViewImpl calls initUI, which calls loadResListModule, and
 * that reads mJsonObject and mSubModule. In sub-module 0 with a nonzero payable amount, GotoIndent
 * prepares an Intent to the indent activity and hands it to the host. The pay button and the
 * back/close dialog then launch that Intent through startGotoIndent. The continue link broadcasts
 * Action_Continue_Buy and closes the host.
 */
package com.dangdang.ReaderHD.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookStoreShopCarIndentActivity;
import com.dangdang.ReaderHD.activity.BookStoreShopCartPayActivity;
import com.dangdang.ReaderHD.uiframework.CommonDialog;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.SystemLib;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提交加购成功界面
 * 
 */
public class BookShopCartPayCommitInfoFragment extends
		BookStoreShopCartPayActivity.BasePayFragment {

	/**
	 * Inflated root of this screen; loadResListModule finds its views here, so it has to be set
	 * before that method runs.
	 */
	public View mContentView;

	/**
	 * Broadcast action sent, just before the host finishes, when the user taps the
	 * continue-shopping link.
	 */
	public static final String Action_Continue_Buy = "dangdangHD.action.payCommit.continue";

	/**
	 * Host activity, taken in onCreateViewImpl; several methods cast it to
	 * BookStoreShopCartPayActivity, so the fragment only works inside that host.
	 */
	private Activity mContext = null;

	private View backButton, closeButton;

	// 显示图书信息
	protected ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
	protected SimpleAdapter mSimpleAdapter;
	protected ConfigManager mConfigManager;
	/**
	 * 0 selects the online-payment texts, pay button and exit confirmation; any other value shows
	 * pay-on-delivery or split-package texts and exits without asking.
	 */
	protected int mSubModule = 0;
	protected JSONObject mJsonObject;
	protected String mToken;

	/**
	 * Comes from "parent_id" when the order was split, otherwise from "order_id".
	 */
	private String orderId = "";// 返回的父订单id
	private String surplusPrice = ""; // 返回的剩余订单价格

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		printLog("[ onCreate() ]");
	}

	@Override
	public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		printLog(" [ onCreateView() inflater=" + inflater + ", container="
				+ container + "]");
		mContentView = inflater.inflate(
				R.layout.hd_shopcart_pay_commit_info, container, false);
		// Must be set before initUI, which uses it for the application, the host buttons and the
		// casts.
		mContext = getActivity();
		initUI(mContentView);
		return mContentView;
	}

	private void initUI(View parent) {
		mDDAplication = (DDAplication) mContext.getApplication();
		// A null token is replaced by an empty string so the Intent extra built later is never
		// null.
		mToken = mAccountManager.getToken();
		if (mToken == null) {
			mToken = "";
		}
		// These buttons are looked up in the host activity's layout, not in mContentView.
		backButton = mContext.findViewById(R.id.shopcart_back_btn);
		closeButton = mContext.findViewById(R.id.shopcart_close_btn);
		backButton.setOnClickListener(clickListener);
		closeButton.setOnClickListener(clickListener);
		// Only sub-module 0 registers this fragment's name with the host; otherwise the name is
		// cleared.
		if(mSubModule == 0){
			((BookStoreShopCartPayActivity) mContext).setCurrentFragmentName("BookShopCartPayCommitInfoFragment");
		}else{
			((BookStoreShopCartPayActivity) mContext).setCurrentFragmentName("");
		}
		
		loadResListModule(parent);
	}

	//初始化页面需要的数据
	public void initRegister(int subModule, JSONObject jsonObject) {
		mSubModule = subModule;
		mJsonObject = jsonObject;
	}
	
	private DDAplication mDDAplication;
	
	/**
	 * Builds the next-step Intent without starting it; it is kept in mIntent and passed to the
	 * host for startGotoIndent to launch later.
	 */
	private void GotoIndent(String ordeId, String priceAll) {
		int prevChosePayMethod = mDDAplication.getPrevChosePayMethod();
		mDDAplication.setCurrPayEntrance("");
		Intent intent = new Intent(mContext, BookStoreShopCarIndentActivity.class);
		intent.putExtra("to_indent", "self_to_indent");
		intent.putExtra("mobileInternetIndex", prevChosePayMethod);
		intent.putExtra("mobileInternetPrice", priceAll);
		intent.putExtra("mobileInternetOrdeId", ordeId);
		intent.putExtra("mobileInternetToken", mToken);
		JSONArray cart_items = mJsonObject.optJSONArray("cart_items");
		// 将图书信息保存起来
		ArrayList<String> productInfo = new ArrayList<String>();
		// Collects each cart item's product_id in cart order, using an empty string when it is
		// missing.
		for (int i = 0; i < cart_items.length(); i++) {
			String productId = cart_items.optJSONObject(i).optString("product_id", "");
			productInfo.add(productId);
		}
		intent.putStringArrayListExtra("brought_book_info", productInfo);
		
		ArrayList<String> productNameInfo = new ArrayList<String>();
		for (int i = 0; i < cart_items.length(); i++) {
			String product_name = cart_items.optJSONObject(i).optString("product_name", "");
			String bookName = product_name;
			// Cuts the name at the last "(电子书)" marker, so "Title(电子书)" becomes "Title"; names
			// without the marker are kept whole.
			int index = product_name.lastIndexOf("(电子书)");
			if (index != -1) {
				bookName = product_name.substring(0, index);
			}
			productNameInfo.add(bookName);
		}
		intent.putStringArrayListExtra("brought_book_name", productNameInfo);
				
		if (intent != null) {
			mIntent = intent;
			((BookStoreShopCartPayActivity) mContext).setCurrentCommitIntent(mIntent);
		}
	}
	
	//点击后跳转下一步
	private Intent mIntent = null;
	
	/**
	 * Does nothing unless GotoIndent ran first, which only happens in sub-module 0 with a nonzero
	 * payable amount; after launching, it closes the host so the user cannot return to this
	 * screen.
	 */
	private void startGotoIndent() {
		if (mIntent != null) {
			startActivity(mIntent);
			mContext.finish();			
		}
	}

	/**
	 * Back and close share this handler; in sub-module 0 they show a confirmation dialog,
	 * otherwise they close the host directly.
	 */
	final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final CommonDialog dialog = new CommonDialog(mContext,
					R.style.dialog_commonbg);
			switch (v.getId()) {
			case R.id.shopcart_back_btn:
			case R.id.shopcart_close_btn:
				if(mSubModule == 0){
                    dialog.setInfo("您的订单已生成，点击确定将不能继续支付，完成支付请登陆www.shop.example");
					// The sure button resumes payment, while the cancel button, labelled with the
					// Ensure string, leaves without paying.
					dialog.setSureButtonText("继续支付");
					dialog.setTitleIcon(R.drawable.tip_waring);
					dialog.setCancleButtonText(mContext.getResources().getString(R.string.Ensure));
					dialog.setOnSureClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View paramView) {
                            // The login check repeats on every tap; with an invalid token a tip is
                            // shown and the dialog stays open.
                            if (!mAccountManager.checkTokenValid()) {
                                SystemLib.showTip(mContext, R.string.jw_string_no_login);
                            } else {
								startGotoIndent();
                                // 跳转要放在dismiss前面
                                dialog.dismiss();
                            }

                        }
                    });
					dialog.setOnCancleClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View paramView) {
							// Cancelling finishes the host, which abandons the payment step.
							mContext.finish();
                            dialog.dismiss();
                        }
                    });
					dialog.show();
				}else{
					mContext.finish();
				}
				break;
			}
		}
	};

	/**
	 * Fills every data view from mJsonObject, stores the price and order id on the application,
	 * and wires the pay and continue actions.
	 */
	public void loadResListModule(View parent) {
        LinearLayout amount_layout = (LinearLayout) mContentView.findViewById(R.id.product_amount_layout);
        LinearLayout money_layout = (LinearLayout) mContentView.findViewById(R.id.product_money_layout);
        boolean is_have_part_order = mJsonObject.optBoolean("have_part_order");
		if(is_have_part_order){
			orderId = mJsonObject.optString("parent_id");
			mListMap = new ArrayList<HashMap<String, Object>>();
			String infoList = mJsonObject.optString("order_info"); //以分号“;”分割多个子订单信息
			// Each ';'-separated entry needs three comma fields, for example "1,12.00,X" becomes
			// "包裹1将于X，您需支付：¥12.00": field 0 is the package, field 2 the time text and field 1 the
			// amount.
			String[] cert = infoList.split(";");
			 for(int i = 0; i < cert.length; i++) {  
				 String[] certA = cert[i].split(",");
				 HashMap<String, Object> hashMap = new HashMap<String, Object>(
							2);
				 hashMap.put("bookName", "包裹"+certA[0]+"将于"+certA[2]+"，您需支付：¥"+certA[1]);
                 mListMap.add(hashMap);
			 }
        //构建Adapter
			 mSimpleAdapter = new SimpleAdapter(mContext,
						mListMap, R.layout.book_store_paper_commit_item,
						new String[] { "bookName" }, new int[] {
								R.id.bs_reslist_item_book_name});

			 // The package list is shown only for split orders.
			 ListView listView = (ListView) mContentView
						.findViewById(R.id.jw_book_brought_pay_list);
			 listView.setDividerHeight(0);
			 listView.setAdapter(mSimpleAdapter);
			 listView.setVisibility(View.VISIBLE);
        }else{
            orderId = mJsonObject.optString("order_id");
        }
        
		// 显示图书数量与价格
		TextView allAmount = (TextView) mContentView.findViewById(R.id.product_all_amount);
		allAmount.setText(mJsonObject.optString("cart_count"));
		TextView allMoney = (TextView) mContentView.findViewById(R.id.product_money_all);		
		String priceAll = mJsonObject.optString("total");
		//信息传递，为去支付、去结账页面提供依据
		surplusPrice  = mJsonObject.optString("payable");
		allMoney.setText("¥" + priceAll);
        // Kept on the application object so other payment screens can read the current order.
        mDDAplication.setCurrIndentPrice(surplusPrice);
        mDDAplication.setCurrIndentOrderId(orderId);

        //显示订单号
        TextView OrderId = (TextView) mContentView.findViewById(R.id.order_Id);
        SpannableStringBuilder style;
        String str = "";
        if (mSubModule == 0) {
			// The zero check compares strings, so only "0", "0.0" and "0.00" count as paid;
			// "0.000" would still show the pay prompt.
			if(!surplusPrice.equals("0") && !surplusPrice.equals("0.0") && !surplusPrice.equals("0.00")){
				str = "您的订单" + (orderId) + "已提交，请进行在线支付！";	
			}else{
				str = "您的订单" + (orderId) + "已经支付完成！";	
			}
        } else {
        	if(is_have_part_order){
        		amount_layout.setVisibility(View.GONE);
        		money_layout.setVisibility(View.GONE);
        		str = "您的订单" + (orderId) + "已提交，本订单将分为多个包裹发货！";
        	}else{
        		str = "您的订单" + (orderId) + "已提交，请在快递人员交付商品时支付"
        				+ priceAll + "元！";
        	}
        }

        // Colours the text between the first "单" and the first "已", which is the order id; for
        // "您的订单123已提交…" start is 4 and end is 7, so "123" turns red.
        int startPos = str.indexOf("单") + 1;
        int endPos = str.indexOf("已");
        style = new SpannableStringBuilder(str);
        style.setSpan(
        		new ForegroundColorSpan(0xffDC202A),
        		startPos,
        		endPos,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        OrderId.setText(style);
        // The pay button appears only in sub-module 0 when an amount is due, using the same zero
        // check as the message above.
        if(mSubModule == 0){
        //		判断订单状态，选择跳转的结算界面
			if(!surplusPrice.equals("0") && !surplusPrice.equals("0.0") && !surplusPrice.equals("0.00")){
				Button payCommit = (Button) mContentView.findViewById(R.id.btn_action_pay_final);
				payCommit.setVisibility(View.VISIBLE);
				// The Intent is prepared here, so both this button and the exit dialog's
				// continue-payment button can launch it.
				GotoIndent(orderId, surplusPrice);
				View.OnClickListener mBtnPayCommit = new View.OnClickListener() {
					public void onClick(View v) {
						if (!mAccountManager.checkTokenValid()) {
                            SystemLib.showTip(mContext,R.string.jw_string_no_login);
                        } else {
							startGotoIndent();
						}
						
					}
				};
				payCommit.setOnClickListener(mBtnPayCommit);
			}
		}
		
		// The continue-shopping link is wired in every mode.
		LinearLayout payContinue = (LinearLayout) mContentView.findViewById(R.id.brought_continue);
		View.OnClickListener mBtnPayContinue = new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(Action_Continue_Buy);
				mContext.sendBroadcast(intent);
				mContext.finish();
			}
		};
		payContinue.setOnClickListener(mBtnPayContinue);
		
	}//loadResListModule

	/**
	 * Only logs; the fragment keeps no resources that need releasing.
	 */
	@Override
	public void onDestroyImpl() {
		printLog(" onDestroyImpl() ");
	}

}//class
