/*
 * Fills a horizontal row with one view per book from an adapter that must be set with setmAdapter
 * first. Tapping a book logs a statistics event and opens BookStoreDetailActivity for that book.
 * The Context passed in must be a BookShelfActivity, because the launch casts it.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dangdang.ReaderHD.activity.BookShelfActivity;
import com.dangdang.ReaderHD.activity.BookStoreDetailActivity;
import com.dangdang.ReaderHD.adapter.BookShelfRecommendBookAdapter;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.DangdangConfig;

import java.util.HashMap;

/**
 * 书架
 */
public class BookShelfRecommendLayout extends LinearLayout {
	private BookShelfRecommendBookAdapter mAdapter;

	public void setmAdapter(BookShelfRecommendBookAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}

	private Context mContext;

	public BookShelfRecommendLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	// 获取封面
	public void requestRecommendCover() {
		// Calls getView for every position and throws the views away, so only the adapter's side
		// effects of building a view take place.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			mAdapter.getView(i, null, null);

		}
	}

	/**
	 * 添加每个单本书籍推荐图书
	 */
	public void addRecommendView() {
		// Adds new views on each call without removing old ones, so calling it twice shows every
		// book twice.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			SingleBook book = (SingleBook) mAdapter.getItem(i);
			View view = mAdapter.getView(i, null, null);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					UmengStatistics.onEvent(mContext, "bookshelf_recommend");
					startBookPageActivity(book);
				}
			});
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.addView(view, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}

	}

	public void startBookPageActivity(SingleBook book) {
		// 跳转到书籍详情
		BookStoreDetailActivity.BookInfoObject moduleDetail = new BookStoreDetailActivity.BookInfoObject();
		// The detail screen receives the product id, an empty pid, the cover or an empty string
		// when it is null, and an EXTERNAL origin. These are wrapped in a BookInfoObject and
		// stored as a Serializable under "book_object".
		HashMap<String, Object> hashMap = new HashMap<String, Object>(3);
		hashMap.put("productId",
				book.getProductId());
		hashMap.put("pid", "");
		hashMap.put("cover", (book.getCover() == null ? "" : book.getCover()));
		hashMap.put("fromModle", DangdangConfig.FromStyle.EXTERNAL);
		moduleDetail.mHashMap = hashMap;
		Intent intent = new Intent(mContext,
				BookStoreDetailActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("book_object",
				moduleDetail);
		intent.putExtras(mBundle);
		((BookShelfActivity) mContext).startActivity(intent);
	}
}
