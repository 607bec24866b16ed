/*
 * Hosts the store screen: five tab pages shown inside an embedded container, shortcuts to the
 * shelf and personal screens, a cart-count badge and a new-message badge. A tab click goes to
 * moveBottomLine, which slides the underline and, once the animation ends, swaps the page through
 * startActivityWithPosition. A search page can take over the container and is destroyed on the
 * next tab click. Barcode and cover-photo results arrive in onActivityResult, which stores the
 * request code in mResultFlag; later steps read that field to decide between opening search here
 * and broadcasting to an open search page.
 */
package com.dangdang.ReaderHD.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.BaseGroupActivity;
import com.dangdang.ReaderHD.BaseStoreActivity;
import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.database.DbUserService;
import com.dangdang.ReaderHD.domain.BookNameAndIsdn;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.AccountManager;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DRUiUtility;
import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.dangdang.ReaderHD.utils.MD5;
import com.dangdang.ReaderHD.utils.SystemLib;
import com.dangdang.ReaderHD.utils.ThirdNetWorkManager;
import com.dangdang.ReaderHD.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * 主页activity
 */
public class BookStoreActivity extends BaseGroupActivity {

	/** “扫封面”任务 */
	private SearchCoverTask mTask;

	/**
	 * Intent extra key that ShopCartNumPromptReceiver reads for the cart count; a missing extra
	 * reads as 0.
	 */
	public static final String KEY_RECEIVER_SHOPCART_PROMPT_NUM =
		"action_prompt_num";

	// 购物车数量提示
	private TextView mPromptBtn;
	/**
	 * Badge on the personal button; the handler fills it through MSG_SM_UPDATEMSG and clears it
	 * through MSG_SM_RESET_MSG.
	 */
	private TextView msgNumView;
	/** 传过来的提示数字。 */
	private int mBroughtPromptNum = 0;

	/**
	 * Action that initFilter registers ShopCartNumPromptReceiver for; the count travels under
	 * KEY_RECEIVER_SHOPCART_PROMPT_NUM.
	 */
	public static final String BROADCAST_NOTIFY_SHOPCART_PROMPT_NUM =
		"dangdangHD.broadcast.ACTION.NOTIFY_SHOPCART_PROMPT_NUM";

	/**
	 * Barcode scan started from this screen; its result opens the search page inside the
	 * container.
	 */
	public static final int QRCODE_RECOGNITION_REQUEST_CODE = 57; // 扫二维码返回值
	/**
	 * Barcode scan started from a search page; its result is broadcast with BARCODE_SEARCH_ACTION
	 * instead of opening a new search.
	 */
	public static final int QRCODE_RECOGNITION_REQUEST_CODE_SEARCH = 64; // 扫二维码搜索

	private NewBookNumBroadcastReceiver mNewBookNumReceiver;

	/**
	 * Created and registered in initFilter, unregistered in onDestroyImpl.
	 */
	private ShopCartNumPromptReceiver mShopCartNumOver = null;

	/**
	 * Request code of the latest activity result, stored even when the result is not RESULT_OK;
	 * searchByQrCode and searchPBookByImageName route on it after the result has been handled.
	 */
	private int mResultFlag = 0;

	public static final String BARCODE_SEARCH_ACTION = "barcode_search_action";

	public static final String SEARCH_BUNDLE = "search_bundle";

	public static final String SEARCH_KEYWORD = "keyword";

	public static final String SEARCH_BOOK_TYPE = "booktype";

	/**
	 * Cover photo taken from a search page; the recognised title is broadcast with
	 * CAMERA_SEARCH_ACTION.
	 */
	public static final int REQUEST_CODE_CAMERA_SEARCH = 71; // 照相搜索

	/**
	 * Cover photo taken from this screen; the recognised title opens the search page.
	 */
	public static final int REQUEST_CODE_CAMERA = 70;

	public static final String CAMERA_SEARCH_ACTION = "camera_search_action";
	
	public static final String CAMERA_FILE_CACHE_PREX = "tmp_bmp_";

	/**
	 * Key under which getParamBundle nests the bundle of upload file paths.
	 */
	public static final String TYPE_FILE_NAME = "TYPE_FILE_NAME";

	/** 封面识别接口链接（服务器地址来自 DangdangConfig 的设置） */
	private static final String IMAGE_IDENTTIY_URL = DangdangConfig.getAppHost() + "/cgi/";

	/** 封面识别接口参数 */
	private static final String SIGN_VALUE = "dangdangsearch_by_imagebook";

	/** 封面识别接口参数 */
	public static final String DANGDANG_APP_KEY_CODE =
		"YOUR_APP_KEY_CODE";

	/** 上传到服务器图片的大小 */
	private static final int UPLOAD_IMAGE_SIZE = 512;

	/**
	 * 5个按钮 (1) 首页 (2) 分类 (3) 购物车 (4) 关注一周热点 (5) 报刊
	 */
	private View mHomeButton;
	/**
	 * Each tab button's click goes to mClickListener, which maps it to a TITLE_ index.
	 */
	private View mCategoryButton;
	private View mShopcartButton;
	private View mTopButton;
	private View mPapersButton;

	// 云书架
	private View mBookShelfButton;

	// 个人
	private View mPersonalButton;

	// 滚动条
	private View mBottomLine;

	/**
	 * Host for the embedded pages; initContainer returns it, so it must be set before any page is
	 * started.
	 */
	private FrameLayout mContainerView;

	/**
	 * Loading overlay, shown and hidden only through handler messages.
	 */
	private View mLoading;

	/**
	 * Handler message codes; MSG_SM_UPDATEMSG carries the count in arg1.
	 */
	private static final int MSG_SM_SHOWLOADING = 0;
	private static final int MSG_SM_HIDELOADING = 1;
	private static final int MSG_SM_UPDATEMSG = 2;
	private static final int MSG_SM_RESET_MSG = 3;

	// 滚动条移动值索引
	private int mCurrentPosition = 0;

	// 搜索页面的ActivityId
	private String searchActId = null;

	/** 首页 */
	public static final int TITLE_HOME = 0;
	/** 分类 */
	public static final int TITLE_CATEGORY = 1;
	/** 购物车 */
	public static final int TITLE_SHOP = 2;
	/** 热点人气 */
	public static final int TITLE_CHANNEL = 3;
	/** 时尚生活 */
	public static final int TITLE_PAPER = 4;

	@Override
	protected void onCreateImpl(Bundle savedInstanceState) {
		// The layout must be set before initView looks up its views.
		setContentView(R.layout.hd_book_store);
		DRUiUtility.getUiUtilityInstance().setContext(this);
		// initView sets mContainerView, which initContainer hands out, so it must run before
		// startHome loads the first page.
		initView();
		hideLoading();
		startHome();
		// Receivers are registered after the views exist, because their callbacks update the
		// badges.
		initFilter();
		((DDAplication) getApplication()).addActivity(this);
	}

	/**
	 * 初始化视图
	 */
	public void initView() {
		// 内容容器
		mContainerView = (FrameLayout) findViewById(R.id.bookstore_container_view);

		mHomeButton = findViewById(R.id.bookstore_button_home);
		mCategoryButton = findViewById(R.id.bookstore_button_category);
		mShopcartButton = findViewById(R.id.bookstore_button_shopcart);
		mTopButton = findViewById(R.id.bookstore_button_top);
		mPapersButton = findViewById(R.id.bookstore_button_papers);

		mHomeButton.setOnClickListener(mClickListener);
		mCategoryButton.setOnClickListener(mClickListener);
		mShopcartButton.setOnClickListener(mClickListener);
		mTopButton.setOnClickListener(mClickListener);
		mPapersButton.setOnClickListener(mClickListener);

		mLoading = findViewById(R.id.hd_book_loading_container);

		mBookShelfButton = findViewById(R.id.main_button_bookshelf);
		mPersonalButton = findViewById(R.id.main_button_person);
		mBookShelfButton.setOnClickListener(mClickListener);
		mPersonalButton.setOnClickListener(mClickListener);

		// 底部移动条
		mBottomLine = findViewById(R.id.title_select_bar_image);
		mPromptBtn =
			(TextView) findViewById(R.id.bookstore_button_shopcart_num);

		msgNumView = (TextView) findViewById(R.id.main_button_person_msg);

		// Pending new-message count from the application; zero or less leaves the badge hidden.
		// The update goes through the handler like receiver updates do.
		DDAplication application = (DDAplication) getApplication();
		int num = application.getPromptNewBookNum();
		if (num > 0) {
			Message msg = handler.obtainMessage(MSG_SM_UPDATEMSG);
			msg.arg1 = num;
			handler.sendMessage(msg);
		}

	}

	/**
	 * Called from onResume, so returning from the personal screen marks the store button selected
	 * again.
	 */
	private void selectStore() {
		findViewById(R.id.main_button_bookstore).setSelected(true);
		mPersonalButton.setSelected(false);
	}

	private void selectPersonal() {
		findViewById(R.id.main_button_bookstore).setSelected(false);
		mPersonalButton.setSelected(true);
	}

	/**
	 * 滚动到选择的位置
	 * 
	 * @param position
	 */
	private void moveBottomLine(int position) {
		// The bar is already under this tab; this happens when a search page replaced the content
		// and the user taps the current tab, so the page reloads without a slide.
		if (position == mCurrentPosition) {
			startActivityWithPosition(position);
		} else {
			// Tab i sits i fifths of the screen width from the first tab; with width 1000, moving
			// from tab 1 to tab 3 gives from 200 and to 600.
			float from = mCurrentPosition * DRUiUtility.getScreenWith() / 5;
			float to = DRUiUtility.getScreenWith() * position / 5;

			// Updated before the slide starts, so a second tap during the 300 ms animation
			// measures from the new target.
			mCurrentPosition = position;

			// 添加渐变动画
			translate(from, to, position);
		}
	}

	/**
	 * Maps a TITLE_ index to its page; indexes outside 0 to 4 do nothing.
	 */
	public void startActivityWithPosition(int position) {
		switch (position) {
			case TITLE_HOME:
				startHome();
				break;
			case TITLE_CATEGORY:
				startCategory();
				break;
			case TITLE_SHOP:
				startShopcart();
				break;
			case TITLE_CHANNEL:
				startTop();
				break;
			case TITLE_PAPER:
				startPapers();
				break;
		}
	}

	private void translate(float from, float to, final int position) {
		TranslateAnimation anim = new TranslateAnimation(from, to, 0, 0);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The page swap waits until the slide ends, so the new page appears about 300 ms
				// after the tap.
				startActivityWithPosition(position);
			}
		});
		anim.setDuration(300);
		// Keeps the bar drawn at its end point; its layout position stays at the first tab, which
		// is why offsets are measured from tab 0.
		anim.setFillAfter(true);
		mBottomLine.startAnimation(anim);
	}

	public void initFilter() {
		mShopCartNumOver = new ShopCartNumPromptReceiver();
		IntentFilter mShopCartNumOverFilter = new IntentFilter();
		mShopCartNumOverFilter.addAction(BROADCAST_NOTIFY_SHOPCART_PROMPT_NUM);
		registerReceiver(mShopCartNumOver, mShopCartNumOverFilter);

		mNewBookNumReceiver = new NewBookNumBroadcastReceiver();
		// One receiver handles both the new-count action and the reset action.
		IntentFilter filter = new IntentFilter("ddReaderHD.intent.action.newprompt");
		filter.addAction("ddReaderHD.intent.action.newprompt.reset");
		registerReceiver(mNewBookNumReceiver, filter);
	}

	@Override
	protected ViewGroup initContainer() {
		return mContainerView;
	}

	/**
	 * Shared listener for the five tabs and the shelf and personal buttons.
	 */
	final View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			int id = v.getId();
			switch (id) {
				// 首页
				case R.id.bookstore_button_home:
					// A tab whose page is already current is ignored; otherwise the bar moves, and
					// the category, cart and top tabs also log a statistics event first.
					if (!(getCurrentActivity() instanceof BookStoreHomeGroupActivity)) {
						moveBottomLine(TITLE_HOME);
					}
					;
					break;
				// 分类
				case R.id.bookstore_button_category:
					if (!(getCurrentActivity() instanceof BookStoreCategroyGroupActivity)) {
						UmengStatistics.onEvent(getCurrentActivity(),
							"category_navigation");
						moveBottomLine(TITLE_CATEGORY);
					}
					;
					break;
				// 购物车
				case R.id.bookstore_button_shopcart:
					if (!(getCurrentActivity() instanceof BookStoreShopCartGroupActivity)) {
						UmengStatistics.onEvent(getCurrentActivity(),
							"shopping_car");
						moveBottomLine(TITLE_SHOP);
					}
					;
					break;
				// 热点人气
				case R.id.bookstore_button_top:
					if (!(getCurrentActivity() instanceof BookStoreTopGroupActivity)) {
						UmengStatistics.onEvent(getCurrentActivity(),
							"attention_ranklist");
						moveBottomLine(TITLE_CHANNEL);
					}
					;
					break;
				// 时尚生活
				case R.id.bookstore_button_papers:
					if (!(getCurrentActivity() instanceof BookStorePapersGroupActivity)) {
						moveBottomLine(TITLE_PAPER);
					}
					;
					break;
				case R.id.main_button_bookshelf:
					startBookShelf();
					break;
				case R.id.main_button_person:
					// The personal button is marked selected before the personal screen opens;
					// onResume selects the store again on return.
					selectPersonal();
					startPersonal();
					break;

				default:
					break;
			}

			// Runs for every tab click, including ignored ones. The search page is destroyed at
			// once, while the new tab page may load only after the slide.
			if (id == R.id.bookstore_button_home
				|| id == R.id.bookstore_button_category
				|| id == R.id.bookstore_button_shopcart
				|| id == R.id.bookstore_button_top
				|| id == R.id.bookstore_button_papers) {
				destorySearch();
			}
		}
	};

	/**
	 * 用于处理当前Activity的Handler
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			// The handler is created with the activity on the main thread, so receivers and the
			// background task post view changes here rather than touching views themselves.
			switch (msg.what) {
				// 显示Loading
				case MSG_SM_SHOWLOADING:
					mLoading.setVisibility(View.VISIBLE);
					break;
				// 隐藏Loading
				case MSG_SM_HIDELOADING:
					mLoading.setVisibility(View.GONE);
					break;
				case MSG_SM_UPDATEMSG:
					// The count from arg1 becomes the badge text, then the badge layout is shown.
					int msgNum = msg.arg1;
					msgNumView.setText(String.valueOf(msgNum));
					showMsgNum();
					break;
				case MSG_SM_RESET_MSG:
					clearMsgNum();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 取消当前操作
	 */
	private void cancelPreCommanding() {
		// Walks nested group activities down to the innermost page, then asks it to cancel its
		// running command if it is a BaseActivity.
		Activity currAct = getCurrentActivity();
		while (currAct instanceof BaseGroupActivity) {
			currAct = ((BaseGroupActivity) currAct).getCurrentActivity();
		}
		printLog("[ cancelPreCommanding() currAct= " + currAct + " ]");

		if (currAct instanceof BaseActivity) {
			((BaseActivity) currAct).cancelCommanding();
		}
	}

	/**
	 * 启动云书架<br/>
	 */
	public void startBookShelf() {

		// Opens as a separate activity rather than inside the container, with a slide transition.
		Intent intent = new Intent(this, BookShelfActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);

	}

	public void startPersonal() {
		Intent intent = new Intent(this, BookPersonalActivity.class);
		startActivity(intent);
	}

	/**
	 * 启动内容页flag：0：homeActivity 1:categoryActivity 2:shopcartActivity 3:channelActivity 4:papersActivity
	 * 
	 * @param flag
	 */
	public void startContentByFlag(int flag) {
		// Goes through moveBottomLine so the underline follows the page; flag uses the TITLE_
		// values.
		moveBottomLine(flag);
	}

	public void startHome() {
		Intent intent = new Intent(this, BookStoreHomeGroupActivity.class);
		// Each tab page is launched into the container through nextActivityNoStack; only
		// startSearch keeps the returned id.
		nextActivityNoStack(intent);
	}

	public void startCategory() {
		Intent intent = new Intent(this, BookStoreCategroyGroupActivity.class);
		nextActivityNoStack(intent);
	}

	public void startShopcart() {
		Intent intent = new Intent(this, BookStoreShopCartGroupActivity.class);
		nextActivityNoStack(intent);
	}

	public void startTop() {
		Intent intent = new Intent(this, BookStoreTopGroupActivity.class);
		nextActivityNoStack(intent);
	}

	public void startPapers() {
		Intent intent = new Intent(this, BookStorePapersGroupActivity.class);
		nextActivityNoStack(intent);
	}

	public void startSearch(String keyWord, Object flag) {
		Intent intent = new Intent(this, BookStoreSearchGroupActivity.class);
		// The id is kept so destorySearch can destroy this page on the next tab click.
		searchActId = nextActivityNoStack(intent);
	}

	private void destorySearch() {
		// Does nothing until a search has been opened; any failure from the activity manager is
		// logged and ignored.
		if (!TextUtils.isEmpty(searchActId)) {
			try {
				getLocalActivityManager().destroyActivity(searchActId, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void showLoading() {
		// 通过Handler显示Loading
		handler.sendEmptyMessage(MSG_SM_SHOWLOADING);
	}

	public void hideLoading() {
		handler.sendEmptyMessage(MSG_SM_HIDELOADING);
	}

	private void showMsgNum() {
		findViewById(R.id.main_button_person_msglayout)
			.setVisibility(View.VISIBLE);
	}

	private void clearMsgNum() {
		// Resets the text to 0 and hides the badge, then clears the application's stored count so
		// initView does not show it again on the next start.
		msgNumView.setText(String.valueOf(0));
		findViewById(R.id.main_button_person_msglayout)
			.setVisibility(View.GONE);

		try {
			DDAplication application = (DDAplication) getApplication();
			application.reSetPromptNewBookNum();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// -----------------------------------------------------------------------------------
	/**
	 * 接收广播，更新购物车的提示数字
	 */
	class ShopCartNumPromptReceiver extends BroadcastReceiver {
		public void onReceive(final Context context, final Intent intent) {
			// Null intents and other actions are ignored; negative counts are dropped, while a
			// missing extra reads as 0 and hides the badge.
			if (intent == null) {
				return;
			}
			;
			String action = intent.getAction();
			if (!BROADCAST_NOTIFY_SHOPCART_PROMPT_NUM.equals(action)) {
				return;
			}

			int num = intent.getIntExtra(KEY_RECEIVER_SHOPCART_PROMPT_NUM, 0);
			if (num >= 0) {
				// 设置数据
				setShopCartPromptNum(num);
			}
		}
	}

	@Override
	protected void onDestroyImpl() {
		// Undoes the application registration from onCreateImpl and the receiver registrations
		// from initFilter; exceptions are only logged.
		try {
			((DDAplication) getApplication()).removeActivity(this);
			unregisterReceiver(this.mShopCartNumOver);
			unregisterReceiver(mNewBookNumReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
		final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mResultFlag = requestCode;
		// Cancelled or failed results stop here, after mResultFlag has already been updated.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case BookStoreActivity.QRCODE_RECOGNITION_REQUEST_CODE:
			case BookStoreActivity.QRCODE_RECOGNITION_REQUEST_CODE_SEARCH:
				Bundle bd = data.getExtras();
				// The scanner returns its text under "qrcode"; appending "" turns the CharSequence
				// into a String.
				CharSequence barCodeStr = bd.getCharSequence("qrcode");
				searchByQrCode(barCodeStr+"");
				break;
			case REQUEST_CODE_CAMERA:
			case REQUEST_CODE_CAMERA_SEARCH:
				// Both camera codes share the upload; the choice between them is made in the
				// task's searchPBookByImageName.
				searchByPic();
				break;
			default:
				break;
		}
	}

	/**
	 * 扫码搜索商品
	 * 
	 * @param qrStr
	 * @return void
	 */
	public void searchByQrCode(String qrStr) {
		// Sets the static search state before acting on it; barcode flag 1 marks a barcode search,
		// while a cover search sets it to 0.
		BaseActivity.mBookTypeFlag = 1;
		BaseActivity.mKeyGlobal = qrStr;
		BaseActivity.mBarCodeFlag = 1;
		if (mResultFlag == QRCODE_RECOGNITION_REQUEST_CODE) {
			startSearch(BaseActivity.mKeyGlobal, BaseActivity.mBookTypeFlag);
		} else if (mResultFlag == QRCODE_RECOGNITION_REQUEST_CODE_SEARCH) {
			barcodeSearchSendBroadCast();
		}
	}

	public void searchByPic() {
		// 上传识别
		String picPath = Environment.getExternalStorageDirectory()
			+ BaseStoreActivity.mSdCardTempFileName;
		try {
			// Resizes the image to the 512 upload size before upload; on IOException the search is
			// dropped without any message.
			Utils.revitionImageSize(UPLOAD_IMAGE_SIZE, new File(picPath));
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		mTask = new SearchCoverTask();
		// The task shows loading in onPreExecute and hides it in onPostExecute or onCancelled.
		mTask.execute(getParamBundle(picPath));
	}

	private Bundle getParamBundle(String picPath) {
		Bundle mBundle = new Bundle();
		mBundle.putString("app_key", "dangdang");
		mBundle.putString("item", "book");
		mBundle.putString("cmd", "search_by_image");
		// Timestamp in whole seconds, as a string: 123456789 ms becomes "123456".
		String dateStr = (new Date().getTime()) / 1000 + "";
		mBundle.putString("time_stamp", dateStr);
		String temSignValue = new String(SIGN_VALUE);
		// Signature is the MD5 hex digest of SIGN_VALUE, the timestamp string and the key code
		// joined in that order, so it changes with every time_stamp value.
		mBundle.putString("sign",
			MD5.hexdigest(temSignValue + dateStr + DANGDANG_APP_KEY_CODE));
		Bundle filesPath = new Bundle();
		filesPath.putString("img_file", picPath);
		// The file path sits in a nested bundle under TYPE_FILE_NAME, key "img_file", apart from
		// the plain text parameters.
		mBundle.putParcelable(TYPE_FILE_NAME, filesPath);
		return mBundle;
	}

	class SearchCoverTask extends
		AsyncTask<Bundle, Void, HashMap<String, Object>> {

		/**
		 * Stays null when offline or when the request throws; onPostExecute treats null as failure
		 * code "-1".
		 */
		private HashMap<String, Object> map;
		/**
		 * Cleared when there is no network, so onPostExecute shows the no-network tip instead of
		 * an error.
		 */
		private boolean isConnect = true;

		protected HashMap<String, Object> doInBackground(Bundle... bd) {
			try {
				if (DROSUtility.isConnect(BookStoreActivity.this)) {
					map = ThirdNetWorkManager.openUrl(IMAGE_IDENTTIY_URL, bd[0]);
				} else {
					this.isConnect = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return map;
		}

		protected void onCancelled() {
			hideLoading();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			hideLoading();
			if (!isConnect) {
				SystemLib.showTip(getApplicationContext(),
					getString(R.string.personal_prompt_nonet));

			} else {
				// The "result" entry is either a recognised BookNameAndIsdn or an error code; a
				// null result or null entry maps to "-1".
				Object obj = result != null ? result.get("result") : null;
				if (obj instanceof BookNameAndIsdn) {
					BookNameAndIsdn mBookNameAndIsdn = (BookNameAndIsdn) obj;
					searchPBookByImageName(mBookNameAndIsdn.getmName());
				} else {
					// 无结果时按识别失败处理
					showErrorState(obj != null ? (String) obj : "-1");
				}
			}
		}

		public void showErrorState(String rstr) {
			String tip = "";
			// Codes "1" and "-1" show recognition failure, "2" server busy and "3" server error.
			if (rstr.equals("1")) {
				tip = getString(R.string.search_image_identity_failer);
			} else if (rstr.equals("2")) {
				tip = getString(R.string.search_cover_error_serverbusy);
			} else if (rstr.equals("3")) {
				tip = getString(R.string.search_cover_error_servererror);
			} else if (rstr.equals("-1")) {
				tip = getString(R.string.search_image_identity_failer);
			}
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT)
				.show();
		}

		/**
		 * 按照图片识别接口返回的精确名字在搜索栏搜索并跳转到搜索结果页
		 * 
		 * @param name
		 *            void
		 */
		public void searchPBookByImageName(String name) {
			BaseActivity.mBookTypeFlag = 1;
			BaseActivity.mKeyGlobal = name;
			BaseActivity.mBarCodeFlag = 0;
			// mResultFlag is read when the task finishes, so routing follows whatever activity
			// result was recorded last at that moment.
			if (mResultFlag == REQUEST_CODE_CAMERA_SEARCH) {
				cameraSearchSendBroadCast();
			} else if (mResultFlag == REQUEST_CODE_CAMERA) {
				startSearch(BaseActivity.mKeyGlobal, BaseActivity.mBookTypeFlag);
			}
		}

		@Override
		protected void onPreExecute() {
			showLoading();
		}
	}

	/**
	 * 照相搜索的Action<br>
	 * 扫码搜索的Action<br>
	 */

	public void cameraSearchSendBroadCast() {
		// Carries no extras; the keyword travels in the BaseActivity static fields set just
		// before.
		Intent tent = new Intent(CAMERA_SEARCH_ACTION);
		sendBroadcast(tent);
	}

	public void barcodeSearchSendBroadCast() {
		Intent tent = new Intent(BARCODE_SEARCH_ACTION);
		sendBroadcast(tent);
	}

	// -----------------------------------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
		// 统计
		UmengStatistics.onResume(this);
		// The store button is selected on every resume, undoing selectPersonal.
		selectStore();
		AccountManager cm = new AccountManager(getApplicationContext());
		// With a valid login the cart count comes from the local user table; otherwise it comes
		// from DROSUtility's stored value.
		if (cm.checkTokenValid()) { // 检查token
			Cursor cursor = null;
			DbUserService dbUserData =
				new DbUserService(getApplicationContext());
			try {

				dbUserData.open();
				// 查找此用户的购物车数量
				String login_name = cm.getUsername();
				// Single quotes in the user name are doubled so the name stays inside the SQL
				// string literal.
				cursor =
					dbUserData.fetchData("user_name='"
						+ String.valueOf(login_name).replace("'", "''") + "' ");
				if (cursor != null) {

					// No matching row leaves the badge as it was.
					if (cursor.moveToFirst()) {

						int num =
							cursor.getInt(cursor.getColumnIndex("cart_num"));
						setShopCartPromptNum(num);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}

				// Cursor and database are closed in finally, whether the lookup succeeds or
				// throws.
				dbUserData.close();
			}
		}
		// 从全局变量获取购物车数量
		else {
			// A negative stored value means there is no count, and the badge is left unchanged.
			if (DROSUtility.getBroughtPrompt() >= 0) {
				setShopCartPromptNum(DROSUtility.getBroughtPrompt());
			}
		}
	}

	public void setShopCartPromptNum(int num) {
		mBroughtPromptNum = num;

		// Text shrinks as the number grows: 0 to 99 use size 14, 100 to 999 size 12, above 999
		// size 10; for example 150 gets 12.
		if (mBroughtPromptNum > 99 && mBroughtPromptNum <= 999) {
			mPromptBtn.setTextSize(12);
		} else if (mBroughtPromptNum > 999) {
			// 999以上缩小字号
			mPromptBtn.setTextSize(10);
		} else {
			mPromptBtn.setTextSize(14);
		}

		mPromptBtn.setText(String.valueOf(mBroughtPromptNum));

		// Zero or negative counts hide the badge, even though the text was set.
		if (mBroughtPromptNum > 0) {
			mPromptBtn.setVisibility(View.VISIBLE);
		} else {
			mPromptBtn.setVisibility(View.GONE);
		}
	}

	private class NewBookNumBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// On the new-count action the count is read from the application rather than the
			// intent; the reset action clears the badge through the handler.
			String action = intent.getAction();
			if ("ddReaderHD.intent.action.newprompt".equals(action)) {
				DDAplication application =
					(DDAplication) getApplication();
				int num = application.getPromptNewBookNum();

				Message msg = handler.obtainMessage(MSG_SM_UPDATEMSG);
				msg.arg1 = num;
				handler.sendMessage(msg);

			} else if ("ddReaderHD.intent.action.newprompt.reset".equals(action)) {
				handler.sendEmptyMessage(MSG_SM_RESET_MSG);
			}
		}

	}
}
