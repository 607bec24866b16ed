/*
 * Sets up the shared pay screen for a font purchase. register stores the cart id and source code 4
 * before the view is built, and initUI then records the cart id in the application, sets the title
 * and loads the list module.
 */
package com.dangdang.ReaderHD.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;

public class BookShopCartGetFontPayFragment extends BookShopCartGetPayFragment {
   
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.hd_book_store_font_pay_info, container, false);
		mContext = getActivity();
		initUI(mContentView);
		return mContentView;
	}
	
	
	public void register(String cartId){
		mCartId = cartId;
		mFromSubmodle = 4;
	}
	private void initUI( final View parent) {
		mDDAplication = (DDAplication)mContext.getApplication();
		// A missing token is stored as "" so mToken is never null.
		mToken = mAccountManager.getToken();
		if(mToken == null){
			mToken = "";
		}
		
		mDDAplication.setCurrIndentCardId(mCartId);
		
		setTitle(R.string.font_buy1);
		loadResListModule(parent);
	}
	

}
