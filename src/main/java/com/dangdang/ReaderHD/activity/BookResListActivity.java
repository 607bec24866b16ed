/*
 * Shows a paged list of books in a BookListFragment. If the intent has a "ColumnId" extra, pages
 * come from GetBookColumnList for that column. Otherwise they come from GetMainBanner, using the
 * "cotentId" extra. The first page is requested in onReady, and later pages are requested when the
 * grid asks to load more. Each successful result is added to the fragment and moves the page
 * number forward.
 */
package com.dangdang.ReaderHD.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.BaseStoreActivity;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.fragment.BookListFragment;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.uiframework.MGridView;
import com.dangdang.ReaderHD.umeng.UmengStatistics;

public class BookResListActivity extends BaseStoreActivity {

    private static final RequestConstant.DangDang_Method NormalMethod = RequestConstant.DangDang_Method.GetBookColumnList;
    private static final RequestConstant.DangDang_Method PaperMethod = RequestConstant.DangDang_Method.GetMainBanner;

	private BookListFragment mBookListFrgmt;
	private final int mPageSize = 20;
	private int mPageNum = 1;
	private String mColumnId;
	private String mPaperColumnId;
	/**
	 * Picks the request by the same mColumnId test used in onReady, so every page uses the same
	 * method as the first one.
	 */
	final MGridView.onLoadMoreListener mLoadMoreL = new MGridView.onLoadMoreListener() {
		
		@Override
		public void loadMore() {
				if (mColumnId != null) {
                    sendRequest();					
				} else {
                    sendPaperRequest();
				}
		}
	};

	@Override
	protected void onCreateImpl(Bundle savedInstanceState) {
		createBSTileBar(R.layout.bs_reslist, BaseActivity.TabStyle.BACK);
		// The fragment is created with this activity's load-more listener, so scrolling the grid
		// calls back here.
		mBookListFrgmt = new BookListFragment(mLoadMoreL, true);
		addFragment(mBookListFrgmt, R.id.content, "bookListFrgmt");
		addListFrgmt();
		TextView title = (TextView)findViewById(R.id.title);
		String ti = getIntent().getStringExtra("title");
		// A missing "title" extra hides the title view.
		if (ti == null) {
			title.setVisibility(View.GONE);
		} else {
			title.setText(ti);
		}
		mColumnId = getIntent().getStringExtra("ColumnId");
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
        UmengStatistics.onResume(this);
    }
	
	@Override
	public void onPause() {
	    super.onPause();
	    UmengStatistics.onPause(this);
	}
	
	private void addListFrgmt() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.show(mBookListFrgmt);
		ft.commit();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back lets the list fragment step back first, then runs the base back handling with
			// no view, and is always reported as handled.
			mBookListFrgmt.back();
			super.onBackEvent(null);
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	public void onBackEvent(View v) {
		mBookListFrgmt.back();
		super.onBackEvent(v);
	}

	@Override
	public void onReady() {
		if (mColumnId == null) {
		    // The content id is read only here, when no column id was given, and sendPaperRequest
		    // reuses it for every later page.
		    mPaperColumnId = getIntent().getStringExtra("cotentId");
            sendPaperRequest();
		} else {
            sendRequest();
		}
		showLoading();
	}
	
	@Override
	protected void onDestroyImpl() {
		mBookListFrgmt = null;
	}
	
    public void sendRequest () {
        // Sends the column id, page number and page size (20) in that order; sendPaperRequest
        // sends the page arguments before the id.
        sendCommand (NormalMethod, mColumnId, mPageNum, mPageSize);
    }
    
    public void sendPaperRequest () {
        sendCommand (PaperMethod, mPageNum, mPageSize, mPaperColumnId);
    }
	
	@Override
	public void onCommandResultMain(Command.CommandResult result) {
		hideLoading();
		RequestConstant.DangDang_Method action = result.getCommand().getAction();
		// A failed result shows a toast and keeps mPageNum unchanged, so the next load-more asks
		// for the same page again.
		if (result.getResultType() != Command.CommandResult.ResultType.Success) {
			sendMsg2Toast(R.string.personal_failed);
		} else if (NormalMethod.equals(action) || PaperMethod.equals(action)) {//填充数据
			DataListHolder holder = (DataListHolder)result.getResult();
			if (mBookListFrgmt != null && holder != null) {
				mBookListFrgmt.addData(holder);
				// The page number advances only after data has been added: page 1 loads, mPageNum
				// becomes 2, and the next load-more requests page 2.
				mPageNum++;
			}
		} 
	}
}
