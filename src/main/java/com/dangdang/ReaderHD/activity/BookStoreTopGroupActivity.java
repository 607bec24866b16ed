/*
 * Hosts BookStoreTopActivity inside its FrameLayout and owns the progress bar the child toggles.
 * onCreateImpl finds the container before startTop launches the child through nextActivity, and
 * initContainer returns that container. showLoading and hideLoading post messages to a Handler, so
 * the progress bar visibility always changes on the handler's thread.
 */
package com.dangdang.ReaderHD.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dangdang.ReaderHD.BaseGroupStoreActivity;
import com.dangdang.ReaderHD.R;

/**
 * 类介绍：Group容器
 */
public class BookStoreTopGroupActivity extends BaseGroupStoreActivity {

	private FrameLayout mContainerView;
	private final int MSG_SHOW_LOADING = 1;
	private final int MSG_HIDE_LOADING = 2;

	@Override
	protected void onCreateImpl(Bundle savedInstanceState) {
		setContentView(R.layout.hd_book_store_top_group);

		mContainerView = (FrameLayout) findViewById(R.id.top_container);
		startTop();
	}

	private void startTop() {
		Intent intent = new Intent(this, BookStoreTopActivity.class);
		nextActivity(intent, -1, -1);
	}

	@Override
	protected ViewGroup initContainer() {
		return mContainerView;
	}

	@Override
	protected void onDestroyImpl() {

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * messages from any thread are handled there.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_LOADING:
				findViewById(R.id.top_progressbar).setVisibility(View.VISIBLE);
				break;
			case MSG_HIDE_LOADING:
				findViewById(R.id.top_progressbar).setVisibility(View.GONE);
				break;

			// Any other message code is ignored.
			default:
				break;
			}
		}
	};

	public void showLoading() {
		handler.sendEmptyMessage(MSG_SHOW_LOADING);
	}

	public void hideLoading() {
		handler.sendEmptyMessage(MSG_HIDE_LOADING);
	}

}
