/*
 * Hosts the search screen inside this group's frame container: onCreateImpl reads the
 * "search_bundle" extra and hands it unchanged to a BookStoreSearchActivity started through
 * nextActivity, and initContainer returns the frame found by onCreateImpl.
 */
package com.dangdang.ReaderHD.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dangdang.ReaderHD.BaseGroupStoreActivity;
import com.dangdang.ReaderHD.R;

public class BookStoreSearchGroupActivity extends BaseGroupStoreActivity {

	private ViewGroup containerView = null;

	@Override
	protected void onCreateImpl(Bundle savedInstanceState) {
		setContentView(R.layout.hd_book_store_search_group);
		containerView = (FrameLayout) findViewById(R.id.search_container);
		// 获取搜索Bundle
		Bundle bundle = this.getIntent().getBundleExtra("search_bundle");
		startSearch(bundle);
	}

	private void startSearch(Bundle bundle) {
		Intent intent = new Intent(this, BookStoreSearchActivity.class);
		intent.putExtra("search_bundle", bundle);
		nextActivity(intent, null, null);
	}

	@Override
	protected void onDestroyImpl() {
	}

	@Override
	protected ViewGroup initContainer() {
		return containerView;
	}
}
