/*
 * Shows a grid of paper books and opens a book's detail page when one is tapped. Callers push data
 * through addData or clearData; these only store values and post a message, and the Handler then
 * updates the adapter and grid on the thread that created the fragment. Either a grid item click
 * or the adapter's own click listener leads to startProductDetail, which sends productId and cover
 * to BookStoreDetailActivity. onCreateViewImpl must run before setType or any handled message,
 * because mGridAdapter and mGridview are created there.
 */
package com.dangdang.ReaderHD.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dangdang.ReaderHD.BaseFragment;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookStoreDetailActivity;
import com.dangdang.ReaderHD.adapter.BookPaperGridAdapter;
import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.SinglePaperBook;
import com.dangdang.ReaderHD.uiframework.MGridView;

import java.util.HashMap;
import java.util.List;

public class BookPaperListFragment extends BaseFragment {

	private MGridView mGridview;
	private BookPaperGridAdapter mGridAdapter;

	/**
	 * Holds the list from the latest addData; the handler reads this field when the message runs,
	 * not the value it had when the message was sent.
	 */
	private List<SinglePaperBook> sBooks = null;
	private int mDataCount = 0;

	final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			printLog("[ onItemClick position=" + position + "]");

			// Cells tagged "tag_loading" are ignored, so tapping one never calls getItem or opens
			// a detail page.
			if (!"tag_loading".equals(view.getTag())) {
				SinglePaperBook sBook = (SinglePaperBook) mGridAdapter
						.getItem(position);
				startProductDetail(sBook);
			}
		}
	};

	/**
	 * Given to the adapter in onCreateViewImpl; the clicked view's tag must be the SinglePaperBook
	 * to open, or the cast fails.
	 */
	final View.OnClickListener mToClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SinglePaperBook sBook = (SinglePaperBook) v.getTag();
			startProductDetail(sBook);
		}
	};

	private final int MSG_GRIDVIEW_NOTIFY = 0;
	private final int MSG_CLEAR_DATA = 1;

	/**
	 * Both branches set the adapter's and the grid's data count to the same value, so the two stay
	 * in step.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GRIDVIEW_NOTIFY:
				mGridAdapter.addData(sBooks);
				mGridAdapter.setDataCount(mDataCount);
				mGridview.setDataCount(mDataCount);
				break;
			case MSG_CLEAR_DATA:
				mGridAdapter.clearData();
				mGridAdapter.setDataCount(0);
				mGridview.setDataCount(0);
				break;
			}
		}
	};

	private MGridView.onLoadMoreListener mLoadMoreListener;

	/**
	 * The load-more listener is only kept here and attached to the grid once onCreateViewImpl
	 * builds it.
	 */
	public BookPaperListFragment(MGridView.onLoadMoreListener l) {
		super();
		mLoadMoreListener = l;
	}

	@Override
	public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hd_book_store_books, container,
				false);
		mGridview = (MGridView) view.findViewById(R.id.books_gridview);
		mGridAdapter = new BookPaperGridAdapter(getActivity(), mGridview);
		mGridview.setAdapter(mGridAdapter);
		mGridview.setOnItemClickListener(onItemClickListener);
		mGridview.setLoadMoreListener(mLoadMoreListener);

		mGridAdapter.setToClickListener(mToClickListener);
		return view;
	}

	private void startProductDetail(SinglePaperBook sBook) {
		printLog("[ startProductDetail productId=" + sBook.productId + "]");

		BookStoreDetailActivity.BookInfoObject object = new BookStoreDetailActivity.BookInfoObject();
		// Capacity 3 matches the three keys put below.
		HashMap<String, Object> hashMap = new HashMap<String, Object>(3);
		hashMap.put("productId", sBook.productId);
		hashMap.put("pid", "");
		hashMap.put("cover", sBook.cover);
		object.mHashMap = hashMap;

		Intent intent = new Intent(getActivity(), BookStoreDetailActivity.class);
		Bundle bundle = new Bundle();
		// putSerializable needs a Serializable value, so the detail data travels as one
		// BookInfoObject under "book_object".
		bundle.putSerializable("book_object", object);
		intent.putExtras(bundle);
		nextActivity(intent);
	}

	public void addData(DataListHolder holder) {
		// The cast is unchecked, so the elements of holder.datas are only type-checked when they
		// are read as SinglePaperBook.
		sBooks = (List<SinglePaperBook>) holder.datas;
		mDataCount = holder.dataCount;
		handler.sendEmptyMessage(MSG_GRIDVIEW_NOTIFY);

	}

	public void clearData() {
		handler.sendEmptyMessage(MSG_CLEAR_DATA);
	}

	/**
	 * Calls the adapter directly, so it needs onCreateViewImpl to have run first.
	 */
	public void setType(BookPaperGridAdapter.PaperType type) {
		mGridAdapter.setType(type);
	}

	@Override
	public void onDestroyImpl() {
		try {
			// sBooks is the same list object as the last holder.datas, so clearing it also empties
			// the caller's list.
			if (sBooks != null) {
				sBooks.clear();
			}
			if (mGridAdapter != null) {
				mGridAdapter.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
