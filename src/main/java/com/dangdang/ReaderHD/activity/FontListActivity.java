/*
 * Shows three font lists (free, paid and bought) on separate tabs, each with its own ListView and
 * FontListAdapter, and lets the user download fonts, buy them and pick the default font. Selecting
 * a tab sends a list request. onCommandResult routes each result to a handler that merges it with
 * stored download records and posts UI updates through mHandler. Download listener callbacks find
 * the font by product id in indentityTypes and indentityFontMaps, update that model object, and
 * refresh the visible row through mDownHandler. Checking a row's radio button saves that font as
 * the default, and leaving the screen broadcasts the chosen font.
 */
package com.dangdang.ReaderHD.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseDownloadActivity;
import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.adapter.FontListAdapter;
import com.dangdang.ReaderHD.domain.ProductDomain;
import com.dangdang.ReaderHD.domain.ShelfDownload;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.RequestConstant.DangDang_Method;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.network.command.Command.CommandResult;
import com.dangdang.ReaderHD.network.command.Command.CommandResult.ResultType;
import com.dangdang.ReaderHD.network.command.Command.ResultExpCode;
import com.dangdang.ReaderHD.network.download.Download;
import com.dangdang.ReaderHD.network.download.DownloadManager;
import com.dangdang.ReaderHD.network.download.DownloadManager.DownloadExp;
import com.dangdang.ReaderHD.network.download.DownloadManager.DownloadInfo;
import com.dangdang.ReaderHD.network.download.DownloadManager.Status;
import com.dangdang.ReaderHD.network.download.DownloadManagerFactory;
import com.dangdang.ReaderHD.service.DownloadService;
import com.dangdang.ReaderHD.uiframework.BuyInfoDialog;
import com.dangdang.ReaderHD.uiframework.DrawText;
import com.dangdang.ReaderHD.uiframework.ProgressCircleView;
import com.dangdang.ReaderHD.uiframework.TabView;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.dangdang.ReaderHD.utils.FontListHandle;
import com.dangdang.ReaderHD.utils.SystemLib;
import com.dangdang.ReaderHD.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * FontListActivity:字体管理Activity
 * 
 */
public class FontListActivity extends BaseDownloadActivity {

	/**
	 * Message codes for mHandler and mDownHandler. A value only has to be unique within the
	 * handler that receives it, so MSG_SM_HIDELOADING can share the value 1 with
	 * MSG_WHAT_NOTIFY_ADAPTER_BUY because it goes to the separate loading handler.
	 */
	private static final int MSG_WHAT_UPDATE_STATUS_BUY = 108;

	private static final int MSG_WHAT_UPDATE_STATUS_FREE = 107;

	private static final int MSG_WHAT_SHOW_BOUGHTVIEW = 18;

	private static final int MSG_WHAT_SHOW_CHARGEVIEW = 17;

	private static final int MSG_WHAT_SHOW_FREEVIEW = 16;

	private static final int MSG_WHAT_NODATA_CHARGE = 7;

	private static final int MSG_WHAT_NODATA_BUY = 6;

	private static final int MSG_WHAT_ADDDATA_CHARGE = 21;

	private static final int MSG_WHAT_NOTIFY_ADAPTER_CHARGE = 2;

	private static final int MSG_WHAT_NOTIFY_ADAPTER_BUY = 1;

	private static final int MSG_WHAT_NOTIFY_ADAPTER_FREE = 0;

	private static final int MSG_WHAT_UPDATE_PROGRESS_CHARGE = 106;

	private static final int MSG_WHAT_UPDATE_PROGRESS_BUY = 105;

	private static final int MSG_WHAT_UPDATE_PROGRESS_FREE = 104;

	private static final int MSG_WHAT_UPDATE_STATUS_CHARGE = 109;

	private static final int MSG_WHAT_TIP_VISIBLE = 19;

	private static final int MSG_WHAT_TIP_GONE = 20;

	private static final int MSG_WHAT_ADD_OUT = 9;

	private static final int MSG_WHAT_ADD_HAS = 8;

	private static final int MSG_WHAT_ADD_SUCCESS = 4;

	/**
	 * Extra keys of the font-change broadcast sent by notifyFontChange: the font's display name
	 * here and its ttf path in KEY_FONT_TTF_PATH.
	 */
	public static final String KEY_FONT_NAME = "fontname";

	public static final String KEY_FONT_TTF_PATH = "fonttype";

	/**
	 * Bundle key for the font id in status messages, which need it because msg.obj already holds
	 * the Status.
	 */
	private static final String KEY_INDENTITYID = "key_indentityId";

	/**
	 * These two codes are read only by the loading-overlay handler near the end of the class.
	 */
	private static final int MSG_SM_HIDELOADING = 1;

	private static final int MSG_SM_SHOWLOADING = 0;
	
	public static final String RETURN_TYPE = "json";

	/**
	 * Request actions kept as constants; onResultSuccess and onResultFailed compare a result's
	 * action to them by identity to pick its handler.
	 */
	private static final RequestConstant.DangDang_Method GetBookList = RequestConstant.DangDang_Method.GetBookList;

	private static final RequestConstant.DangDang_Method GetFreeFont = RequestConstant.DangDang_Method.GetFreeFont;

	/** 付费字体加载页码 **/
	private int pageNumOfBookList = 1;

	/** 付费字体每页数量 **/
	private final int pageSizeOfBookList = 5000;

	/** 已购字体加载页码 **/
	private int pageNumOfUserFontList = 1;

	/** 已购字体每页数量 **/
	private final int pageSizeOfUserFontList = 5000;

	/**
	 * Only one of these three lists is visible at a time; showFreeListView, showChargeListView and
	 * showBoughtListView switch between them.
	 */
	private ListView mFreeListView, mBuyListView, mChargeListView;

	/**
	 * Stays null until a paid-list result arrives; handleOnMenuSelect treats null or empty as a
	 * sign that the paid tab still needs a fetch.
	 */
	private List<ProductDomain> mChargeData;

	/**
	 * Replaced as a whole by a bought-list result or by the local fallback in
	 * failedMultiByBuyFont; it is also passed to removeRepeat when the paid list is built.
	 */
	private List<ProductDomain> mBuyData;

	/**
	 * Created by initData with the default-font placeholder at index 0; later results are appended
	 * after it.
	 */
	private List<ProductDomain> mFreeData;

	/**
	 * Set only when the user checks a font other than the stored default; finishCurrent broadcasts
	 * it on exit and sends nothing while it is null.
	 */
	private ProductDomain mChooseFont;

	private BuyInfoDialog mBuyDialog;

	private DownloadService mDownService;

	/**
	 * Holds the latest list request so that handleOnMenuSelect can cancel it before it switches
	 * tabs.
	 */
	private Command mCommanding;

	/**
	 * Records which request last filled the paid list. GetBookList means the list was fetched
	 * without a login, so once a token is valid the paid tab fetches again with the combined
	 * request.
	 */
	private RequestConstant.DangDang_Method mChargeMethod;

	private View mBackView, mBottomBtn;

	/**
	 * Tab positions, in the order of the three labels passed to mTabView.setResource in initView.
	 */
	private final int MENU_FREE = 0, MENU_CHARGE = 1, MENU_BOUGHT = 2;

	/**
	 * Compared with the request code in onActivityResult.
	 */
	private final int mRequestCode = 99;

	/**
	 * True between onPause and onResume. While it is true, download progress messages are dropped,
	 * but status changes are still sent and saved.
	 */
	private boolean mPause = false;

	private TabView mTabView;

	// 字体类型
	public enum FontListType {
		FREE, BUY, CHARGE
	}

	/** 字体管理 **/
	private static final DangDang_Method UserFontList = DangDang_Method.UserFontList;

	private static final DangDang_Method MultiActionOfGetFonts = DangDang_Method.MultiActionOfGetFonts;

	private static final DangDang_Method MultiActionOfGetCBFonts = DangDang_Method.MultiActionOfGetCBFonts;

	private static final DangDang_Method DownloadAsUrl = DangDang_Method.DownloadAsUrl;

	private static final DangDang_Method Download = DangDang_Method.Download;

	private static final DangDang_Method AppendCart = DangDang_Method.AppendCart;

	/**
	 * 
	 * @Title: mMenuSelectL
	 * @Description: tabview菜单选择监听
	 */
	final TabView.ISelectCallback mMenuSelectL = new TabView.ISelectCallback() {

		@Override
		public void onSelect(int position) {
			printLog("[ mMenuSelectL.pos= " + position + "  ]");
			// All tab switching, fetching and the login redirect happen in handleOnMenuSelect.
			handleOnMenuSelect(position);
		}

		@Override
		public void onPreSelect(int position, int eventAction) {
		}

	};

	/**
	 *
	 *@Title: onClick
	 *@Description: view触摸事件接收
	 */
	final OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The back view and the bottom button share this listener, but only the back id is
			// handled; any other id falls through to default and nothing happens.
			switch (v.getId()) {
			case R.id.font_list_back:
				finishCurrent();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 
	 * @Title: onClick
	 * @Description: 免费字体点击事件
	 */
	final OnClickListener mDownloadOclOfFree = new OnClickListener() {
		@Override
		public void onClick(View v) {
			printLog(" [mDownloadOclOfFree]" + v.getTag());
			// A low-storage result only shows a toast; the download toggle below still runs. The
			// view tag holds the row's position in mFreeData.
			if (isNet()) {
				if (!hasAvailable()) {
					sendMsg2Toast(R.string.externalmemory_few);
				}
				handleClickListenerOfFreeFont(v.getTag());
			} else {
				sendMsg2Toast(R.string.personal_prompt_nonet);
			}
		}

	};

	/**
	 * 
	 * @Title: FontListActivity.java
	 * @Description: 选中、取消字体使用
	 */
	final OnCheckedChangeListener mCheckedChangeLOfFree = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			printLog("[mCheckedChangeLOfFree. isChecked=" + isChecked + "]" + buttonView.getTag() + ", buttonView="
					+ buttonView + ",[pid=" + buttonView.getTag(R.id.font_list_item_radiobtn));
			// The button's plain tag is its row position in the data list. A second tag, keyed by
			// the radio-button id, holds the product id that reSetOtherRadio reads.
			int selectPos = (int) buttonView.getTag();
			ProductDomain fontDomain = (ProductDomain) mFreeData.get(selectPos);
			handleOnCheckedChanged(fontDomain, buttonView, isChecked);
		}
	};

	/**
	 * 
	 * @Title: onClick
	 * @Description: 已购字体点击事件
	 */
	final OnClickListener mDownloadOclOfBuy = new OnClickListener() {

		@Override
		public void onClick(View v) {
			printLog(" [mDownloadOclOfBuy]" + v.getTag());
			if (isNet()) {
				if (!hasAvailable()) {
					sendMsg2Toast(R.string.externalmemory_few);
				}
				// The tag is the row position in mBuyData, so the adapter's rows have to follow
				// the same order as this list.
				int selectPos = (int) v.getTag();
				ProductDomain fontDomain = (ProductDomain) mBuyData.get(selectPos);
				handleClickListenerOfBuy(fontDomain);
			} else {
				sendMsg2Toast(R.string.personal_prompt_nonet);
			}
		}

	};

	/**
	 * 
	 * @Title: FontListActivity.java
	 * @Description: 选中、取消字体使用
	 */
	final OnCheckedChangeListener mCheckedChangeLOfBuy = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			printLog("[mCheckedChangeLOfBuy. isChecked=" + isChecked + "]" + buttonView.getTag() + ", buttonView="
					+ buttonView + ",[pid=" + buttonView.getTag(R.id.font_list_item_radiobtn));
			int selectPos = (int) buttonView.getTag();
			ProductDomain fontDomain = (ProductDomain) mBuyData.get(selectPos);
			handleOnCheckedChanged(fontDomain, buttonView, isChecked);
		}
	};

	/**
	 * 
	 * @Title: onClick
	 * @Description: 付费字体点击事件
	 */
	final OnClickListener mDownloadOclOfCharge = new OnClickListener() {

		@Override
		public void onClick(View v) {
			printLog(" [mDownloadOclOfCharge]" + v.getTag());
			// Buying needs a valid login token; without one, the user is sent to the login screen
			// and no dialog opens.
			if (mAccountManager.checkTokenValid()) {
				int selectPos = (int) v.getTag();
				ProductDomain fontDomain = (ProductDomain) mChargeData.get(selectPos);

				DDAplication dangdangApp = (DDAplication) getApplication();
				// A click on a product that the application marks as disabled does nothing;
				// onResume also greys out the buy buttons of such products.
				if (!dangdangApp.getIsDisabled(fontDomain.productId)) {
					showBuyDialog(fontDomain);
				}

			} else {
				toLoginByCallback();
			}

		}
	};

	/**
	 * 
	 * @Title: FontListActivity.java
	 * @Description: 选中、取消字体使用
	 */
	final OnCheckedChangeListener mCheckedChangeLOfCharge = new OnCheckedChangeListener() {

		// Left empty, so checking a row in the paid list has no effect.
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		}
	};

	/** 缓存的RadioButton控件 **/
	private List<CompoundButton> mRadioList = new CopyOnWriteArrayList<CompoundButton>();

	/**
	 * Written by handleAppendCartSuccess before it sends MSG_WHAT_ADD_SUCCESS, and read when that
	 * message opens the payment screen.
	 */
	protected String mCartId = "";

	/**
	 * 
	 * @ClassName: FontListActivity
	 * @Description: 其他的消息处理类
	 */
	final Handler mHandler = new Handler() {
		// Runs on the thread that created the activity. It applies list results, tab visibility,
		// tips and cart outcomes that the request callbacks post to it.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_NODATA_BUY:
				TextView tipView1 = (TextView) findViewById(R.id.font_list_tip);
				tipView1.setVisibility(View.VISIBLE);
				tipView1.setText(R.string.buy_empty_tip);
				break;

			case MSG_WHAT_NODATA_CHARGE:
				TextView tipView2 = (TextView) findViewById(R.id.font_list_tip);
				tipView2.setVisibility(View.VISIBLE);
				tipView2.setText(R.string.charge_empty_tip);

				break;
			case MSG_WHAT_NOTIFY_ADAPTER_FREE:
				mFreeFontAdapter.notifyDataSetChanged();
				break;
			case MSG_WHAT_NOTIFY_ADAPTER_BUY:
				mBuyFontAdapter.notifyDataSetChanged();
				break;
			case MSG_WHAT_NOTIFY_ADAPTER_CHARGE:
				mChargeFontAdapter.notifyDataSetChanged();
				break;
			case MSG_WHAT_SHOW_FREEVIEW:
				showFreeListView();
				break;
			case MSG_WHAT_SHOW_CHARGEVIEW:
				showChargeListView();
				break;
			case MSG_WHAT_SHOW_BOUGHTVIEW:
				showBoughtListView();
				break;
			case MSG_WHAT_ADDDATA_CHARGE:
				// The paid list is handed to its adapter here on the handler thread, not straight
				// from successOfMultiByChargeFonts as the other lists are.
				mChargeFontAdapter.addData(mChargeData);
				mChargeFontAdapter.notifyDataSetChanged();
				break;
			case MSG_WHAT_ADD_OUT:
				SystemLib.showTip(getApplicationContext(), "购买失败");
				break;
			case MSG_WHAT_ADD_HAS:
				SystemLib.showTip(getApplicationContext(), "该字体已经添加到购物车");
				break;
			case MSG_WHAT_ADD_SUCCESS:
				// The dialog is dismissed again and the payment screen is opened with the cart id
				// and a fixed sub-module value; any exception is printed so that it does not end
				// the handler.
				try {
					mBuyDialog.dismiss();
					Intent intent = new Intent(getApplicationContext(), BookStoreShopCartPayActivity.class);
					intent.putExtra("font_cartId", mCartId);
					intent.putExtra("from_submodle", 4);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}				
				break;
			case MSG_WHAT_TIP_VISIBLE:
				TextView tipView4 = (TextView) findViewById(R.id.font_list_tip);
				tipView4.setVisibility(View.VISIBLE);
				tipView4.setText(R.string.jw_list_loading_tip);
				break;
			case MSG_WHAT_TIP_GONE:
				findViewById(R.id.font_list_tip).setVisibility(View.GONE);
				break;
			default:
				break;
			}

		}
	};

	/** 免费Adapter **/
	private FontListAdapter mFreeFontAdapter;

	/** 已购Adapter **/
	private FontListAdapter mBuyFontAdapter;

	/** 付费Adapter **/
	private FontListAdapter mChargeFontAdapter;

	/**
	 * Maps a product id to the list that shows it. It is filled by the fetchFontDetailData methods
	 * and read by sendMsgUpdateProgress and sendMsgUpdateDownloadStatus to pick the message code,
	 * and so the ListView, for each download event.
	 */
	private Map<String, FontListType> indentityTypes = new Hashtable<String, FontListType>();

	/**
	 * Maps a product id to the very ProductDomain held in a data list, so download updates change
	 * the object the adapter displays. Ids that were never fetched have no entry here.
	 */
	private Map<String, ProductDomain> indentityFontMaps = new Hashtable<String, ProductDomain>();

	/**
	 * 
	 * @ClassName: FontListActivity
	 * @Description: 下载的消息处理类
	 *
	 */
	final Handler mDownHandler = new Handler() {
		// Receives download events for one font. Progress messages carry the id in obj and the
		// byte counts in arg1 and arg2; status messages carry the Status in obj and the id in the
		// bundle.
		public void handleMessage(Message msg) {
			String indentityId;
			int progress, total;
			DownloadManager.Status status;
			switch (msg.what) {
			case MSG_WHAT_UPDATE_PROGRESS_FREE:
				indentityId = (String) msg.obj;
				progress = msg.arg1;
				total = msg.arg2;
				updateDownloadProgress(mFreeListView, indentityId, progress, total);
				break;
			case MSG_WHAT_UPDATE_PROGRESS_BUY:
				indentityId = (String) msg.obj;
				progress = msg.arg1;
				total = msg.arg2;
				updateDownloadProgress(mBuyListView, indentityId, progress, total);
				break;
			case MSG_WHAT_UPDATE_PROGRESS_CHARGE:
				indentityId = (String) msg.obj;
				progress = msg.arg1;
				total = msg.arg2;
				updateDownloadProgress(mChargeListView, indentityId, progress, total);
				break;

			case MSG_WHAT_UPDATE_STATUS_FREE:
				indentityId = msg.getData().getString(KEY_INDENTITYID);
				status = (DownloadManager.Status) msg.obj;
				updateDownloadStatus(mFreeListView, indentityId, status);
				break;
			case MSG_WHAT_UPDATE_STATUS_BUY:
				indentityId = msg.getData().getString(KEY_INDENTITYID);
				status = (DownloadManager.Status) msg.obj;
				updateDownloadStatus(mBuyListView, indentityId, status);
				break;
			case MSG_WHAT_UPDATE_STATUS_CHARGE:
				indentityId = msg.getData().getString(KEY_INDENTITYID);
				status = (DownloadManager.Status) msg.obj;
				updateDownloadStatus(mChargeListView, indentityId, status);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected DownloadManagerFactory.DownloadModule initDownloadModule() {
		// Picks the font download module; createImpl registers the listener for it as mDModule.
		return DownloadManagerFactory.DownloadModule.FONT;
	}

	protected void createImpl(Bundle savedInstanceState) {
		setContentView(R.layout.book_store_fontlist);
		// Raises the scheduling priority of the thread that runs createImpl.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		// The order matters: mFontHandle must exist before initView, because
		// setDefaultFontIndentity reads it. The adapters are built in initView before initData
		// sends the first request whose result fills them, and the download listener is registered
		// last.
		mFontHandle = FontListHandle.getHandle(getApplicationContext());
		mDownService = new DownloadService(getApplicationContext());
		initView();
		initData();
		registerDownloadListener(mDModule, mDownloadListener);
	}

	/**
	 * 
	 * @Title: FontListActivity.java
	 * @Description: 初始化所有view事件
	 */
	private void initView() {
		mBackView = findViewById(R.id.font_list_back);
		mTabView = (TabView) findViewById(R.id.font_list_tabview);

		mFreeListView = (ListView) findViewById(R.id.font_list_listview_free);
		mBuyListView = (ListView) findViewById(R.id.font_list_listview_buy);
		mChargeListView = (ListView) findViewById(R.id.font_list_listview_charge);

		mBottomBtn = findViewById(R.id.font_list_bottomBtn);

		mTabView.setResource(R.string.font_free, R.string.font_buy1, R.string.font_buy);

		mTabView.setSelectCallback(mMenuSelectL);
		mBackView.setOnClickListener(mClickListener);
		mBottomBtn.setOnClickListener(mClickListener);

		mFreeFontAdapter = new FontListAdapter(this, mFreeListView, FontListType.FREE);
		mFreeFontAdapter.setListener(mCheckedChangeLOfFree, mDownloadOclOfFree);
		mFreeListView.setAdapter(mFreeFontAdapter);

		mBuyFontAdapter = new FontListAdapter(this, mBuyListView, FontListType.BUY);
		mBuyFontAdapter.setListener(mCheckedChangeLOfBuy, mDownloadOclOfBuy);
		mBuyListView.setAdapter(mBuyFontAdapter);

		mChargeFontAdapter = new FontListAdapter(this, mChargeListView, FontListType.CHARGE);
		mChargeFontAdapter.setListener(mCheckedChangeLOfCharge, mDownloadOclOfCharge);
		mChargeListView.setAdapter(mChargeFontAdapter);

		setDefaultFontIndentity();
	}

	private void setDefaultFontIndentity() {
		// Pushes the stored default-font flag into all three adapters; saveChooseFont calls this
		// again after it changes the flag.
		String defaultIndentity = mFontHandle.getDefaultFontFlag();

		mFreeFontAdapter.setDefaultFontIndentity(defaultIndentity);
		mBuyFontAdapter.setDefaultFontIndentity(defaultIndentity);
		mChargeFontAdapter.setDefaultFontIndentity(defaultIndentity);

	}

	/**
	 * @Title: FontListActivity.java
	 * @Description: 初始化数据
	 */
	private void initData() {
		mFreeData = new ArrayList<ProductDomain>();
		
		// Placeholder row for the built-in default font, with product id "-1". Because of it, a
		// free list with one entry counts as not yet loaded.
		ProductDomain defaultFt = new ProductDomain();
		defaultFt.productName = getString(R.string.default_str);
		defaultFt.productId = "-1";
		mFreeData.add(defaultFt);
		
		getData(FontListType.FREE);
	}

	/**
	 * @Title: FontListActivity.java
	 * @Description: 请求数据
	 */
	private void getData(FontListType tp) {
		// Every list fetch shows the overlay and the loading tip; onCommandResult hides the
		// overlay when the result arrives.
		showLoading();
		mHandler.sendEmptyMessage(MSG_WHAT_TIP_VISIBLE);
		switch (tp) {
		case FREE: {
			getDataByFree();
		}

			break;
		case BUY: {
			getDataByUserFont();
		}

			break;

		case CHARGE: {
			getDataByChargeFont();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * @Title: getDataByCBFontAlreadyLogin
	 * @Description: 获取登录后付费+已购数据
	 *
	 */
	private void getDataByCBFontAlreadyLogin() {
		showLoading();
		mHandler.sendEmptyMessage(MSG_WHAT_TIP_VISIBLE);
		String columnId = DangdangConfig.getChargeFontClumnId();
		String token = mAccountManager.getToken();
		// One request fetches the paid column and the user's bought fonts together with the token.
		// Both page sizes are 5000 and the page numbers stay at 1, so each list comes back in a
		// single page.
		mCommanding = sendCommand(MultiActionOfGetCBFonts, "true", columnId, pageNumOfBookList, pageSizeOfBookList, "androidpad",token,pageNumOfUserFontList, pageSizeOfUserFontList);
		mChargeMethod = MultiActionOfGetCBFonts;
	}

	/**
	 * 
	 * @Title: getDataByFree
	 * @Description: 通过免费列表code获取免费字体
	 *
	 */
	private void getDataByFree() {
		String code = DangdangConfig.getFreeFontCode();
		// The result is handled by handleGetFreeFontSuccess, or by failedMultiByFreeFont on
		// failure.
		mCommanding = sendCommand(GetFreeFont, "json", code);
	}

	/**
	 * 
	 * @Title: getDataByUserFont
	 * @Description: 通过userId获取已买的字体
	 *
	 */
	private void getDataByUserFont() {
		// The result is handled by handleUserFontListSuccess, or by failedMultiByBuyFont on
		// failure.
		mCommanding = sendCommand(UserFontList, pageNumOfUserFontList, pageSizeOfUserFontList);
	}

	/**
	 * 
	 * @Title: getDataByChargeFont
	 * @Description: 通过付费字体ColumnCode获取付费字体
	 *
	 */
	private void getDataByChargeFont() {
		String columnId = DangdangConfig.getChargeFontCode();
		// This request is sent without a token, and mChargeMethod records that so the paid tab can
		// fetch again after a login.
		mCommanding = sendCommand(GetBookList, "androidpad", pageNumOfBookList, pageSizeOfBookList, "true", columnId);
		mChargeMethod = GetBookList;
	}

	/**
	 * 
	 * @Title: handleOnMenuSelect
	 * @Description: 分发三种列表请求
	 * @param position
	 */
	private void handleOnMenuSelect(int position) {
		// The pending list request is cancelled first, so a slow result from the tab being left
		// does not arrive after the switch.
		cancelCommand(mCommanding);
		if (position == MENU_FREE) {
			// 显示免费tab
			mHandler.sendEmptyMessage(MSG_WHAT_SHOW_FREEVIEW);
			// A size of 1 or less means only the placeholder is present, so the free list is
			// fetched again; otherwise only the loading tip is hidden.
			if (mFreeData == null || mFreeData.size() <= 1) {
				getData(FontListType.FREE);
			} else {
				mHandler.sendEmptyMessage(MSG_WHAT_TIP_GONE);
			}
		} else if (position == MENU_CHARGE) {
			// 显示付费tab
			mHandler.sendEmptyMessage(MSG_WHAT_SHOW_CHARGEVIEW);
			if (mChargeData == null || mChargeData.size() == 0) {
				if (mAccountManager.checkTokenValid()) {
					getDataByCBFontAlreadyLogin();
				} else {
					getData(FontListType.CHARGE);
				}

			} else {
				// Example: the paid tab was filled while logged out (GetBookList), then the user
				// logged in. Selecting the tab again with a valid token sends the combined
				// request, so the bought list is loaded and handed to the paid list.
				if (mChargeMethod == GetBookList) {
					if (mAccountManager.checkTokenValid()) {
						getDataByCBFontAlreadyLogin();
					}
				}
			}
		} else if (position == MENU_BOUGHT) {
			// 显示已购tab
			if (mAccountManager.checkTokenValid()) {
				mHandler.sendEmptyMessage(MSG_WHAT_SHOW_BOUGHTVIEW);
				if (mBuyData == null || mBuyData.size() == 0) {
					getData(FontListType.BUY);
				} else {
					mHandler.sendEmptyMessage(MSG_WHAT_TIP_GONE);
				}
			} else {
				// Without a login, the tab bar goes back to the previous tab, and position is
				// reassigned so that changeTabViewBg draws the background of that tab, not the
				// refused one.
				position = mTabView.getPrevSelectPos();
				mTabView.setSelection(position);
				toLoginByCallback();
			}
		}
		changeTabViewBg(position);
	}
	
	private void changeTabViewBg(int position){
		// With three tabs: position 0 gets the left background, position 2 (count - 1) the right
		// one, and position 1 the middle one.
		if(position ==0){
			mTabView.setBmpSelect(mTabView.getBgSelectByLeft());
		}else if(position == mTabView.getCount() - 1){
			mTabView.setBmpSelect(mTabView.getBgSelectByRight());
		}else{
			mTabView.setBmpSelect(mTabView.getBgSelectByMid());
		}
	}

	private void toLoginByCallback() {
		// Started with plain startActivity, so no request code comes back to onActivityResult from
		// here.
		Intent intent = new Intent(this, BookPersonalActivity.class);
		intent.putExtra("key_personal", "login");
		startActivity(intent);
	}

	/**
	 * 
	 * @Title: handleAppendCart
	 * @Description: 加入购物车
	 */
	protected void handleAppendCart(String productIds, String orderSource, String fromUrl, String permanentId,
			String cartId) {
		// The server reply is handled in handleAppendCartSuccess, which reads the cart id from it.
		sendCommand(AppendCart, productIds, orderSource, fromUrl, permanentId, cartId);
	}

	/**
	 *
	 *@Title: handleClickListenerOfFreeFont
	 *@Description: 免费字体点击事件
	 */
	protected void handleClickListenerOfFreeFont(Object tag) {
		int freePosition = (Integer) tag;
		ProductDomain freeFont = mFreeData.get(freePosition);
		String indentityId = freeFont.productId;
		String url = freeFont.fontDownUrl;
		// UNSTART holds unless a stored download record exists; the resulting status decides in
		// freeFontDownload whether this click starts or pauses the download.
		Status status = DownloadManager.Status.UNSTART;
		// Bytes already on disk, used as the resume offset.
		long start = mFontHandle.getFontDownloadSize(indentityId);
		File dest = mFontHandle.getFontSaveFile(indentityId);
		long totalSize = 0;

		ShelfDownload sDownload = mDownService.getDownload(indentityId);
		if (sDownload != null) {
			totalSize = sDownload.totalSize;
			status = Status.convert(sDownload.status);
		}
		// Logs a statistics event only for four free fonts, matched by exact product name; other
		// fonts log nothing.
		if(freeFont.productName.equals("汉仪丫丫体")){
			UmengStatistics.onEvent(getApplicationContext(), "hanyiyaya_freefont");
		}else if(freeFont.productName.equals("方正兰亭黑")){
			UmengStatistics.onEvent(getApplicationContext(), "fangzhenglanting_freefont");
		}else if(freeFont.productName.equals("方正宋体")){
			UmengStatistics.onEvent(getApplicationContext(), "fangzhengsong_freefont");
		}else if(freeFont.productName.equals("汉仪细等线")){
			UmengStatistics.onEvent(getApplicationContext(), "hanyixideng_freefont");
		}
		freeFontDownload(indentityId, status, url, dest, start, totalSize);
		// PENDING is set before saveDownloadRecord, which calls getStatus on this field.
		freeFont.status = DownloadManager.Status.PENDING;
		// A record is written only on the first download of this font; later clicks reuse the
		// stored record and its status.
		if (sDownload == null) {
			freeFont.fontZipPath = dest.getAbsolutePath();
			saveDownloadRecord(freeFont, DownloadService.DType.FONT_FREE);
		}
	}

	/**
	 * 
	 * @Title: handleClickListenerOfBuy
	 * @Description: 已购字体点击事件
	 */
	private void handleClickListenerOfBuy(ProductDomain fontDomain) {
		String indentityId = fontDomain.productId;
		Status status = DownloadManager.Status.UNSTART;
		long start = mFontHandle.getFontDownloadSize(indentityId);
		File dest = mFontHandle.getFontSaveFile(indentityId);
		long totalSize = 0;

		ShelfDownload sDownload = mDownService.getDownload(indentityId);

		if (sDownload != null) {
			totalSize = sDownload.totalSize;
			status = Status.convert(sDownload.status);
		}
		Download download = buyFontDownload(indentityId, status, dest, start, totalSize);
		// The url comes from the Download returned by the toggle. That is null when the status
		// matched no case, and the url is then stored as an empty string.
		fontDomain.fontDownUrl = download != null ? download.getUrl() : "";
		fontDomain.status = DownloadManager.Status.PENDING;
		if (sDownload == null) {
			fontDomain.fontZipPath = dest.getAbsolutePath();
			saveDownloadRecord(fontDomain, DownloadService.DType.FONT_CHARGE);
		}
	}

	// 更新下载UI
	private void updateDownloadStatus(View mListView, String indentityId, Status status) {

		updateFontStatus(indentityId, status);

		// Rows are found by their tag, the product id. A row that is not currently built yields
		// null and is skipped, but updateFontStatus above has already stored the status in the
		// model.
		View v = mListView.findViewWithTag(indentityId);
		if (v != null) {
			ProgressCircleView progressView = (ProgressCircleView) v
					.findViewById(R.id.font_list_item_download_view);
			if (progressView != null) {
				progressView.setDownloadStatus(status);
			}

			DrawText progressText = ((DrawText) v.findViewById(R.id.font_list_item_download_progress));
			if (progressText != null) {
				// For DOWNLOADING and FINISH the text is left unchanged; updateDownloadProgress
				// writes the percentage.
				if (status == Status.FAILED) {
					progressText.setText(getString(R.string.try_again));
				} else if (status == Status.PENDING) {
					progressText.setText(getString(R.string.downloadstatus_waito));
				} else if (status == Status.PAUSE) {
					progressText.setText(getString(R.string.downloadstatus_pauseo));
				}
			}
		}
	}

	private void updateFontStatus(String indentityId, Status status) {
		ProductDomain fontDomain = indentityFontMaps.get(indentityId);
		fontDomain.status = status;
	}

	private void updateDownloadProgress(View mListView, String indentityId, int progress, int total) {

		updateFontData(indentityId, progress, total);

		View v = mListView.findViewWithTag(indentityId);

		if (v != null) {
			// Example: 512 of 2048 bytes gives 25.0 and the text "25%"; 1 of 3 gives 33.33 and
			// "33". Math.rint rounds halves to the even number, so 12.5 is shown as "12%".
			float mPrgs = (float) (progress * 100.0f) / total;
			ProgressCircleView progressView = (ProgressCircleView) v.findViewById(R.id.font_list_item_download_view);
			if (progressView != null) {
				progressView.updateProgress(mPrgs);
			}

			DrawText progressText = ((DrawText) v.findViewById(R.id.font_list_item_download_progress));
			if (progressText != null) {
				int mPrgsI = (int) Math.rint(mPrgs);
				progressText.setText(mPrgsI + "%");
			}
		}
	}

	private void updateFontData(String indentityId, int progress, int total) {
		ProductDomain fontDomain = indentityFontMaps.get(indentityId);
		fontDomain.progress = progress;
		fontDomain.totalSize = total;
	}

	private Download freeFontDownload(String indentityId, Status status, String url, File dest, long start,
			long totalSize) {
		Download download = null;
		DangDang_Method action = DownloadAsUrl;
		// A click toggles the download: UNSTART, FAILED and PAUSE start it and mark the row
		// PENDING; DOWNLOADING, RESUME and PENDING pause it; any other status, such as FINISH,
		// does nothing and null is returned.
		switch (status) {
		case UNSTART:
		case FAILED:
		case PAUSE: {// 开启下载
			download = startDownload(action, indentityId, url, start, totalSize, dest);
			updateDownloadStatus(mFreeListView, indentityId, Status.PENDING);
		}
			break;
		case DOWNLOADING:
		case RESUME:
		case PENDING: { // 停止下载
			download = pauseDownload(action, indentityId, url, start, totalSize, dest);
		}
			break;
		default:
			break;
		}
		return download;
	}

	/**
	 * 
	 * @Title: buyFontDownload
	 * @Description: 已购字体开始或者暂停
	 * @return Download
	 */
	private Download buyFontDownload(String indentityId, Status status, File dest, long start, long totalSize) {
		Download download = null;
		// Bought fonts use the Download action without a url, so the caller reads the url back
		// from the returned Download.
		DangDang_Method action = Download;
		switch (status) {
		case UNSTART:
		case FAILED:
		case PAUSE: {// 开启下载
			download = startDownload(action, indentityId, start, totalSize, dest);
			updateDownloadStatus(mBuyListView, indentityId, Status.PENDING);
		}
			break;
		case DOWNLOADING:
		case RESUME:
		case PENDING: { // 停止下载
			download = pauseDownload(action, indentityId, start, totalSize, dest);
		}
			break;
		default:
			break;
		}
		return download;
	}

	/**
	 * 保存被选中的RadioButton
	 * 
	 * @param buttonView
	 *            Button
	 */
	public void addToRadioList(CompoundButton buttonView) {
		// Keeps the cache free of duplicates, because the same button can be checked more than
		// once.
		if (!mRadioList.contains(buttonView)) {
			mRadioList.add(buttonView);
		}
	}

	/**
	 * 
	 * @Title: reSetOtherRadio
	 * @Description: 重置其他的RadioButton
	 * @param currentRadio
	 *            当前被选中的RadioButton
	 */
	private void reSetOtherRadio(CompoundButton currentRadio) {
		// The default flag was just set to the newly checked font by saveChooseFont, so the check
		// below keeps that font's buttons checked. Iteration runs over a copy-on-write snapshot,
		// so setChecked(false) firing listeners that call removeFromRadioList does not disturb
		// this loop.
		String defaultFont = mFontHandle.getDefaultFontFlag();
		for (CompoundButton radio : mRadioList) {
			String productId = (String) radio.getTag(R.id.font_list_item_radiobtn);
			if (!radio.equals(currentRadio) && !productId.equals(defaultFont)) {
				radio.setChecked(false);
			}
		}
		addToRadioList(currentRadio);
	}

	/**
	 * 取消字体
	 * 
	 * @param buttonView
	 */
	public void removeFromRadioList(CompoundButton buttonView) {
		mRadioList.remove(buttonView);
	}

	/**
	 * 
	 * @Title: FontListActivity.java
	 * @Description: 处理RadioButton的选中和取消
	 * @param buttonView
	 *            Button
	 * @param isChecked
	 *            是否选中
	 */
	private void handleOnCheckedChanged(ProductDomain fontDomain, CompoundButton buttonView, boolean isChecked) {
		// The order matters: setTTfPath runs before saveChooseFont so that the resolved path is
		// stored, and saveChooseFont runs before reSetOtherRadio so that the default flag already
		// names this font when the other buttons are cleared.
		if (isChecked) {
			String fIndentityId = mFontHandle.getDefaultFontFlag();
			// Compares with the default from before this change, so checking the font that is
			// already the default leaves mChooseFont as it was and no new broadcast is set up.
			if (!fIndentityId.equals(fontDomain.productId)) {
				mChooseFont = fontDomain;
			}
			setTTfPath(fontDomain);
			saveChooseFont(fontDomain);
			reSetOtherRadio(buttonView);
		} else {
			removeFromRadioList(buttonView);
		}
	}

	private void setTTfPath(ProductDomain fontDomain) {
		String ttfpath = fontDomain.fontFtfPath;
		// The ttf path is derived from the zip file only when it is empty and a zip path is known;
		// otherwise it stays as it is.
		if (!Utils.checkStr(ttfpath)) {
			String sourceFile = fontDomain.fontZipPath;
			if (Utils.checkStr(sourceFile)) {
				String productId = fontDomain.productId;
				ttfpath = mFontHandle.getTTfDestFile(sourceFile, productId);
				fontDomain.fontFtfPath = ttfpath;
			}
		}
	}

	/**
	 * 保存选择的字体
	 * 
	 * @param fontDomain
	 *            ProductDomain
	 */
	private void saveChooseFont(ProductDomain fontDomain) {
		String indentityId = fontDomain.productId;
		mFontHandle.setDefaultFont(indentityId);
		mFontHandle.setDefaultFontPath(fontDomain.fontFtfPath);
		mFontHandle.setDefaultFontName(fontDomain.productName);
		setDefaultFontIndentity();
	}

	/**
	 * 发广播通知阅读界面更换字体
	 * 
	 * @param fontDomain
	 *            ProductDomain
	 */
	private void notifyFontChange(ProductDomain fontDomain) {
		printLog("[notifyFontChange ttfpath=" + fontDomain.fontFtfPath + "]");

		// A null ttf path is sent as an empty string.
		String s = (fontDomain.fontFtfPath == null) ? "" : fontDomain.fontFtfPath;
		Intent intent = new Intent();
		intent.setAction("com.dd.ReaderHD_font_type");
		intent.putExtra(KEY_FONT_TTF_PATH, s);
		intent.putExtra(KEY_FONT_NAME, fontDomain.productName);
		sendBroadcast(intent);
	}

	/**
	 * 
	 * @Title: showBuyDialog
	 * @Description:显示确认提示框
	 *
	 */
	private void showBuyDialog(ProductDomain fontDomain) {
		final String productId = fontDomain.productId;
		String fname = fontDomain.productName;
		float fprice = fontDomain.price;

		// The font name is padded with a space on each side and formatted into the resource string
		// together with the float price.
		String message = getString(R.string.font_buy_info, " " + fname + " ", fprice);

		// A single dialog is reused. Its click listener is replaced on every call, so confirming
		// buys the font from the latest call (the captured productId).
		if (mBuyDialog == null) {
			mBuyDialog = new BuyInfoDialog(FontListActivity.this, R.style.dialog_transbg);
		}

		mBuyDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoading();
				buybook(productId);
				mBuyDialog.dismiss();
			}
		});
		mBuyDialog.setInfo(message);
		mBuyDialog.show();
	}

	/**
	* 
	* @Title: buybook 
	* @Description: 加入购物车，并购买 
	* @param productID
	 */
	protected void buybook(String productID) {
		
		// Adds the single product to the cart with the channel id, the fixed source "109", the
		// stored permanent id and an empty cart id.
		handleAppendCart(productID,mConfigManager.getChannelId(),"109", getPermanentId(), "");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishCurrent();
		}
		// After finishCurrent, the key is still passed on to super.onKeyDown.
		return super.onKeyDown(keyCode, event);
	}

	private void finishCurrent() {
		if (mChooseFont != null) {
			notifyFontChange(mChooseFont);
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		printLog("[ onResume() ]");
		mPause = false;

		// After returning to this screen, the buy button of each paid product that the application
		// marks as disabled is greyed out.
		if (mChargeData != null && mChargeData.size() > 0) {

			DDAplication dangdangApp = (DDAplication) getApplication();
			int len = mChargeData.size();
			for (int i = 0; i < len; i++) {
				ProductDomain fontDomain = mChargeData.get(i);
				if (dangdangApp.getIsDisabled(fontDomain.productId)) {
					setBuyViewStatus(i);
				}
			}
		}
		
		UmengStatistics.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		printLog("[ onPause() ]");
		mPause = true;
		UmengStatistics.onPause(this);
	}

	/**
	 * 
	 * @Title: setBuyViewStatus
	 * @Description: 设置加入购物车的按钮,置为灰色不可点
	 * @param i
	 *            购物车的position
	 * 
	 */
	private void setBuyViewStatus(int i) {

		// Finds the paid row by the tag "tag_position=" plus its index; if that row is not built,
		// nothing is changed.
		View rightView = mChargeListView.findViewWithTag("tag_position=" + i);

		if (rightView != null) {
			View view = rightView.findViewById(R.id.font_list_item_buy_btn);
			if (view != null)
				view.setEnabled(false);
		}
	}

	/**
	 * 
	 * @Title: onActivityResult
	 * @Description: 登录结束时的事件，对登录后才能看的东西进行刷新
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		printLog("[onActivityResult  resultCode=" + resultCode + ", requestCode=" + requestCode + "]");
		// Only when the request code and RESULT_OK match and the paid tab (position 1) is showing
		// is the combined paid and bought list fetched.
		if (mRequestCode == requestCode) {
			if (resultCode == RESULT_OK) {
				if (mTabView.getSelectPos() == 1) {
					getDataByCBFontAlreadyLogin();
				}
			}
		}
	}

	/**
	 * 
	 * @Title: onCommandResult
	 * @Description: 处理后台返回数据请求
	 * @param result
	 *            CommandResult
	 */
	public void onCommandResult(CommandResult result) {
		super.onCommandResult(result);
		printLog("[onCommandResult() result = " + result + "]");
		// The finally block hides the loading overlay on success, on failure and when a handler
		// throws.
		try {
			DangDang_Method action = result.getCommand().getAction();
			ResultExpCode expCode = result.getResultCode();
			if (result.getResultType() == ResultType.Success) {
				onResultSuccess(result, action, expCode);
			} else {
				onResultFailed(action);
				printLog(" CommandResult=failed" + result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			hideLoading();
		}
	}

	private void onResultSuccess(CommandResult result, DangDang_Method action, ResultExpCode expCode) {
		// Actions are compared by identity with the cached constants; a successful action matching
		// none of them is ignored.
		if (MultiActionOfGetFonts == action) {
			handleGetFontsSuccess(result, expCode);
		} else if (AppendCart == action) {
			handleAppendCartSuccess(result, expCode);
		} else if (GetFreeFont == action) {// 免费
			handleGetFreeFontSuccess(result, expCode);
		} else if (UserFontList == action) {// 已购
			handleUserFontListSuccess(result, expCode);
		} else if (GetBookList == action) {// 付费
			handleGetBookListSuccess(result, expCode);
		}else if (MultiActionOfGetCBFonts == action){
			handleGetChargeAndBoughtFonts(result, expCode);
		}
	}

	private void onResultFailed(DangDang_Method action) {
		if (MultiActionOfGetFonts == action) {
			handleGetFontFailed();
		} else if (GetFreeFont == action) {// 免费
			failedMultiByFreeFont();
		} else if (UserFontList == action) {// 已购
			failedMultiByBuyFont();
		} else if (GetBookList == action) {// 付费
			failedMultiByChargeFont();
		}else if (MultiActionOfGetCBFonts == action) {
			failedMultiByChargeFont();
		}
		// The no-network toast is shown for every failed action, including AppendCart, which has
		// no branch of its own.
		sendMsg2Toast(R.string.personal_prompt_nonet);
	}

	/**
	 * 
	 * @Title: handleGetChargeAndBoughtFonts
	 * @Description: 处理付费 和 已购的请求结果
	 * @param result
	 * @param expCode
	 * 
	 */
	private void handleGetChargeAndBoughtFonts(CommandResult result, ResultExpCode expCode) {
		if (expCode.getResultStatus()) {
			Object obj = result.getResult();
			printLog("[handleGetChargeBoughtFonts=" + obj + "]");
			// Index 0 holds the bought fonts and index 1 the paid ones. Bought fonts are handled
			// first so that mBuyData is set before successOfMultiByChargeFonts passes it to
			// removeRepeat.
			obj = (ProductDomain.ProductDataHolder[]) obj;
			ProductDomain.ProductDataHolder[] datas = (ProductDomain.ProductDataHolder[]) obj;
			successOfMultiByBuyFonts(datas[0]);
			successOfMultiByChargeFonts(datas[1]);
		} else {
			failedMultiByChargeFont();
		}
	}

	/**
	 * 
	 * @Title: handleGetBookListSuccess
	 * @Description: 付费字体网络请求的结果
	 * @param result
	 * @param expCode
	 */
	private void handleGetBookListSuccess(CommandResult result, ResultExpCode expCode) {
		if (expCode.getResultStatus()) {
			Object obj = result.getResult();
			printLog("[handleGetBookListSuccess=" + obj + "]");
			successOfMultiByChargeFonts((ProductDomain.ProductDataHolder) obj);
		} else {
			failedMultiByChargeFont();
		}
	}

	/**
	 * 
	 * @Title: handleUserFontListSuccess
	 * @Description: 已购字体网络请求的结果
	 * @param result
	 * @param expCode
	 */
	private void handleUserFontListSuccess(CommandResult result, ResultExpCode expCode) {
		if (expCode.getResultStatus()) {
			Object obj = result.getResult();
			printLog("[handleUserFontListSuccess=" + obj + "]");
			successOfMultiByBuyFonts((ProductDomain.ProductDataHolder) obj);
		} else {
			failedMultiByBuyFont();
		}
	}

	/**
	 * 
	 * @Title: handleGetFreeFontSuccess
	 * @Description: 免费字体网络请求的结果
	 * @param result
	 * @param expCode
	 * 
	 */
	private void handleGetFreeFontSuccess(CommandResult result, ResultExpCode expCode) {
		if (expCode.getResultStatus()) {
			Object obj = result.getResult();
			printLog("[handleGetFreeFontSuccess=" + obj + "]");
			successOfMultiByFreeFonts((ProductDomain.ProductDataHolder) obj);
		} else {
			failedMultiByFreeFont();
		}
	}

	/**
	 * 
	 * @Title: handleGetFontFailed
	 * @Description: 全字体列表请求失败
	 */
	private void handleGetFontFailed() {
		failedMultiByFreeFont();
		failedMultiByBuyFont();
		failedMultiByChargeFont();
	}

	private void failedMultiByChargeFont() {
		mHandler.sendEmptyMessage(MSG_WHAT_NODATA_CHARGE);
	}

	private void failedMultiByBuyFont() {
		// Falls back to local data: finished download records of type FONT_CHARGE for the current
		// user, converted to fonts. If there are none, any earlier mBuyData is shown again; if
		// that is also empty, the empty tip is shown.
		String user = mFontHandle.getUserName();
		String status = DownloadManager.Status.FINISH.getStatus();
		DownloadService.DType type = DownloadService.DType.FONT_CHARGE;
		List<ShelfDownload> downloadFinishs = mDownService.getDownloadList("undefine", user, status, type);
		if (downloadFinishs != null && downloadFinishs.size() > 0) {
			List<ProductDomain> tmpFonts = mFontHandle.conver(downloadFinishs);
			mBuyData = tmpFonts;
		}

		if (mBuyData != null && mBuyData.size() > 0) {
			mBuyFontAdapter.addData(mBuyData);
			mHandler.sendEmptyMessage(MSG_WHAT_NOTIFY_ADAPTER_BUY);
			mHandler.sendEmptyMessage(MSG_WHAT_TIP_GONE);
		} else {
			mHandler.sendEmptyMessage(MSG_WHAT_NODATA_BUY);
		}
	}

	private void failedMultiByFreeFont() {
		String user = mFontHandle.getUserName();
		String status = DownloadManager.Status.FINISH.getStatus();
		DownloadService.DType type = DownloadService.DType.FONT_FREE;
		List<ShelfDownload> downloadFinishs = mDownService.getDownloadList("undefine", user, status, type);
		if (downloadFinishs != null && downloadFinishs.size() > 0) {
			List<ProductDomain> tmpFonts = mFontHandle.conver(downloadFinishs);
			// Finished free downloads are appended after the placeholder and any entries already
			// present; the free list is shown in every case.
			mFreeData.addAll(tmpFonts);
		}
		mFreeFontAdapter.addData(mFreeData);
		mHandler.sendEmptyMessage(MSG_WHAT_NOTIFY_ADAPTER_FREE);
		mHandler.sendEmptyMessage(MSG_WHAT_SHOW_FREEVIEW);
		mHandler.sendEmptyMessage(MSG_WHAT_TIP_GONE);
	}

	/**
	 * 
	 * @Title: handleAppendCartSuccess
	 * @Description: 加入购物车请求结果
	 * @param result
	 *            CommandResult
	 * @param expCode
	 *            ResultExpCode
	 */
	private void handleAppendCartSuccess(CommandResult result, ResultExpCode expCode) {
		JSONObject mLoadJSONObject = (JSONObject) result.getResult();
		if (expCode.getResultStatus()) {
			// The cart id is stored before the success message is sent, because the handler reads
			// mCartId when it opens the payment screen.
			mCartId = mLoadJSONObject.optString("cartId");
			mHandler.sendEmptyMessage(MSG_WHAT_ADD_SUCCESS);
		} else {
			// errorCode 100 shows the already-in-cart tip; any other failure shows the
			// failed-purchase tip.
			if (mLoadJSONObject.optInt("errorCode") == 100) {
				mHandler.sendEmptyMessage(MSG_WHAT_ADD_HAS);
			} else {
				mHandler.sendEmptyMessage(MSG_WHAT_ADD_OUT);
			}
		}
	}

	/**
	 * 
	 * @Title: handleGetFontsSuccess
	 * @Description: 免费、已购 付费字体的结果
	 * @param result
	 *            CommandResult
	 * @param expCode
	 *            ResultExpCode
	 */
	private void handleGetFontsSuccess(CommandResult result, ResultExpCode expCode) {
		if (expCode.getResultStatus()) {
			Object obj = result.getResult();
			// Index 0 holds the free fonts, 1 the bought and 2 the paid. Bought fonts come before
			// paid ones so that mBuyData is set before removeRepeat runs.
			obj = (ProductDomain.ProductDataHolder[]) obj;
			ProductDomain.ProductDataHolder[] datas = (ProductDomain.ProductDataHolder[]) obj;
			successOfMultiByFreeFonts(datas[0]);
			successOfMultiByBuyFonts(datas[1]);
			successOfMultiByChargeFonts(datas[2]);
		} else {
			handleGetFontFailed();
			sendMsg2Toast(R.string.personal_prompt_nonet);
		}
	}

	/**
	 * 
	 * @Title: successOfMultiByFreeFonts
	 * @Description: 处理免费字体返回结果
	 * @param dataHolder
	 */
	private void successOfMultiByFreeFonts(ProductDomain.ProductDataHolder dataHolder) {

		List<ProductDomain> tmpFonts = dataHolder.data;
		// A non-null empty list still counts as success; only a null list falls back to the local
		// records.
		if (tmpFonts != null) {

			fetchFontDetailDataAsOrder(tmpFonts, FontListType.FREE);

			mFreeData.addAll(tmpFonts);

			mFreeFontAdapter.addData(mFreeData);

			mHandler.sendEmptyMessage(MSG_WHAT_NOTIFY_ADAPTER_FREE);
			mHandler.sendEmptyMessage(MSG_WHAT_SHOW_FREEVIEW);
			mHandler.sendEmptyMessage(MSG_WHAT_TIP_GONE);
		} else {
			failedMultiByFreeFont();
		}
	}

	/**
	 * 
	 * @Title: successOfMultiByBuyFonts
	 * @Description: 处理已购字体返回结果
	 * @param dataHolder
	 */
	private void successOfMultiByBuyFonts(ProductDomain.ProductDataHolder dataHolder) {

		List<ProductDomain> tmpFonts = dataHolder.data;
		// An empty bought list is handled like a failure, which falls back to the finished local
		// downloads.
		if (tmpFonts != null && tmpFonts.size() > 0) {
			fetchFontDetailDataAsOrder(tmpFonts, FontListType.BUY);
			mBuyData = dataHolder.data;

			mBuyFontAdapter.addData(mBuyData);

			mHandler.sendEmptyMessage(MSG_WHAT_NOTIFY_ADAPTER_BUY);
			mHandler.sendEmptyMessage(MSG_WHAT_TIP_GONE);

			// The paid adapter gets the bought list as well as the paid list.
			setBoughtFonts2ChargeAdapter();// 需要将已购的字体传到
			// adapter
		} else {
			failedMultiByBuyFont();
			printLog("[handleSuccessOfMultiByBuyFonts data == null]");
		}
	}

	/**
	 * 
	 * @Title: setBoughtFonts2ChargeAdapter
	 * @Description: 需要将已购的字体传到付费字体列表adapter
	 * 
	 */
	private void setBoughtFonts2ChargeAdapter() {
		mChargeFontAdapter.setBoughtFonts(mBuyData);
	}

	/**
	 * 
	 * @Title: successOfMultiByChargeFonts
	 * @Description: 处理付费字体返回结果
	 * @param dataHolder
	 */
	private void successOfMultiByChargeFonts(ProductDomain.ProductDataHolder dataHolder) {

		List<ProductDomain> tmpChargeFonts = dataHolder.data;
		if (tmpChargeFonts != null && tmpChargeFonts.size() > 0) {

			// mBuyData can still be null here if no bought list has been loaded. A null result
			// from removeRepeat counts as failure; an empty one shows the no-data tip.
			mChargeData = mFontHandle.removeRepeat(tmpChargeFonts, mBuyData);
			if (mChargeData != null) {
				mHandler.sendEmptyMessage(MSG_WHAT_ADDDATA_CHARGE);
				if (mChargeData.size() > 0) {
					mHandler.sendEmptyMessage(MSG_WHAT_TIP_GONE);
				} else {
					mHandler.sendEmptyMessage(MSG_WHAT_NODATA_CHARGE);
				}

			} else {
				failedMultiByChargeFont();
				printLog("[handleSuccessOfMultiByChargeFonts data.size == 0 ]");
			}
		} else {
			failedMultiByChargeFont();
			printLog("[handleSuccessOfMultiByChargeFonts data == null]");
		}
	}

	/**
	 * 
	 * @Title: fetchFontDetailData
	 * @Description: 请求下载的状态以及进度
	 * @param tmpFonts
	 *            网络字体数据
	 * @param type
	 *            字体类型
	 */
	private void fetchFontDetailData(List<ProductDomain> tmpFonts, FontListType type) {
		// Copies progress, total size, status and zip path from each font's stored download record
		// into the model. A finished font also gets its ttf path, and every font is registered in
		// both id maps; the list order is left unchanged.
		for (ProductDomain fontDomain : tmpFonts) {
			
			ShelfDownload sDownload = mDownService.getDownload(fontDomain.productId);
			if (sDownload != null) {
				fontDomain.progress = mFontHandle.getFontDownloadSize(fontDomain.productId);
				fontDomain.totalSize = sDownload.totalSize;
				// The stored status is applied only when it is a non-empty string, so the model
				// keeps its own status otherwise.
				if (Utils.checkStr(sDownload.status)) {
					fontDomain.status = Status.convert(sDownload.status);
				}
				fontDomain.fontZipPath = sDownload.saveDir;

				if (fontDomain.status == DownloadManager.Status.FINISH) {
					String sourceFile = fontDomain.fontZipPath;

					fontDomain.fontFtfPath = mFontHandle.getTTfDestFile(sourceFile, fontDomain.productId);
				}
			}
			// Registered even without a stored record, so that download events for this id can be
			// routed later.
			indentityTypes.put(fontDomain.productId, type);
			indentityFontMaps.put(fontDomain.productId, fontDomain);
		}
	}

	/**
	 * 
	 * @Title: fetchFontDetailDataAsOrder
	 * @Description:请求下载的状态以及进度
	 * @param tmpFonts
	 *            网络字体数据
	 * @param type
	 *            字体类型
	 */
	private void fetchFontDetailDataAsOrder(List<ProductDomain> tmpFonts, FontListType type) {
		for (ProductDomain fontDomain : tmpFonts) {
			ShelfDownload sDownload = mDownService.getDownload(fontDomain.productId);

			if (sDownload != null) {
				
				fontDomain.progress = mFontHandle.getFontDownloadSize(fontDomain.productId);
				fontDomain.totalSize = sDownload.totalSize;
				if (Utils.checkStr(sDownload.status)) {
					fontDomain.status = Status.convert(sDownload.status);
				}
				fontDomain.fontZipPath = sDownload.saveDir;

				if (fontDomain.status == DownloadManager.Status.FINISH) {
					String sourceFile = fontDomain.fontZipPath;
					
					fontDomain.fontFtfPath = mFontHandle.getTTfDestFile(sourceFile, fontDomain.productId);
					// Each finished font is moved to the head of the list, so downloaded fonts
					// come first.
					tmpFonts.remove(fontDomain);
					tmpFonts.add(0, fontDomain);
				}
			}
			indentityTypes.put(fontDomain.productId, type);
			indentityFontMaps.put(fontDomain.productId, fontDomain);
		}
	}

	/**
	 * 
	 * @Title: showFreeListView
	 * @Description: 显示免费的ListView
	 */
	private void showFreeListView() {
		mFreeListView.setVisibility(View.VISIBLE);
		mBuyListView.setVisibility(View.GONE);
		mChargeListView.setVisibility(View.GONE);
	}

	/**
	 * 
	 * @Title: showChargeListView
	 * @Description: 显示付费的ListView
	 */
	private void showChargeListView() {
		mChargeListView.setVisibility(View.VISIBLE);
		mFreeListView.setVisibility(View.GONE);
		mBuyListView.setVisibility(View.GONE);
	}

	/**
	 * 
	 * @Title: showBoughtListView
	 * @Description: 显示已购的ListView
	 */
	private void showBoughtListView() {
		mBuyListView.setVisibility(View.VISIBLE);
		mFreeListView.setVisibility(View.GONE);
		mChargeListView.setVisibility(View.GONE);
	}

	/**
	 * 
	 * @Title: saveDownloadRecord
	 * @Description: 保存下载记录
	 * @param freeFont
	 *            字体数据
	 * @param type
	 *            下载类型
	 */
	private void saveDownloadRecord(ProductDomain freeFont, DownloadService.DType type) {
		String indentity = freeFont.productId;
		String url = freeFont.fontDownUrl;
		String fontZipPath = freeFont.fontZipPath;
		long progress = freeFont.progress;
		long totalSize = freeFont.totalSize;
		// freeFont.status must be non-null here; both click handlers set it to PENDING just before
		// calling this.
		String status = freeFont.status.getStatus();
		String data = freeFont.jsonStr;
		String user = mFontHandle.getUserName();
		DownloadService.DType tp = type;
		mDownService.saveDownload(indentity, url, fontZipPath, progress, totalSize, status, data, user, tp);
	}

	/**
	 * 
	 * @Title: sendMsgUpdateDownloadStatus
	 * @Description: 反馈字体下载状态
	 * @param indentityId
	 *            每个字体的唯一ID
	 * @param status
	 *            DownloadManager.Status
	 */
	private void sendMsgUpdateDownloadStatus(String indentityId, DownloadManager.Status status) {

		// An id missing from indentityTypes leaves both codes at -1, so the event sends no
		// message.
		FontListType mType = indentityTypes.get(indentityId);

		int what = -1;
		int rWhat = -1;
		if (mType == FontListType.FREE) {
			what = MSG_WHAT_UPDATE_STATUS_FREE;
			rWhat = MSG_WHAT_NOTIFY_ADAPTER_FREE;
		} else if (mType == FontListType.BUY) {
			what = MSG_WHAT_UPDATE_STATUS_BUY;
			rWhat = MSG_WHAT_NOTIFY_ADAPTER_BUY;
		} else if (mType == FontListType.CHARGE) {
			what = MSG_WHAT_UPDATE_STATUS_CHARGE;
			rWhat = MSG_WHAT_NOTIFY_ADAPTER_CHARGE;
		}

		if (what != -1) {
			Message msg = mDownHandler.obtainMessage(what);
			msg.obj = status;
			msg.getData().putString(KEY_INDENTITYID, indentityId);
			mDownHandler.sendMessage(msg);
		}

		// A FINISH event also makes that list's adapter redraw, on top of the row update.
		if (status == DownloadManager.Status.FINISH && rWhat != -1) {
			mHandler.sendEmptyMessage(rWhat);
		}
	}

	/**
	 * 
	 * @Title: sendMsgUpdateProgress
	 * @Description: 更新下载进度
	 * @param indentityId
	 *            每个字体的唯一ID
	 * @param progress
	 *            当前进度
	 * @param total
	 *            总大小
	 */
	private void sendMsgUpdateProgress(String indentityId, long progress, long total) {
		FontListType mType = indentityTypes.get(indentityId);
		int what = -1;
		if (mType == FontListType.FREE) {
			what = MSG_WHAT_UPDATE_PROGRESS_FREE;
		} else if (mType == FontListType.BUY) {
			what = MSG_WHAT_UPDATE_PROGRESS_BUY;
		} else if (mType == FontListType.CHARGE) {
			what = MSG_WHAT_UPDATE_PROGRESS_CHARGE;
		}

		if (what != -1) {
			Message msg = mDownHandler.obtainMessage();
			msg.what = what;
			msg.obj = indentityId;
			// Progress and total are narrowed to int to fit the message arguments.
			msg.arg1 = (int) progress;
			msg.arg2 = (int) total;
			mDownHandler.sendMessage(msg);
		}
	}

	/**
	 * 
	 * @Title: switchStatusCode
	 * @Description: 判断StatusCode相应的提示
	 * @param statusCode
	 */
	private void switchStatusCode(int statusCode) {
		int res = -1;
		switch (statusCode) {
		// Status code 11 shows the no-network toast and 21 the write-file error; any other code
		// shows nothing.
		case 11:
			res = R.string.personal_prompt_nonet;
			break;
		case 21:
			res = R.string.writefile_error;
			break;
		default:
			break;
		}
		if (res != -1) {
			sendMsg2Toast(res);
		}
	}

	/**
	 * 
	 * @Title: getRandomInt
	 * @Description: 生成随机数
	 * @param start
	 *            起始值
	 * @param end
	 *            结束值
	 * @return 随机数
	 */
	public static int getRandomInt(int start, int end) {
		// Returns a value from start to end inclusive. Example: start 100000, end 900000 scales
		// Math.random by 800001, so the result ranges from 100000 to 900000.
		return (int) (Math.random() * (end - start + 1)) + start;
	}

	/**
	 * 
	 * @Title: getPermanentId
	 * @Description: 购物车登录id
	 * @return 随机生成字符串
	 */
	public String getPermanentId() {
		SharedPreferences sp = mConfigManager.getPreferences();
		String permanentId;
		// Reading back the sentinel default means no id has been stored yet: a new one is made,
		// saved with commit, and returned by every later call.
		if ("2012".equals(sp.getString("init_permanentId", "2012"))) {
			// The pattern gives a 17-digit timestamp ("hh" is the 12-hour clock) followed by three
			// random 6-digit numbers, which makes a 35-character id.
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
			String date = sDateFormat.format(new Date());
			permanentId = date + getRandomInt(100000, 900000) + getRandomInt(100000, 900000)
					+ getRandomInt(100000, 900000);
			LogM.d("", "permanentId=:" + permanentId);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("init_permanentId", permanentId);
			editor.commit();
		} else {
			permanentId = sp.getString("init_permanentId", "2012");
		}
		return permanentId;
	}

	protected void destoryImpl() {
		printLog(" onDestoryImpl() ");
		try {
			// Clears the radio cache and both id maps when the activity is destroyed.
			mRadioList.clear();
			indentityTypes.clear();
			indentityFontMaps.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private FontListHandle mFontHandle;

	/**
	 * 请求开始
	 */
	public void showLoading() {
		// Posting to the handler lets callers on any thread change the overlay; the view itself is
		// changed on the handler's thread.
		handler.sendEmptyMessage(MSG_SM_SHOWLOADING);
	}

	/**
	 * 请求结束
	 */
	public void hideLoading() {
		handler.sendEmptyMessage(MSG_SM_HIDELOADING);
	}

	/**
	 * 
	 * @Title: FontListActivity.java
	 * @Description: View的Handler消息处理
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The overlay view is looked up again for each message rather than kept in a field.
			FrameLayout loading = (FrameLayout) findViewById(R.id.whole_progressbar_frameLayout);

			switch (msg.what) {
			case MSG_SM_SHOWLOADING:
				loading.setVisibility(View.VISIBLE);
				break;
			case MSG_SM_HIDELOADING:
				loading.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	};

	final DownloadManager.IDownloadListener mDownloadListener = new DownloadManager.IDownloadListener() {

		@Override
		public void onDownloading(DownloadInfo info) {
			// The first download parameter is read as the font's product id; every callback here
			// relies on it.
			String indentityId = (String) info.download.getParams()[0];
			long progress = info.progress.progress;
			long total = info.progress.total;

			// While paused, progress is not sent to the UI, but the model also misses those
			// updates because updateFontData runs only from the progress message.
			if (!mPause) {
				sendMsgUpdateProgress(indentityId, progress, total);
			}

			DownloadManager.Status status = DownloadManager.Status.DOWNLOADING;

			// The status is compared with the stored one, so the status message and the database
			// write happen once on entering DOWNLOADING, not on each progress callback.
			if (status != Status.convert(mDownService.getStatusByIndentityId(indentityId))) {
				printLog("onDownloading[" + info.download.getParams()[0] + "]{progress=" + info.progress.progress
						+ ",total=" + info.progress.total + "}");
				sendMsgUpdateDownloadStatus(indentityId, status);

				mDownService.updateStatusById(indentityId, status.getStatus());
			}

		}

		@Override
		public void onPauseDownload(DownloadInfo info) {
			printLog("onPauseDownload[" + info.download.getParams()[0] + "]{progress=" + info.progress.progress
					+ ",total=" + info.progress.total + ", info=" + info + "}");

			String indentityId = (String) info.download.getParams()[0];
			DownloadManager.Status status = DownloadManager.Status.PAUSE;
			sendMsgUpdateDownloadStatus(indentityId, status);
			mDownService.updateStatusById(indentityId, status.getStatus());
		}

		@Override
		public void onDownloadFinish(DownloadInfo info) {
			printLog("onDownloadFinish[" + info.download.getParams()[0] + "]{progress=" + info.progress.progress
					+ ",total=" + info.progress.total + ", info=" + info + "}");
			String sourceFile = info.file.getAbsolutePath();

			String indentityId = (String) info.download.getParams()[0];
			DownloadManager.Status status = DownloadManager.Status.FINISH;

			sendMsgUpdateDownloadStatus(indentityId, status);
			mDownService.updateStatusById(indentityId, status.getStatus());

			// The zip is handed to the unzip step only after the FINISH status is sent and saved.
			mFontHandle.addUnZip(sourceFile, indentityId);
		}

		@Override
		public void onDownloadFailed(DownloadInfo info, DownloadExp exp) {
			printLog("onDownloadFailed[" + info.download.getParams()[0] + "]{" + info + "}");
			String indentityId = (String) info.download.getParams()[0];
			DownloadManager.Status status = DownloadManager.Status.FAILED;
			sendMsgUpdateDownloadStatus(indentityId, status);

			mDownService.updateStatusById(indentityId, status.getStatus());

			expPrompt(exp);
		}

		private void expPrompt(DownloadExp exp) {
			int statusCode = exp.statusCode;
			switchStatusCode(statusCode);
		}

		@Override
		public void onFileTotalSize(DownloadInfo info) {
			printLog("onFileTotalSize[" + info.download.getParams()[0] + "]{progress=" + info.progress.progress
					+ ",Total=" + info.progress.total + "}");
			String url = info.url;
			long totalSize = info.progress.total;
			// The total size is saved by url, not by product id as the other updates are.
			mDownService.updateTotalSize(url, totalSize);
		}
	};

}
