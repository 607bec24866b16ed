/*
 * Shows a grid of books, optionally framed with a rounded background, that a caller fills in
 * batches. addData and clearData only store values and post a message, and the handler applies
 * them to the adapter and grid on the thread that created the handler. A tap on a grid cell, or a
 * click on a view the adapter wires to mToClickListener, opens the book detail screen for that
 * book. The load-more listener given at construction is handed straight to the grid.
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
import com.dangdang.ReaderHD.adapter.BookGridAdapter;
import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.uiframework.MGridView;

import java.util.HashMap;
import java.util.List;

public class BookListFragment extends BaseFragment {
	/**
	 * Total count from the last holder, given to both adapter and grid.
	 */
	private int mDataCount = 0;

	private BookGridAdapter mGridAdapter;
	private MGridView mGridview;

	private MGridView.onLoadMoreListener mLoadMoreListener;
	
	/**
	 * When true, the inflated view gets the rounded store background.
	 */
	private boolean mFrame;
	
	/**
	 * Latest batch handed to addData; the handler reads it later, so a second addData before the
	 * message is handled replaces it.
	 */
	private List<SingleBook> sBooks;
	public BookListFragment(MGridView.onLoadMoreListener listener, boolean frame) {
		mLoadMoreListener = listener;
		mFrame = frame;
	}
	
	@Override
	public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hd_book_store_books, container, false);
		
		if(mFrame) {
			view.setBackgroundResource(R.drawable.bookstore_round_bg);
		}
		mGridview = (MGridView) view.findViewById(R.id.books_gridview);
		mGridAdapter = new BookGridAdapter(getActivity(), mGridview);
		mGridview.setAdapter(mGridAdapter);
		mGridview.setOnItemClickListener(onItemClickListener);
		mGridview.setLoadMoreListener(mLoadMoreListener);
		// The adapter gets the click listener so views inside a cell can open the detail screen
		// too.
		mGridAdapter.setToClickListener(mToClickListener);
		return view;
	}

	final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			printLog("[ onItemClick position=" + position + "]");

			// Cells tagged "tag_loading" are skipped so only real books open the detail screen.
			if (!"tag_loading".equals(view.getTag())) {
				SingleBook sBook = (SingleBook) mGridAdapter.getItem(position);

				startProductDetail(sBook);
			}
		}
	};
	
	/**
	 * Each view wired to this listener must carry its SingleBook as its tag, since that tag is
	 * cast and used directly.
	 */
	final View.OnClickListener mToClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			SingleBook sBook = (SingleBook) v.getTag();

			startProductDetail(sBook);

		}
	};

	/**
	 * Packs productId, an empty pid and the cover URL into a BookInfoObject's map, passes it as
	 * the serializable "book_object" extra, and starts the detail activity.
	 */
	private void startProductDetail(SingleBook sBook) {
		printLog("[ startProductDetail productId=" + sBook.productId + "]");
		BookStoreDetailActivity.BookInfoObject obj = new BookStoreDetailActivity.BookInfoObject();
		HashMap<String, Object> hash = new HashMap<String, Object>(3);
		hash.put("productId", sBook.productId);
		hash.put("pid", "");
		hash.put("cover", sBook.cover);
		obj.mHashMap = hash;

		Intent intent = new Intent(getActivity(), BookStoreDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("book_object", obj);
		intent.putExtras(bundle);
		nextActivity(intent);
	}

	private final int MSG_GRIDVIEW_NOTIFY = 0, MSG_CLEAR_DATA = 1;
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_GRIDVIEW_NOTIFY:

				// Applies the values stored by addData, passing the same count to adapter and grid
				// so they agree.
				mGridAdapter.addData(sBooks);
				mGridAdapter.setDataCount(mDataCount);
				mGridview.setDataCount(mDataCount);
				break;
			case MSG_CLEAR_DATA:

				mGridAdapter.clearData();
				mGridAdapter.setDataCount(0);
				mGridview.setDataCount(0);
				break;

			default:

				break;
			}
		}

	};
	
	/**
	 * Stores the batch and count, then posts so the grid update happens in the handler.
	 */
	public void addData(DataListHolder holder) {
		sBooks = (List<SingleBook>) holder.datas;
		mDataCount = holder.dataCount;
		handler.sendEmptyMessage(MSG_GRIDVIEW_NOTIFY);
	}

	public void clearData() {
		handler.sendEmptyMessage(MSG_CLEAR_DATA);
	}

	@Override
	public void onDestroyImpl() {
		try {
			// The cast in addData does not copy, so this empties the list the caller handed in.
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
