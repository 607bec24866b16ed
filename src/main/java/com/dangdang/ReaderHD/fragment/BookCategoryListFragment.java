/*
 * Shows a grid of book categories that a caller fills in batches. addData and clearData only store
 * values and post a message, and the handler applies them to the adapter and grid, so both are
 * changed on the thread that created the handler. Tapping a real cell passes its category to the
 * listener set with setOnCategoryItemListener. The load-more listener given at construction is
 * handed straight to the grid.
 */
package com.dangdang.ReaderHD.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dangdang.ReaderHD.BaseFragment;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.adapter.BookCategoryGridAdapter;
import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.SingleCategory;
import com.dangdang.ReaderHD.uiframework.CategoryTypesWindow;
import com.dangdang.ReaderHD.uiframework.MGridView;

import java.util.List;

public class BookCategoryListFragment extends BaseFragment {


	private BookCategoryGridAdapter mGridAdapter;
	private MGridView mGridview;
	
	/**
	 * Total count from the last holder, given to both adapter and grid.
	 */
	private int mDataCount = 0;
	private CategoryTypesWindow.onCategoryItemListener mCategoryItemListener;
	
	private MGridView.onLoadMoreListener mLoadMoreListener;
	
	/**
	 * Latest batch handed to addData; the handler reads it later, so a second addData before the
	 * message is handled replaces it.
	 */
	private List<SingleCategory.SingleCategoryBook> sBooks;
	public BookCategoryListFragment(MGridView.onLoadMoreListener listener) {
		mLoadMoreListener = listener;
	}
	
	public void setOnCategoryItemListener(CategoryTypesWindow.onCategoryItemListener listener) {
		mCategoryItemListener = listener;
	}
	
	@Override
	public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hd_book_store_books_recommandcategory, container, false);
		mGridview = (MGridView) view.findViewById(R.id.books_gridview);
		mGridAdapter = new BookCategoryGridAdapter(getActivity().getApplicationContext(), mGridview);
		mGridview.setAdapter(mGridAdapter);
		mGridview.setOnItemClickListener(onItemClickListener);
		mGridview.setLoadMoreListener(mLoadMoreListener);
		return view;
	}
	final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			printLog("[ onItemClick position=" + position + "]");
			
			// Cells tagged "tag_loading" are skipped so only real categories reach the listener,
			// which must be set before the first tap.
			if (!"tag_loading".equals(view.getTag())) {

				SingleCategory.SingleCategoryBook scBook = (SingleCategory.SingleCategoryBook) mGridAdapter.getItem(position);
				mCategoryItemListener.onEBookListFromRecommand(scBook);
			}
		}
	};
	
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
	
	public void addData(DataListHolder holder) {
		sBooks = (List<SingleCategory.SingleCategoryBook>) holder.datas;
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
