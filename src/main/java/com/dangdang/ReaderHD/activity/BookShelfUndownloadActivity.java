/*
 * Shows a paged grid of purchased books that are not yet fully downloaded, fetched 16 at a time
 * with the buy-list request and filtered against the local shelf store. onResume starts loading
 * from page 1 when the buffer is empty. Each successful response goes through
 * getUndownloadBookListSuccess and dealWithResult, which may chain further page requests until
 * enough books are collected, then hands them to the adapter and posts a refresh message. Tapping
 * a book removes it from the grid and broadcasts a download request for it. The download-all
 * button broadcasts a request and sets mEnd false, which blocks closing and Back until a finish or
 * hide broadcast resets it.
 */
package com.dangdang.ReaderHD.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.adapter.BookShelfUndownloadGridAdapter;
import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.ShelfBookStore;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.service.ShelfBookStoreService;
import com.dangdang.ReaderHD.uiframework.MGridView;
import com.dangdang.ReaderHD.umeng.UmengStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookShelfUndownloadActivity extends BaseActivity{

	private ImageView mCloseBtn;
	private GridView mGridView;
	private ImageView mNoBooks;
	private View mLoading;
	private ImageView mAllDownBtn;
	private ShelfBookStoreService mBookStoreService;
	/**
	 * Buffer of filtered books collected across chained requests; it is emptied once its contents
	 * are handed to the adapter.
	 */
	private List<SingleBook> mList;
	/**
	 * Raw books received since the last reset in initSendCommand, whether or not they were
	 * filtered out, compared against the server's dataCount.
	 */
	private int mTotalNum;
	/**
	 * Filtered books gathered in the current batch; reset to 0 after each handoff to the adapter.
	 */
	private int mBookNum;
	private final int pageSize = 16;
	/**
	 * Page to request next; incremented on every successful response.
	 */
	private int mBookPageNum = 1;
	private BookShelfUndownloadGridAdapter mAdapter;
	/**
	 * True while no download-all is pending; false from downloadAllBooks until
	 * DownloadAllFinishReceiver runs.
	 */
	private boolean mEnd = true;
	public static final String HIDE_SYNC_BTN = "hide_sync_btn";
	private BroadcastReceiver mDownloadAllFinishReceiver;
	public final static String DOWN_ALLBOOKS_ON_UNDOWNLOADLIST = "hd_download_allbooks_on_undownloadlist";
	public final static int MSG_UPDATE_UNDOWNLOAD_BOOKLIST = 1;
	public final static int MSG_WHAT_REFRESH = 2;
	public final static int MSG_SHOW_NOBOOKLIST = 3;
	public static final RequestConstant.DangDang_Method GETUNDOWNLOADBOOKLIST =RequestConstant.DangDang_Method.GetBuyBookList;

	protected Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_UNDOWNLOAD_BOOKLIST:
				handleMsgForRefreshUndownloadBookList();
				break;
			case MSG_WHAT_REFRESH:
				mAdapter.notifyDataSetChanged();
				break;
			case MSG_SHOW_NOBOOKLIST:
				hideBtnAndShowNoBooksFlag();
				break;
			default:
				break;
			}
		}
	};

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bookshelf_undownload_close_btn:
				closeUndownloadActivity();
				break;
			case R.id.bookshelf_undownload_downall:
				downloadAllBooks();
				break;
			default:
				break;
			}
		}
	};
	
	public void downloadAllBooksFinish(){
		mLoading.setVisibility(View.GONE);
		mAdapter.clearmList();
		mAdapter.notifyDataSetChanged();
		hideBtnAndShowNoBooksFlag();
	}
	
	/**
	 * Always hides the loading view; the empty image and hidden download-all button appear only
	 * when the adapter holds no items.
	 */
	public void hideBtnAndShowNoBooksFlag(){
		mLoading.setVisibility(View.GONE);
		if (mAdapter.getmListSize() == 0) {
			mNoBooks.setVisibility(View.VISIBLE);
			mAllDownBtn.setVisibility(View.GONE);
		}
	}
	
	public void closeUndownloadActivity(){
		// While a download-all is pending, closing is refused with a toast instead.
		if(mEnd){
			closeUndownloadBookActivity();
		}else{
			Toast.makeText(BookShelfUndownloadActivity.this , getResources().getString(R.string.jw_bookshelf_synchronizing), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void downloadAllBooks(){
		mLoading.setVisibility(View.VISIBLE);
		mAllDownBtn.setVisibility(View.GONE);
		sendDownloadAllBroadCast();
		// Stays false until either registered broadcast reaches DownloadAllFinishReceiver.
		mEnd = false;
	}
	
	public void sendDownloadAllBroadCast(){
		Intent tent = new Intent(DOWN_ALLBOOKS_ON_UNDOWNLOADLIST);
		sendBroadcast(tent);
	}
	
	private AdapterView.OnItemClickListener mItemClickListener= new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Positions at or past the adapter's list size are ignored.
			if( position < mAdapter.getmListSize()){
				SingleBook bookInfo = (SingleBook) mAdapter.getItem(position);
				if( bookInfo != null){
					mAdapter.removeData(bookInfo);
					// Hiding the sync button is broadcast only when the last shown book was taken
					// and no more pages remain.
					if(mAdapter.getmListSize() == 0 && mAdapter.isAllLoaded()){
						mAdapter.sendBroadcast2HideSynBtn(HIDE_SYNC_BTN);
					}
					mHandler.sendEmptyMessage(MSG_WHAT_REFRESH);
					// The download broadcast goes out after the item is removed and a grid refresh
					// is queued.
					mAdapter.sendBroadcast2Download(
							"hd.dangdang.action.download.fullread",
							bookInfo.getProductId(), bookInfo.getJsonStr());
				}
			}
		}
	};
	
	protected void closeUndownloadBookActivity(){
		Intent tent = new Intent(getApplicationContext(), BookShelfActivity.class);
		startActivity(tent);
		finish();
	}
	
	@Override
	protected void onCreateImpl(Bundle savedInstanceState) {
		setContentView(R.layout.hd_book_shelf_undownload);
		// initValue must run before initView, because initView passes mList to the new adapter;
		// the receiver registered by initFilter is unregistered in onDestroyImpl.
		initValue();
		initView();
		initFilter();
	}

	public void initSendCommand(){
		// Reloading from page 1 happens only when no partly collected batch is buffered; mBookNum
		// is not reset here.
		if(mList.size() == 0){
			mLoading.setVisibility(View.VISIBLE);
			mNoBooks.setVisibility(View.GONE);
			mAdapter.clearmList();
			mAdapter.notifyDataSetChanged();
			mBookPageNum = 1;
			mTotalNum = 0;
			sendCommand(GETUNDOWNLOADBOOKLIST, mBookPageNum, pageSize);
		}
	}
	
	public void initValue(){
		mBookStoreService = ShelfBookStoreService.getInstance(BookShelfUndownloadActivity.this);
		mList = new ArrayList<SingleBook>();
	}
	
	public void initView(){
		mLoading = findViewById(R.id.bookshelf_undownload_loading_layout);
		mCloseBtn = (ImageView) findViewById(R.id.bookshelf_undownload_close_btn);
		mCloseBtn.setOnClickListener(mClickListener);

		mNoBooks = (ImageView) findViewById(R.id.bookshelf_undownload_nobooks);

		mAllDownBtn = (ImageView) findViewById(R.id.bookshelf_undownload_downall);
		mAllDownBtn.setOnClickListener(mClickListener);
		
		mGridView = (GridView) findViewById(R.id.bookshelf_undownload_gridview);
		mGridView.setOnItemClickListener(mItemClickListener);
		mAdapter = new BookShelfUndownloadGridAdapter(BookShelfUndownloadActivity.this, mGridView);
		mAdapter.setmLoadMoreListener(unDownloadBookLoadMore);
		mAdapter.addData(mList);
		mGridView.setAdapter(mAdapter);
	}

	/**
	 * Continues paging from the current mBookPageNum, which the last response has already
	 * advanced.
	 */
	final MGridView.onLoadMoreListener unDownloadBookLoadMore = new MGridView.onLoadMoreListener() {
		@Override
		public void loadMore() {
			sendCommand(GETUNDOWNLOADBOOKLIST, mBookPageNum, pageSize);
		}
	};
	
	public void initFilter() {
		mDownloadAllFinishReceiver = new DownloadAllFinishReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("hd.bookshelf.undownload.finish");
		filter.addAction(HIDE_SYNC_BTN);
		registerReceiver(mDownloadAllFinishReceiver, filter);
	}

	@Override
	public void onCommandResult(Command.CommandResult commandResult) {
		super.onCommandResult(commandResult);
		RequestConstant.DangDang_Method action = commandResult.getCommand().getAction();
		// Any non-success result shows the no-network toast and the empty state.
		if (commandResult.getResultType() == Command.CommandResult.ResultType.Success) {
			handleSuccessResult(commandResult, action);
		} else {
			sendMsg2Toast(R.string.personal_prompt_nonet);
			mHandler.sendEmptyMessage(MSG_SHOW_NOBOOKLIST);
		}
	}
	
	private void handleSuccessResult(Command.CommandResult commandResult, RequestConstant.DangDang_Method action){
		Command.ResultExpCode code = commandResult.getResultCode();
		if (code.getResultStatus()) {
			Object result = commandResult.getResult();
			if(result != null){
				getUndownloadBookListSuccess(result);
			}else{
				sendMsg2Toast(R.string.personal_prompt_0);
				mHandler.sendEmptyMessage(MSG_SHOW_NOBOOKLIST);
			}
		} else {
			int resid = R.string.downloadfailed;
			// Error code "1" is treated as a bad token: processTokenBad runs and the token message
			// replaces the download-failed one.
			if ("1".equals(code.errorCode)) {
				resid = R.string.bookinfo_token_bad;
				processTokenBad();
			}
			sendMsg2Toast(resid);
			mHandler.sendEmptyMessage(MSG_SHOW_NOBOOKLIST);
		}
	}
	
	public void getUndownloadBookListSuccess(Object result){
		DataListHolder dataListHolder = (DataListHolder)result;
		// Incremented before dealWithResult, so there mBookPageNum-1 equals the number of pages
		// received.
		mBookPageNum += 1;
		mAdapter.setDataCount(dataListHolder.dataCount);
		dealWithResult(dataListHolder);
	}
	
	// Keeps requesting further pages until a page's worth of undownloaded books is collected
	public void dealWithResult( DataListHolder dataListHolder ){
		mTotalNum += dataListHolder.datas.size();
		List<SingleBook> list = getUndownLoadBookList((List<SingleBook>) dataListHolder.datas);
		mBookNum += list.size();
		// A response that would push the running total past dataCount is dropped entirely. Example
		// with dataCount 40: page 1 gives 16 raw and 10 kept, and since 10 < 16 and 16 < 40 page 2
		// is requested; page 2 gives 16 raw and 8 kept, so mBookNum 18 triggers a handoff of 18
		// books.
		if(mTotalNum <= dataListHolder.dataCount){	
			// Continuing the example, a load-more for page 3 returns 8 raw, so mTotalNum reaches
			// 40 and all pages count as loaded; the page test (4-1)*16 = 48 > 40 would also mark
			// it.
			if(mTotalNum == dataListHolder.dataCount || (mBookPageNum-1)*pageSize > dataListHolder.dataCount){
				mAdapter.setAllLoaded(true);
			}
			mList.addAll(list);
			// Chains straight to the next page while the batch is short and unread books remain,
			// without any user scrolling.
			if(mBookNum < pageSize  && mTotalNum < dataListHolder.dataCount){
				sendCommand(GETUNDOWNLOADBOOKLIST, mBookPageNum, pageSize);
			}else{
				// When the final page leaves the buffer empty, the empty state is shown instead of
				// a refresh.
				if( mList.size() == 0 ){
					mHandler.sendEmptyMessage(MSG_SHOW_NOBOOKLIST);
				}else{
					mAdapter.addData(mList);
					mHandler.sendEmptyMessage(MSG_UPDATE_UNDOWNLOAD_BOOKLIST);
					mBookNum = 0;
					mList.clear();
				}
			}
		}
	}
	
	public List<SingleBook> getUndownLoadBookList(List<SingleBook> list){
		List<SingleBook> tem = new ArrayList<SingleBook>();
		// The whole shelf is read once per response and indexed by book id, which is matched
		// against each product id.
		List<ShelfBookStore> shelflist = mBookStoreService.getAllBookByCondition(ShelfBookStoreService.SORT_BY_DEFAULT_TYPE);
		HashMap<String, ShelfBookStore> map = getSingleMap(shelflist);
		for(int i=0; i< list.size(); i++){
			ShelfBookStore book = map.get(list.get(i).getProductId());
			// A book is kept when it is not on the shelf or its shelf download type is anything
			// other than 2.
			if(book == null || book.getmBookDownType() != 2){
				tem.add(list.get(i));
			}
		}
		return tem;
	}
	
	public HashMap<String, ShelfBookStore> getSingleMap(List<ShelfBookStore> list){
		HashMap<String, ShelfBookStore> map = new HashMap<String, ShelfBookStore>();
		for(int i=0; i < list.size(); i++){
			// For a duplicate book id, the later shelf entry replaces the earlier one.
			map.put(list.get(i).getmBookId(), list.get(i));
		}
		return map;
	}
	
	/**
	 * The view updates run through mHandler.post, so the extra thread only does the posting.
	 */
	private void handleMsgForRefreshUndownloadBookList() {
		Runnable runnableUi = new Runnable() {
			@Override
			public void run() {
				if (mAdapter != null) {
					mLoading.setVisibility(View.GONE);
					mNoBooks.setVisibility(View.GONE);
					mAllDownBtn.setVisibility(View.VISIBLE);
					mAdapter.notifyDataSetChanged();
				}
			}
		};

		Thread getData = new Thread() {
			@Override
			public void run() {
				mHandler.post(runnableUi);
			}
		};
		getData.start();
	}
	
	class DownloadAllFinishReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent data) {
			if(data.getAction().equals("hd.bookshelf.undownload.finish")){
				downloadAllBooksFinish();
			}else if(data.getAction().equals(HIDE_SYNC_BTN)){
				hideBtnAndShowNoBooksFlag();
			}
			// Set for both registered actions, ending the pending state that blocks close and
			// Back.
			mEnd = true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		UmengStatistics.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume may restart loading, via the empty-buffer check in initSendCommand.
		initSendCommand();
		UmengStatistics.onResume(this);
	}
	@Override
	protected void onDestroyImpl() {
		unregisterReceiver(mDownloadAllFinishReceiver);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// While a download-all is pending, Back is consumed and only a toast is shown.
		if(keyCode == KeyEvent.KEYCODE_BACK && !mEnd){
			flag = true;
			Toast.makeText(BookShelfUndownloadActivity.this , getResources().getString(R.string.jw_bookshelf_synchronizing), Toast.LENGTH_SHORT).show();
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
