/*
 * Sets up the one-key purchase variant of the shared pay screen. register stores the cart id and
 * source code 3, and view creation records that cart id in the application and builds the list
 * through loadResListModule and initList. Four pay options feed mClickListener. The
 * brought_pay_alix and brought_pay_brilavia paths collect product ids and names from mListMap and
 * hand off to payCommitProgress.
 */
package com.dangdang.ReaderHD.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;

import java.util.ArrayList;

public class BookShopCartGetOneKeyPayFragment extends BookShopCartGetPayFragment {
   
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.hd_book_store_one_key_pay_info, container, false);
		mContext = getActivity();
		initUI(mContentView);
		return mContentView;
	}
	
	
	public void register(String cartId){
		mCartId = cartId;
		mFromSubmodle = 3;
	}
	
	private void initUI(final View parent) {
		mDDAplication = (DDAplication) mContext.getApplication();
		mToken = mAccountManager.getToken();
		if (mToken == null) {
			mToken = "";
		}
		mDDAplication.setCurrIndentCardId(mCartId);
	
		setTitle(R.string.tab_product_one_key_buy);
		loadResListModule(parent);

	}
	
	/**
	 * Replaces mListMap with an empty list bound to the adapter, which shows each row's "bookName"
	 * and "price". The pay handlers also read "productId" from each row.
	 */
	protected void initList(final View parent) {
	
		mListMap = new ArrayList<>();
		mSimpleAdapter = new SimpleAdapter(mContext, mListMap,
				R.layout.bs_shopcart_order_item, new String[] { "bookName",
						"price" },new int[] { R.id.bs_order_item_book_name,
						R.id.bs_order_item_book_price});
		ListView listView = (ListView) parent.findViewById(R.id.jw_book_brought_pay_list);
		listView.setAdapter(mSimpleAdapter);

		listView.setOnItemClickListener(mItemOnClick);
		
		LinearLayout payalixLayout = (LinearLayout) parent.findViewById(R.id.brought_pay_alix);
		payalixLayout.setOnClickListener(mClickListener);
		
		LinearLayout payqmoneyLayout = (LinearLayout) parent.findViewById(R.id.brought_pay_brilavia);
		payqmoneyLayout.setOnClickListener(mClickListener);
		
		LinearLayout payGiftLayout = (LinearLayout) parent.findViewById(R.id.brought_one_key_pay_gift);
		payGiftLayout.setOnClickListener(mClickListener);
		
		LinearLayout payCouponLayout = (LinearLayout) parent.findViewById(R.id.brought_one_key_pay_coupon);
		payCouponLayout.setOnClickListener(mClickListener);
		
		
	}
	
	/**
	 * mtotalMoney must parse as a number, or Double.valueOf throws. Gift card and coupon run only
	 * when the total is above 0. Alipay and Brilavia always proceed, but set mthirdPayIndex only
	 * when the total is above 0.
	 */
	final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The price is stored before the branch, so it is recorded even when a gift or coupon
			// tap does nothing.
			mDDAplication.setCurrIndentPrice(mtotalMoney);
			switch (v.getId()) {
			case R.id.brought_pay_alix:
				if(Double.valueOf(mtotalMoney) > 0){
					mthirdPayIndex = 1;
				}
				callAlixPay();
				break;
			case R.id.brought_pay_brilavia:
				if(Double.valueOf(mtotalMoney) > 0){
					mthirdPayIndex = 2;
				}
				callBrilaviaPay();
				break;
			case R.id.brought_one_key_pay_gift:
				if(Double.valueOf(mtotalMoney) > 0){
					getGiftCardBalance();
				}
				break;
			case R.id.brought_one_key_pay_coupon:
				if(Double.valueOf(mtotalMoney) > 0){
					callGiftCoupon();
				}
				break;
			}
		}
	};
	
	private void callAlixPay() {
		// Only the exact strings "0", "0.0" and "0.00" set mIsPayAll. For example, "0.000" leaves
		// it as it was, and nothing here resets it to false.
		if (mtotalMoney.equals("0") || mtotalMoney.equals("0.0") || mtotalMoney.equals("0.00")) {
			mIsPayAll = true;
		}
		
		mProductInfo = new ArrayList<String>();
		mProductNameInfo = new ArrayList<String>(); 
		// 组装商品id
		for (int i = 0; i < mListMap.size(); i++) {
			String productId = (String) mListMap.get(i).get("productId");
			mProductInfo.add(productId);
			String productName = (String) mListMap.get(i).get("bookName");
			mProductNameInfo.add(productName);
		}
		payCommitProgress();
	}

	private void callBrilaviaPay() {
		if (mtotalMoney.equals("0") || mtotalMoney.equals("0.0") || mtotalMoney.equals("0.00")) {
			mIsPayAll = true;
		}
		mProductInfo = new ArrayList<String>();
		mProductNameInfo = new ArrayList<String>(); 
		// 组装商品id
		for (int i = 0; i < mListMap.size(); i++) {
			String productId = (String) mListMap.get(i).get("productId");
			mProductInfo.add(productId);
			String productName = (String) mListMap.get(i).get("bookName");
			mProductNameInfo.add(productName);
		}
		
		payCommitProgress();
	}

	/**
	 * The public entry that builds the list; because it calls initList, a subclass override of
	 * initList changes what gets loaded.
	 */
	public void loadResListModule(View parent) {
		initList(parent);
	}
}
