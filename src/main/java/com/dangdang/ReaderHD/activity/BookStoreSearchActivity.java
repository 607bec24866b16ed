/*
 * Runs a paged book search screen that lists e-book or paper-book results in a grid and lets the
 * user re-sort, switch book type, load further pages or open a result. Each new search goes
 * through initValue, which clears the grid, resets the page to 1 and sends the request; onResume
 * (unless returning from a scan), the search broadcasts, the sort tabs and the search and switch
 * buttons are its callers. Replies reach onCommandResult, are parsed into a map holding either an
 * error code or a DataListHolder, and reach the views through mHandler messages. mPageIndex
 * advances after each successful page, so the grid's load-more listener fetches the next one.
 */
package com.dangdang.ReaderHD.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.BaseStoreActivity;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.adapter.BookGridAdapter;
import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.uiframework.MGridView;
import com.dangdang.ReaderHD.uiframework.SortTab;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookStoreSearchActivity extends BaseStoreActivity {
	/**
	 * 缓存每页的数据，默认一页是16个
	 */
	private List<SingleBook> mBookList;
	/**
	 * onResume 时是否重新加载数据，从摄像头或者条形码扫描切换回来时不重新加载
	 */
	private boolean mBarcodeOrCamera = true;

	/**
	 * 排序的参数
	 */
	private static final String Display_Order_Sale = "saled";
	private static final String Display_Order_Time = "pubdate";
	private static final String Display_Order_Grade = "total_review_count";
	private static final String Display_Order_Price = "saleprice";

	/**
	 * 排序的tab Index
	 */
	private final int Tab_Sort_Sale = 0;
	private final int Tab_Sort_Time = 1;
	private final int Tab_Sort_Grade = 2;
	private final int Tab_Sort_Price = 3;

	/**
	 * RequestConstant.DangDang_Method
	 */
	private static final RequestConstant.DangDang_Method SearchEbookList = RequestConstant.DangDang_Method.SearchEbookList;
	private static final RequestConstant.DangDang_Method SearchPbookList = RequestConstant.DangDang_Method.SearchPbookList;

	/**
	 * GridView 增加 一个 loading tip
	 */
	private BookGridAdapter mGridAdapter;
	private MGridView mGridview;
	/**
	 * 主要显示 搜索结果
	 */
	private TextView mTitleView;
	/**
	 * 按照 售量\时间\评分\价格 排序 TabWidget
	 */
	private SortTab mSortTab;
	/**
	 * 电子书搜索的时候显示
	 */
	private ImageView mElecFlag;
	/**
	 * 搜索Edit
	 */
	private EditText mEditText;
	/**
	 * 搜索结果 电子书/纸质书切换
	 */
	private ImageView mSwitchBtn;
	/**
	 * Search BroadCast
	 */
	private BroadcastReceiver mSearchReceiver;
	/**
	 * 每页的大小 默认为16
	 */
	private int mPageSize = 16;
	/**
	 * 返回列表显示的总数据
	 */
	private int mDataCount;
	/**
	 * GridView 加载更多的Listener
	 */
	final MGridView.onLoadMoreListener mLoadMoreL;
	/**
	 * SortTab
	 */
	final SortTab.onSelectTabListener selectTabL;
	/**
	 * These final listener fields are assigned in the instance initializer block at the end of the
	 * class, which runs during construction and so before initView hands them to the views.
	 */
	final AdapterView.OnItemClickListener onItemClickL;
	/**
	 * 排序的参数应该事先初始化好
	 */
	private String mDisplayOrder = Display_Order_Sale;
	/**
	 * Until a tab is chosen, searches sort by the sale field in descending order; onSelectTab
	 * overwrites this with sort.getName().
	 */
	private String mDisplayType = SortTab.Sort.DESC.name();
	/**
	 * 当前显示的Page 索引
	 */
	private static int mPageIndex = 1;
	/**
	 * 网络返回状态码
	 */
	private static final String ERROR_CODE = "errorcode";
	/**
	 * Map keys used by the turnToHashMapObject methods: each returned map holds exactly one of
	 * them, because every failure path, including exceptions, puts ERROR_CODE instead of
	 * SUCCESS_RESULT.
	 */
	private static final String SUCCESS_RESULT = "success_result";
	/**
	 * MessageId
	 */
	private static final int MSG_SETTITLE_INFO = 0;
	/**
	 * Message ids for mHandler, so title and grid updates run on the handler's looper rather than
	 * in the network callback.
	 */
	private static final int MSG_GRIDVIEW_NOTIFY = 1;
	private static final int MSG_DATA_ERROR = 2;

	/**
	 * 参数替换
	 * 
	 * @param strid
	 * @param param
	 */
	public String getParamStr(int strid, String param) {
		// The string resource must contain one format specifier, which receives param.
		return String.format(getResources().getString(strid), param);
	}

	/**
	 * 显示搜索错误的提示字样
	 */
	public String showSearchErrorStr() {
		// mBarCodeFlag 0 means a keyword search; any other value picks the barcode prompt, and
		// both prompts are filled with mKeyGlobal.
		return getParamStr(mBarCodeFlag == 0 ? R.string.personal_prompt_0_keyword : R.string.personal_prompt_0_barcode,
				mKeyGlobal);
	}

	/**
	 * 数据加载成功 ，显示到GridView上
	 */
	public void refreshGridViewData() {
		// addData appends this page to the rows already in the adapter, while the server total is
		// given to both the adapter and the grid.
		mGridAdapter.addData(mBookList);
		mGridAdapter.setDataCount(mDataCount);
		mGridview.setDataCount(mDataCount);
	}

	/**
	 * Show the title which info is No. of search result
	 */
	public void showSearchResultOnTitle() {
		// For example, keyword "java", e-book type and 40 results give "<java>" followed by the
		// e-book tip and the total_data string filled with "40".
		String tInfo = getString(R.string.total_data, String.valueOf(mDataCount));
		String s = mBookTypeFlag == 0 ? getString(R.string.search_ebook_tip) : getString(R.string.search_pbook_tip);
		tInfo = "<" + mKeyGlobal + ">" + s + tInfo;
		setTitle(tInfo);
	}

	/**
	 * 从摊位点击进入商品下载界面
	 * 
	 * @param sBook
	 */
	private void startProductDetail(SingleBook sBook) {
		printLog("[ startProductDetail productId=" + sBook.productId + "]");
		BookStoreDetailActivity.BookInfoObject obj = new BookStoreDetailActivity.BookInfoObject();
		HashMap<String, Object> hashMap = new HashMap<String, Object>(3);
		hashMap.put("productId", sBook.productId);
		// Only productId and cover come from the book; pid is always sent empty.
		hashMap.put("pid", "");
		hashMap.put("cover", sBook.cover);
		obj.mHashMap = hashMap;
		Intent intent = new Intent(this, BookStoreDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("book_object", obj);
		intent.putExtras(bundle);
		nextActivity(intent);
	}

	/**
	 * 初始化当前页面
	 */
	private void initPageIndex() {
		// mPageIndex is static, so this reset also applies to any other instance of this activity.
		mPageIndex = 1;
	}

	/**
	 * 回退按钮事件
	 */
	@Override
	public void onBackEvent(View v) {
		startHome();
	}

	/**
	 * Type 0 selects the e-book search; any other value selects the paper-book search.
	 */
	protected RequestConstant.DangDang_Method getEorPAction(int booktype) {
		return booktype == 0 ? SearchEbookList : SearchPbookList;
	}

	/**
	 * 1.初始化参数 2.搜索EditText的初始化 3.SearchResult 4.mSortTab
	 */

	@Override
	protected void onCreateImpl(Bundle savedInstanceState) {
		createBSTileBar(R.layout.hd_book_store_search, BaseActivity.TabStyle.BACK_SEARCH);
		// initView creates the views and adapter that initValue uses, so it must run before
		// onResume or a broadcast reaches initValue; no request is sent here, and the first search
		// comes from onResume.
		initView();
		initFilter();
	}

	/**
	 * 注册 按关键字搜索 和 按条形码搜索 的广播
	 */
	protected void initFilter() {
		mSearchReceiver = new SearchReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("camera_search_action");
		filter.addAction("barcode_search_action");
		// Either action starts a fresh search with the current fields; the receiver is
		// unregistered in onDestroyImpl.
		this.registerReceiver(mSearchReceiver, filter);
	}

	/**
	 * 初始化输入文字
	 */
	public void initEditTextValue() {
		mEditText.setText(mKeyGlobal);
	}

	/**
	 * 初始化数据并发送网络请求
	 */
	protected void initValue() {
		// Clearing the adapter and resetting the page to 1 before sending makes this a new search
		// rather than an append; keyword, type, barcode flag and sort are taken as currently set.
		mGridAdapter.clearData();
		showLoading();
		initEditTextValue();
		switchSearchEditHint(mBookTypeFlag);
		initPageIndex();
		showOrHideEFlag(mBookTypeFlag);
		sendSearchRequest(mBookTypeFlag, mBarCodeFlag, mDisplayType, mDisplayOrder, mKeyGlobal, mPageIndex, mPageSize);
	}

	/**
	 * 是否显示电子书标志
	 */
	public void showOrHideEFlag(int booktype) {
		if (booktype == 0) {
			mElecFlag.setVisibility(View.VISIBLE);
		} else {
			mElecFlag.setVisibility(View.GONE);
		}
	}

	/**
	 * 1.初始化SortTab和GridView 2.初始化SearchEdit 3.初始化切换按钮
	 */
	public void initView() {
		/**
		 * SortTab
		 */
		mSortTab = (SortTab) findViewById(R.id.bookstore_search_books_sorttab);
		// The sale, time and grade tabs (indexes 0 to 2) are passed to onlySupportDefaultSort; the
		// price tab, index 3, is not.
		mSortTab.onlySupportDefaultSort(Tab_Sort_Sale, Tab_Sort_Time, Tab_Sort_Grade);
		mSortTab.setOnSelectTabListener(selectTabL);
		/**
		 * SearchResultGridView
		 */
		mTitleView = (TextView) findViewById(R.id.bookstore_search_result);
		mGridview = (MGridView) findViewById(R.id.search_result_gridview);
		mGridAdapter = new BookGridAdapter(this, mGridview);
		mGridview.setAdapter(mGridAdapter);

		/**
		 * SearchEdit
		 */
		mEditText = (EditText) findViewById(R.id.edit_action_bar_search);
		mElecFlag = (ImageView) findViewById(R.id.bookstore_search_ebook_flag);
		/**
		 * SearchListener
		 */
		mGridview.setOnItemClickListener(onItemClickL);
		mGridview.setLoadMoreListener(mLoadMoreL);
		/**
		 * EOrPBTN
		 */
		mSwitchBtn = (ImageView) findViewById(R.id.bookstore_change_ebook_paperbook);
		// The activity itself handles the click; onClick dispatches by view id.
		mSwitchBtn.setOnClickListener(this);
	}

	/**
	 * 搜索 有分页信息
	 * 
	 * @param booktype
	 * @param wordorisdn
	 * @param ordertype
	 * @param sorttype
	 * @param keywords
	 * @param pageindex
	 * @param pagesize
	 */
	public void sendSearchRequest(int booktype, int wordorisdn, String ordertype, String sorttype, String keywords,
			int pageindex, int pagesize) {
		// The action depends only on booktype; the remaining values go to sendCommand in the given
		// order, and the reply arrives in onCommandResult.
		sendCommand(getEorPAction(booktype), booktype, wordorisdn, ordertype, sorttype, keywords, pageindex, pagesize);
	}

	/**
	 * 处理网络请求
	 */
	@Override
	public void onCommandResult(Command.CommandResult result) {
		super.onCommandResult(result);
		RequestConstant.DangDang_Method action = result.getCommand().getAction();
		// A failed command only shows a toast; in both cases the loading view is hidden
		// afterwards.
		if (result.getResultType() == Command.CommandResult.ResultType.Success) {
			handleSuccessResult(result, action);
		} else {
			sendMsg2Toast(R.string.personal_failed);
		}
		hideLoading();
	}

	private void handleSuccessResult(Command.CommandResult result, RequestConstant.DangDang_Method action) {
		Command.ResultExpCode resultCode = result.getResultCode();
		// A delivered reply whose result status is false is treated like a parse error and shows
		// the error title.
		if (resultCode.getResultStatus()) {
			JSONObject obj = (JSONObject) result.getResult();
			HashMap<String, Object> map = null;
			// The action of the returned command picks the parser, because e-book and paper-book
			// replies use different field names.
			if (SearchEbookList.equals(action)) {
				map = turnToHashMapObjectEbook(obj);
			} else if (SearchPbookList.equals(action)) {
				map = turnToHashMapObjectPbook(obj);
			}
			getSearchListSuccessResult(map);
		} else {
			/**
			 * statusCode 失败
			 */
			getDataError();
		}
	}

	/**
	 * 根据返回的Map数据更新列表
	 * 
	 * @param map
	 */
	private void getSearchListSuccessResult(HashMap<String, Object> map) {
		// An error code takes precedence; otherwise the holder supplies the total and this page's
		// books.
		if (map.get(ERROR_CODE) != null) {
			/**
			 * statusCode 失败
			 */
			getDataError();
		} else {
			/**
			 * 成功结果
			 */
			DataListHolder holder = (DataListHolder) map.get(SUCCESS_RESULT);
			mDataCount = holder.dataCount;
			mBookList = (List<SingleBook>) holder.datas;
			mHandler.sendEmptyMessage(MSG_GRIDVIEW_NOTIFY);
			// The index advances only after a success, so after a failure the next load-more asks
			// for the same page. Example: initValue sends page 1, success makes it 2, and loadMore
			// then requests page 2.
			mPageIndex++;

			changeTitle();
		}
	}

	/**
	 * 显示搜索错误的提示
	 */
	public void getDataError() {
		// Only the title changes; rows already in the grid stay.
		mHandler.sendEmptyMessage(MSG_DATA_ERROR);
	}

	/**
	 * 根据JSONArray生成列表的数据结构
	 * 
	 * @param jArr
	 */
	public List<SingleBook> getListFromJSONArray(JSONArray jArr, boolean isPbook) throws Exception {
		List<SingleBook> sBooks = new ArrayList<SingleBook>();
		int len = jArr.length();
		for (int i = 0; i < len; i++) {
			JSONObject jo = jArr.getJSONObject(i);
			SingleBook sBook = new SingleBook();
			sBook.desc = jo.optString("desc");
			sBook.category = jo.optString("category");
			sBook.productId = jo.optString("productId");
			sBook.author = jo.optString("author");
			sBook.paperBookPrice = jo.optString("paperBookPrice");
			sBook.isFullbook = jo.optString("isFullbook");
			// price
			sBook.price = Utils.converYuanTwoDecimals(jo.optInt("price", 0));
			sBook.publisher = jo.optString("publisher");
			sBook.freeBook = jo.optBoolean("freeBook");
			sBook.cover = jo.optString("cover");
			// getString throws on a missing publishDate, which aborts the whole list; the caller
			// catches it and reports code "9999".
			sBook.publishDate = jo.getString("publishDate");
			// A missing name becomes an empty string, and the "(电子书)" marker is removed from the
			// name.
			sBook.bookName = (jo.optString("bookName", "").replace("(电子书)", ""));
			// The score is read only for paper books, and getInt throws if it is missing.
			if (isPbook)
				sBook.score = jo.getInt("score");
			sBooks.add(sBook);
		}
		return sBooks;
	}

	public HashMap<String, Object> turnToHashMapObjectEbook(JSONObject jsonO) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			String statusCode = jsonO.getString("statusCode");
			// statusCode "0" means success; any other value stores the reply's errorCode string.
			if ("0".equals(statusCode)) {
				DataListHolder lHolder = new DataListHolder();
				// ebookNum goes to currentCount; ebookTotalNum becomes dataCount, which drives the
				// title and the grid's total.
				lHolder.currentCount = jsonO.optInt("ebookNum");
				lHolder.dataCount = jsonO.optInt("ebookTotalNum");
				JSONArray jArr = jsonO.getJSONArray("ebookList");
				lHolder.datas = getListFromJSONArray(jArr, false);
				map.put(SUCCESS_RESULT, lHolder);
			} else {
				map.put(ERROR_CODE, jsonO.getString("errorCode"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			map.put(ERROR_CODE, "9999");
		}

		return map;
	}

	public HashMap<String, Object> turnToHashMapObjectPbook(JSONObject jsonO) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			String statusCode = jsonO.getString("statusCode");
			if ("0".equals(statusCode)) {
				DataListHolder lHolder = new DataListHolder();
				// Paper-book replies set only dataCount from totalNum; currentCount keeps its
				// default.
				lHolder.dataCount = jsonO.optInt("totalNum");
				JSONArray jArr = jsonO.getJSONArray("paperBookList");
				lHolder.datas = getListFromJSONArray(jArr, true);
				map.put(SUCCESS_RESULT, lHolder);
			} else {
				map.put(ERROR_CODE, jsonO.getString("errorCode"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			map.put(ERROR_CODE, "9999");
		}
		return map;
	}

	private void changeTitle() {
		// Posted after MSG_GRIDVIEW_NOTIFY, so the handler refreshes the grid before the title.
		mHandler.sendEmptyMessage(MSG_SETTITLE_INFO);
	}

	private void setTitle(String s) {
		mTitleView.setText(s);
	}

	/**
	 * 根据 mBarcodeOrCamera 决定是否重新加载
	 */
	@Override
	protected void onResume() {
		super.onResume();
		UmengStatistics.onResume(this);
		// The first resume performs the initial search, since onCreateImpl sends none.
		if (mBarcodeOrCamera) {
			initValue();
		}
		mBarcodeOrCamera = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		UmengStatistics.onPause(this);
	}

	@Override
	protected void onDestroyImpl() {
		unregisterReceiver(mSearchReceiver);
	}

	// Search Button Event
	public void searchBtnEvent(View v) {
		if (!searchStrBlank()) {
			clearSearchEditFocus();
			// A typed search always switches back to keyword mode before reloading.
			mBarCodeFlag = 0;
			mKeyGlobal = getSearchStr();
			initValue();
		}
	}

	// EBook / PBook btn Event
	public void swtichEorPbookBtnEvent(View v) {
		mBarCodeFlag = 0;
		if (v.getId() == R.id.bookstore_change_ebook_paperbook) {
			// Toggles the type between 0 and 1; the barcode flag is reset and the search reloads
			// whether or not the id matches.
			mBookTypeFlag = mBookTypeFlag == 0 ? 1 : 0;
			setSearchEditHintFlag();
		}
		initValue();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_action_bar_search:
			searchBtnEvent(v);
			break;
		case R.id.barcode_search_btn:
			// The search runs only when searchByInputBarCode returns true.
			if (searchByInputBarCode()) {
				initValue();
			}
			break;
		case R.id.barcode_isbn_scan_btn:
		case R.id.camera_search_img:
			// Clears the grid and title and suppresses the reload on the next onResume.
			mBarcodeOrCamera = false;
			mGridAdapter.clearData();
			setTitle("");
			break;
		case R.id.bookstore_change_ebook_paperbook:
			swtichEorPbookBtnEvent(v);
			break;
		}
	}

	class SearchReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads from the activity's current fields; the intent's contents are not read.
			initValue();
		}
	}

	/**
	 * Created during construction without a Looper argument, so it handles messages on the looper
	 * of the thread that built the activity.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SETTITLE_INFO:
				showSearchResultOnTitle();
				break;
			case MSG_GRIDVIEW_NOTIFY:
				refreshGridViewData();
				break;
			case MSG_DATA_ERROR:
				setTitle(showSearchErrorStr());
				break;
			}
		}
	};

	{
		onItemClickL = new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				printLog("[ onItemClick position=" + position + "]");
				// The cell tagged "tag_loading" is the grid's loading tip and opens nothing.
				if (!("tag_loading".equals(view.getTag())))
					startProductDetail(((SingleBook) mGridAdapter.getItem(position)));

			}
		};

		mLoadMoreL = new MGridView.onLoadMoreListener() {
			public void loadMore() {
				// Uses mPageIndex as already advanced by the previous successful page.
				sendSearchRequest(mBookTypeFlag, mBarCodeFlag, mDisplayType, mDisplayOrder, mKeyGlobal, mPageIndex,
						mPageSize);
			}
		};

		selectTabL = new SortTab.onSelectTabListener() {
			@Override
			public void onSelectTab(int tab, SortTab.Sort sort) {
				// The tab index picks the order field, and an unknown index keeps the previous
				// one; initValue then restarts from page 1.
				mDisplayType = sort.getName();
				if (tab == Tab_Sort_Sale) {
					mDisplayOrder = Display_Order_Sale;
				} else if (Tab_Sort_Time == tab) {
					mDisplayOrder = Display_Order_Time;
				} else if (Tab_Sort_Grade == tab) {
					mDisplayOrder = Display_Order_Grade;
				} else if (Tab_Sort_Price == tab) {
					mDisplayOrder = Display_Order_Price;
				}
				initValue();
			}
		};
	}
}
