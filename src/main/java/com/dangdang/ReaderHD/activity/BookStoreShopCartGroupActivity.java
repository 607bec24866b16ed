/*
 * Hosts the shopping cart screen in a frame container and controls a shared progress overlay.
 * onCreateImpl looks up the container before starting BookStoreShopCartActivity, because
 * initContainer returns that field.
 */
package com.dangdang.ReaderHD.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseGroupStoreActivity;
import com.dangdang.ReaderHD.R;

public class BookStoreShopCartGroupActivity extends BaseGroupStoreActivity {

	private FrameLayout containerView;
	
	private final int MSG_SHOW_LOADING = 1;
	private final int MSG_HIDE_LOADING = 2;

	@Override
	protected void onCreateImpl(Bundle savedInstanceState) {
		setContentView(R.layout.hd_book_store_shopcart_group);
		containerView = (FrameLayout) findViewById(R.id.shopcart_container);
		startShopcart();
	}

	private void startShopcart() {
		Intent intent = new Intent(this, BookStoreShopCartActivity.class);
		// Both extra arguments are passed as -1.
		nextActivity(intent, -1, -1);
	}

	@Override
	protected ViewGroup initContainer() {
		return containerView;
	}

	@Override
	protected void onDestroyImpl() {
	}
	
	/**
	 * The text is set at once, a short wait message when isWhole is false and a data-loading
	 * message when true, while showing the overlay goes through mHandler.
	 */
	public void showLoading(boolean isWhole){
		FrameLayout progress = ((FrameLayout) findViewById(R.id.category_progressbar));
		TextView progress_text=(TextView) progress.findViewById(R.id.progress_text);
		if (false==isWhole) {
			progress_text.setText("请稍后...");
		}else{
			progress_text.setText("数据加载中...");
		}
		mHandler.sendEmptyMessage(MSG_SHOW_LOADING);
	}
	
	public void hideLoading(){
		mHandler.sendEmptyMessage(MSG_HIDE_LOADING);
	}
	
	/**
	 * Show and hide both go through this handler, so visibility changes are applied in the order
	 * they were requested.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_LOADING:
				findViewById(R.id.category_progressbar).setVisibility(View.VISIBLE);
				break;

			case MSG_HIDE_LOADING:
				findViewById(R.id.category_progressbar).setVisibility(View.GONE);
				break;
			}
		}
	};
}
