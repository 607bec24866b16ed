/*
 * Opens an encrypted EPUB book and runs the whole reading screen around it. onCreate finds the
 * Base64 decryption key, either from a key file next to the book or through CertificateManager. A
 * worker thread then builds a BookInfoHandler and posts MSG_ID_BOOK_PRERARED, and the main-thread
 * handler responds by creating the two EpubEbookRender views, applying saved settings and
 * restoring the last position. After that, touches, volume keys and popup menus drive page turns
 * and the overlay toolbars; the isShowing* flags and mIsShowingCustomMenu are the shared state
 * that isShowingToolbar and closeToolbar read. Broadcast receivers bring in setting changes,
 * page-count results and eye-care alarms. On pause, progress goes to the shelf store and to a
 * ".plist" file beside the book. The renderers stay null until the prepared message is handled and
 * again after onDestroy, so many methods check them first.
 */
package com.dangdang.ReaderHD.epubreader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookStoreDetailActivity;
import com.dangdang.ReaderHD.activity.CommentActivity;
import com.dangdang.ReaderHD.activity.FontListActivity;
import com.dangdang.ReaderHD.database.CheckPresetBook;
import com.dangdang.ReaderHD.domain.BookMark;
import com.dangdang.ReaderHD.domain.ShelfBookStore;
import com.dangdang.ReaderHD.drm.Base64Utils;
import com.dangdang.ReaderHD.drm.CertificateManager;
import com.dangdang.ReaderHD.epubreader.bookinfo.BookInfo;
import com.dangdang.ReaderHD.epubreader.bookinfo.BookInfoHandler;
import com.dangdang.ReaderHD.epubreader.webrender.EpubEbookRender;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.service.BookMarkService;
import com.dangdang.ReaderHD.service.ShelfBookStoreService;
import com.dangdang.ReaderHD.uiframework.BookMarkDialog;
import com.dangdang.ReaderHD.uiframework.FontProgressView;
import com.dangdang.ReaderHD.uiframework.ProgressView;
import com.dangdang.ReaderHD.uiframework.ReadSeekBar;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DRUiUtility;
import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.dangdang.ReaderHD.utils.DangdangFileManager;
import com.dangdang.ReaderHD.utils.FontListHandle;
import com.dangdang.ReaderHD.utils.SystemLib;
import com.dangdang.ReaderHD.utils.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Also acts as the listener for ProgressView sliders: brightness values arrive in doProgress on
 * every move, and font sizes arrive in doStopProgress only when the drag ends.
 */
public class EpubReaderActivity extends Activity implements ProgressView.ProgressListener{
	public final String TAG = "EpubReaderActivity";


	/**
	 * Tags passed to the progress views and returned in the useType argument, so a single listener
	 * can tell the font slider from the brightness slider.
	 */
	public static final int PROGRESS_FONT = 1;
	public static final int PROGRESS_LIGHT = 2;
	/**
	 * 弹出菜单热区在X方向上的最大半径
	 * */
	private final int TOUCH_TO_SHOW_MENU_RADIUS_X = 80;
	/** *//**
	 跳转到目录书签的请求码
	*/
	private final int REQUEST_CODE_NAVIGATION = 0x102;

	/** *//**
	切换背景
	*/
	private final int REQUEST_CODE_BACKGROUND = 0x111;

	/**
	 * Overlay with the first-run font tip; showFontSetNavigator makes it visible and
	 * MSG_ID_HIDE_NAVIGATOR hides it again.
	 */
	private RelativeLayout mNavigatorLayout; 
	
	
	/** *//**是否计算过图书 总页数 */
	private boolean isBookPagesCounted = false;
	private MenuItem jumpMenuItem;

	/**
	 * These are static, so they outlive this instance and other classes can read them. bookId
	 * comes from the "productid" extra; a "has_key" prefix means the key is read from a plain file
	 * and the book is treated as not fully bought.
	 */
	public static String bookId;
	public static BookInfo mBookInfo;
	public static boolean hasPageCountingStarted = false;
	public static int totalPagesInBook = 0;

	private BookMarkDialog bMarkDialog;
	private BookMarkService bMarkService;
	private String bookDir;
	/**
	 * Base64 text of the book's decryption key. If it is still null at the end of onCreate,
	 * DIALOG_ID_FAIL_EXIT is shown and the book is never loaded.
	 */
	private String key;
	/**书名*/
	private String bookName;
	/**
	 * Book-wide progress as a percentage string (0 to 100), taken from the intent or the shelf
	 * store; showJumpToolbar parses it and divides it by 100.
	 */
	private String bookProgresse;
    /**
     * True while the page-number and clock labels are attached to container; the show and hide
     * broadcasts check it so the labels are never added twice or removed twice.
     */
    private boolean isShowingPageNum;
   

	/**
	 * Foreground renderer that receives touch and key input. It is null until the book is prepared
	 * and is set back to null in onDestroy.
	 */
	public EpubEbookRender mEpubRender;
	private PageCountResultReceiver mCountResultReceiver;
	private UpdateReadStatusReceiver  mUpdateReadStatusReceiver;
	private TextView pageNumberView;
	private TextView pageTimeView;
	public FrameLayout container;
	/** *//** 进入书时的message */
	protected static final int MSG_ID_BOOK_PRERARED = 1281;

	/** *//** 隐藏导航布局message */
	protected static final int MSG_ID_HIDE_NAVIGATOR = 1285;

	/** *//** 背景图布局 */
	private LinearLayout mBackgroudPic;
	/** *//** 背景渲染器 */
	public EpubEbookRender mBackgroudEpubRender;
	/** *//** 解码管理器 */
	public BookInfoHandler mBookInfoHandler;
	public ConfigManager mConfigManager;

	/** *//** 打开书籍时的等待对话框 */
	private ProgressDialog openingDialog;

	/**
	 * Overlay toolbars are inflated on first use and then reused. Each matching isShowing flag
	 * records whether that toolbar is currently attached to container.
	 */
	private RelativeLayout bigImageToolbar = null;
	private RelativeLayout fontSizeToolbar = null;
	private View jumpToolbar = null;
	private RelativeLayout bgChangeToolbar = null;

	private boolean isShowingBitImage = false;
	private boolean isShowingFontSizeToolbar = false;
	private boolean isShowingJumpToolbar = false;
	private boolean isShowingChangeBg=false;
	/**
	 * Mirrors the "pref_first" preference; it stays true until the user first moves the brightness
	 * slider, and until then 0.5 is used as the brightness.
	 */
	private boolean is_firstEnter = true;
	

	private LayoutInflater inflater;

	// for eye care
	private EyeCareCheckRecevicer mEyeCareCheckRecevicer;
	private AlarmManager mAlarmManager;
	private PendingIntent mAlarmSender;
	/**
	 * Minutes between eye-care reminders; a value of zero or less means no alarm. It stays 0 when
	 * the key cannot be found, which also makes onDestroy skip cancelling the alarm.
	 */
	private int eyeCareCheckPerMins;

	/**
	 * Separate ids passed to showDialog and resolved in onCreateDialog.
	 */
	public final int DIALOG_ID_HALF_HOUR_EYECARE = 1281 + 0x400;
	public final int DIALOG_ID_HOUR_EYECARE = 1281 + 0x401;
	private final int DIALOG_ID_FAIL_EXIT = 1024 * 4 + 1;

	/**
	 * Loaded from preferences in onCreate before the renderers exist, then copied into them when
	 * the book is prepared.
	 */
	private int mAnimationType = 0;
	private boolean mVolumnType = true;
	private boolean mCloseBG = false;
	private boolean mIsHorizontal = false;
	private ShelfBookStoreService mBookStoreService;
	private ShelfBookStore store;
	static boolean isBoughtBook;
	
	/**
	 * Maps the "Time" index from the settings broadcast to minutes: index 0 gives -1, which
	 * disables reminders; index 1 gives 60; index 2 gives 30.
	 */
	private final int[] settingValueArray = new int[] { -1, 60, 30 };
	
	
	/**
	 * Placeholder sizes. The prepared message replaces them with the raw display size, and
	 * initDeviceWidthAndHeight replaces them with the height minus the status bar.
	 */
	private int deviceWidth = 800;
	private int deviceHeight = 1280;
	/** 当前章节内的进度 **/
	private float mCurrentDirProgress = 0;
	/** 屏幕兼容 **/
	private int mBackgroudMagin = 0;

	/**
	 * Copies the small reading margins from dimension resources into both renderers, and pads the
	 * page-number label on the right and the clock label on the left by the same horizontal amount
	 * so both line up with the text. Does nothing until both renderers exist.
	 */
	private void updateModeSetToolbarScreenMargin() {
		if (mEpubRender == null || mBackgroudEpubRender == null) {
			return;
		}
		int paddingLR = (int) getResources().getDimension(R.dimen.read_magin_small_lr);
		int paddingTB = (int) getResources().getDimension(R.dimen.read_magin_small_tb);
		this.mEpubRender.mPaddingLR = paddingLR;
		this.mBackgroudEpubRender.mPaddingLR = paddingLR;
		this.mEpubRender.mPaddingTB = paddingTB;
		this.mBackgroudEpubRender.mPaddingTB = paddingTB;
		// Only pageNumberView is checked because the prepared message always creates both labels
		// together.
		if(pageNumberView!=null)
		{
			pageNumberView.setPadding(0, 0, paddingLR, 0);
			pageTimeView.setPadding(paddingLR, 0, 0, 0);
		}
	}
	
	/**
	 * Background drawable decoded in RGB_565. It is the shared source that changeBackgroudPic and
	 * show_bg scale into the renderers' static page bitmaps.
	 */
	public static Bitmap mTempBitmap;
	/**首次进入阅读器时显示字体设置提示*/
	public void showFontSetNavigator(){
		SharedPreferences sp = getSharedPreferences("dangdang_navigator",0);
		String tem = sp.getString("font_buy_navigator","false").trim();
		
		SharedPreferences.Editor editor = sp.edit();
		if(!tem.equals("true")){
			editor.putString("font_buy_navigator","true");
			editor.commit();
			mNavigatorLayout.setVisibility(View.VISIBLE);
			new Thread(){
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
						mHandler.sendEmptyMessage(MSG_ID_HIDE_NAVIGATOR);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Expects one of the five backgroud_N_bg drawables; any other id falls to the fifth set. It
	 * sets the outer frame image and both renderers' backgrounds, decodes the same id into a
	 * mutable RGB_565 copy, and scales it to the renderer's device size into the two static
	 * bitmaps the renderer draws pages on.
	 */
	public void changeBackgroudPic(int id) {
		
		if (mBackgroudPic != null) {
			switch (id) {
			case R.drawable.backgroud_1_bg:
				mBackgroudPic.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_book_r1));
				this.mEpubRender.setBackgroundDrawable(getResources().getDrawable(R.drawable.backgroud_1_bg));
				this.mBackgroudEpubRender.setBackgroundDrawable(getResources().getDrawable(R.drawable.backgroud_1_bg));
				break;
			case R.drawable.backgroud_2_bg:
				mBackgroudPic.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_book_r2));
				this.mEpubRender.setBackgroundDrawable(getResources().getDrawable(R.drawable.backgroud_2_bg));
				this.mBackgroudEpubRender.setBackgroundDrawable(getResources().getDrawable(R.drawable.backgroud_2_bg));
				break;
			case R.drawable.backgroud_3_bg:
				mBackgroudPic.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_book_r3));
				this.mEpubRender.setBackgroundDrawable(getResources().getDrawable(R.drawable.backgroud_3_bg));
				this.mBackgroudEpubRender.setBackgroundDrawable(getResources().getDrawable(R.drawable.backgroud_3_bg));
				break;
			case R.drawable.backgroud_4_bg:
				mBackgroudPic.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_book_r4));
				this.mEpubRender.setBackgroundDrawable(getResources().getDrawable(R.drawable.backgroud_4_bg));
				this.mBackgroudEpubRender.setBackgroundDrawable(getResources().getDrawable(R.drawable.backgroud_4_bg));
				break;
			default:
				mBackgroudPic.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_book_r5));
				this.mEpubRender.setBackgroundDrawable(getResources().getDrawable(R.drawable.backgroud_5_bg));
				this.mBackgroudEpubRender.setBackgroundDrawable(getResources().getDrawable(R.drawable.backgroud_5_bg));
				break;
			}

			// If decoding throws, mTempBitmap keeps its previous value and the scaling below
			// reuses it.
			try {
				mTempBitmap = BitmapFactory
						.decodeResource(this.getResources(), id)
						.copy(Bitmap.Config.RGB_565, true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The foreground and background page bitmaps are both scaled from the same source
			// bitmap to the same size.
			EpubEbookRender.mDrawFgBookMap = Utils.zoomBitmap(mTempBitmap,
					this.mEpubRender.getDeviceWidth(),
					this.mEpubRender.getDeviceHeight());
			EpubEbookRender.mDrawBgBookMap = Utils.zoomBitmap(mTempBitmap,
					this.mEpubRender.getDeviceWidth(),
					this.mEpubRender.getDeviceHeight());
		}

	}
	//处理Message消息
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_BOOK_PRERARED:
				mBookInfo = mBookInfoHandler.getBookInfo();
				container = (FrameLayout) findViewById(R.id.reader_container);
				mBackgroudPic = (LinearLayout) findViewById(R.id.reader_container_backgroud);


				// Raw display size; show_bg later recomputes the height without the status bar
				// after a configuration change.
				deviceWidth = EpubReaderActivity.this.getWindowManager()
						.getDefaultDisplay().getWidth();
				deviceHeight = EpubReaderActivity.this.getWindowManager()
						.getDefaultDisplay().getHeight();
				//初始化渲染器
				mEpubRender = new EpubEbookRender(
						EpubReaderActivity.this, mBookInfo);
				// set book view size
				mEpubRender.setBookViewWidth(deviceWidth - mBackgroudMagin);
				mEpubRender.setBackMagin(mBackgroudMagin);
				mEpubRender.setCloseBg(mCloseBG);
				//初始化背景渲染器
				mBackgroudEpubRender = new EpubEbookRender(
						EpubReaderActivity.this, mBookInfo);
				// set book view size
				mBackgroudEpubRender
						.setBookViewWidth(deviceWidth - mBackgroudMagin);
				mBackgroudEpubRender.setBackMagin(mBackgroudMagin);
				mBackgroudEpubRender.setCloseBg(mCloseBG);
				

				//设置背景
				updateModeSetToolbarBg();
				// Each renderer gets its own decoded byte array. A decode failure is only logged,
				// and the renderers are left without a key.
				try {
					mEpubRender.setDecryptKeyBytes(Base64Utils.decode(key));
					mBackgroudEpubRender
							.setDecryptKeyBytes(Base64Utils.decode(key));
				} catch (IOException e) {
					LogM.e("ERROR",getClass().getSimpleName()+"\t Base64Utils.decode(key)\n"+e.toString());
				}
				mBackgroudEpubRender.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				container.addView(mEpubRender, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				
				// Long press is turned off so a finger held still does not stop the detector from
				// reporting the scroll that the renderer uses to turn pages.
				mGestureDetector. setIsLongpressEnabled(false);
				mEpubRender.setOnTouchListener(mReaderTouchListener);
				mEpubRender.setAnimationType(mAnimationType);
				mBackgroudEpubRender.setAnimationType(mAnimationType);

				// set settings
				mEpubRender.setContentFontSize(mConfigManager
						.getPreferences().getInt(
								"reader_font_size", -1));
				mEpubRender.setFontType(FontListHandle.getHandle(
						EpubReaderActivity.this.getApplicationContext()).getDefaultFontPath());
				mBackgroudEpubRender.setFontType(FontListHandle.getHandle(
						EpubReaderActivity.this.getApplicationContext()).getDefaultFontPath());
				
				// If the last-read content cannot be shown, a toast is displayed and the activity
				// finishes instead of staying on a blank page.
				try{
					 
					mEpubRender.displayLastReadContent();
				}catch(Exception e)
				{
					e.printStackTrace();
					Toast.makeText(EpubReaderActivity.this.getApplicationContext(), "载入图书内容失败", 1).show();
					EpubReaderActivity.this.finish();
				}
				
				// Both labels are inflated from the same layout and pinned to the bottom corners:
				// the page number on the right, the clock on the left.
				pageNumberView = (TextView)inflater.inflate(R.layout.sub_page_number, null);
				pageNumberView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
				container.addView(pageNumberView);
				pageTimeView = (TextView)inflater.inflate(R.layout.sub_page_number, null);
				pageTimeView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
				container.addView(pageTimeView);
				
				// Shows "..." until the page-count broadcast reports that counting is done.
				updatePageNumberView(isBookPagesCounted);
				isShowingPageNum = true;
				
				updatePageTipColor();
				updateModeSetToolbarScreenMargin();
				
				//首次进阅读背影时显示字体设置提醒
				showFontSetNavigator();
				break;
			// Hides the font tip with a fade when the delayed message from showFontSetNavigator
			// arrives.
			case MSG_ID_HIDE_NAVIGATOR:
				mNavigatorLayout.setVisibility(View.GONE);
				mNavigatorLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fading_out));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};

	};
	/** 
	 * 设置页码颜色
	 */
	public void updatePageTipColor(){
		// Both labels are checked because they exist only after the book has been prepared.
		if(pageNumberView != null && pageTimeView != null){
			int color = Color.GRAY;
			pageNumberView.setTextColor(color);
			pageTimeView.setTextColor(color);
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DROSUtility osutility = DROSUtility.getOSUtilityInstance();
		osutility.setContext(EpubReaderActivity.this);
		
		DRUiUtility utility = DRUiUtility.getUiUtilityInstance();
		utility.setContext(EpubReaderActivity.this);
		
		// The margin is 10 dp turned into pixels; for example, density 2.0 gives 20 px.
		mBackgroudMagin = (int) (10 * DRUiUtility.getDensity());
		setContentView(R.layout.part_epub_reader_main);
		
		//初始化Layout工具类
		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
		mNavigatorLayout = (RelativeLayout) findViewById(R.id.font_setting_tip_id);

		//获取传入的图书信息
		Intent dataIntent = getIntent();
		bookId = dataIntent.getStringExtra("productid");
		bookName = dataIntent.getStringExtra("book_name");
		bookDir = dataIntent.getStringExtra("book_dir");
		isBoughtBook = dataIntent.getBooleanExtra("is_bought", false);
		showOpeningDialog();
		
		//初始化图书标签工具类
		bMarkService = new BookMarkService(getApplicationContext());
		
		//初始化配置工具类
		mConfigManager = new ConfigManager(getApplicationContext());

		// The book's parent directory holds its key files.
		String parentPath = new File(bookDir).getParent();

		mBookStoreService = ShelfBookStoreService.getInstance(this);
		store = mBookStoreService.getBookById(bookId);
		String keyPath = parentPath + File.separator + "book_key";

		initReceiver();
		// 动画
		mAnimationType = mConfigManager.getPreferences()
				.getInt("animation_tpye", 2);
		mVolumnType = mConfigManager.getPreferences().getBoolean("is_volumn",
				true);
		mCloseBG = mConfigManager.getPreferences().getBoolean("close_change_bg",
				false);
		mIsHorizontal = mConfigManager.getPreferences().getBoolean("read_vertical_bg",
				false);
		// Books whose id starts with "has_key" keep their Base64 key in a plain file next to the
		// book.
		if (bookId != null && key == null && bookId.startsWith("has_key")) {
			key = DangdangFileManager
					.getStringFromFile(new File(parentPath + File.separator
							+ "book_decode_key"));
		}

		if (key == null) {
			try{
				key = CertificateManager.fetchDecryptKey(keyPath,mConfigManager.getPrivateKey());
			}catch(IOException e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// Without a key, neither the worker thread nor the alarm is started, and the dialog's
		// button finishes the activity.
		if(key == null){
			showDialog(DIALOG_ID_FAIL_EXIT);
		}else{
			LogM.d(TAG, "bookDir: "+bookDir);
			
			// BookInfoHandler is built off the main thread; the thread only posts a message, and
			// all views are created in mHandler.
			new Thread() {

				@Override
				public void run() {
					mBookInfoHandler = new BookInfoHandler(bookDir,
							null, key);
					//通知UI，书籍准备ok！
					mHandler.sendEmptyMessage(MSG_ID_BOOK_PRERARED);
				};

			}.start();
			
			eyeCareCheckPerMins = mConfigManager.getPreferences().getInt("rest_period_per_mins", 30);
			mEyeCareCheckRecevicer = new EyeCareCheckRecevicer();
			registerReceiver(mEyeCareCheckRecevicer, new IntentFilter("com.dd.ReaderHD.eyecare"));
			
			mAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			mAlarmSender = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("com.dd.ReaderHD.eyecare"), 0);
			if (eyeCareCheckPerMins > 0) {
				// The first alarm fires one full interval from now and then repeats; for example,
				// 30 minutes gives 30*60*1000 = 1,800,000 ms.
				long firstTime = SystemClock.elapsedRealtime()+ eyeCareCheckPerMins * 60* 1000;
				mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, eyeCareCheckPerMins * 60* 1000, mAlarmSender);
			}
			
			// Applies the saved brightness to the window right away.
			updateModeSetToolbarScreenLight();
		}
		
		if(mIsHorizontal){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ;
		}
		
		((DDAplication) getApplication()).setReadBgIsChanged(false) ;
	}

	

	/**
	 * Registers two receivers: one for settings broadcasts (animation, volume, reminder time,
	 * font, background, full-read download) and one for page counting and position restore.
	 * onDestroy unregisters both.
	 */
	protected void initReceiver() {
		mUpdateReadStatusReceiver = new UpdateReadStatusReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dd.ReaderHD_change_animal");
		filter.addAction("com.dd.ReaderHD_volumn");
		filter.addAction("com.dd.ReaderHD_time");
		filter.addAction("com.dd.ReaderHD_font_type");
		filter.addAction("com.dd.ReaderHD_change_bg");
		filter.addAction("hd.dangdang.action.download.fullread");
		registerReceiver(mUpdateReadStatusReceiver, filter);

		// page counting receiver
		mCountResultReceiver = new PageCountResultReceiver();
		IntentFilter filterPage = new IntentFilter();
		filterPage.addAction("com.dd.ReaderHD.countdone_all");
		filterPage.addAction("com.dd.ReaderHD.count_restart");
		filterPage.addAction("com.dd.ReaderHD.show_page_num");
		filterPage.addAction("com.dd.ReaderHD.hide_page_num");
		filterPage.addAction("com.dd.ReaderHD_restore_position");
		registerReceiver(mCountResultReceiver, filterPage);
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig) ;
		show_bg();
    }

	@Override
	protected void onResume() {
		
		if (((DDAplication)getApplication()).getReadBgIsChanged() &&  mEpubRender != null && mBackgroudEpubRender != null) {
			mIsHorizontal = !mIsHorizontal;
			show_bg(mIsHorizontal);
		}
		
		bookProgresse = getIntent().getStringExtra("book_read_progress");
		if (store != null) {
			bookProgresse = store.getmReadProgress() + "";
		}

		if (bookProgresse != null) {

			onResumeflag = true;
			onPageChange = true;
		}
		hasPageCountingStarted = isBookPagesCounted;
		super.onResume();
		UmengStatistics.onResume(this);
		UmengStatistics.onEventBegin(this,"reading_duration");
	}

	@Override
	protected void onPause() {
		hasPageCountingStarted = isBookPagesCounted;
		super.onPause();
		UmengStatistics.onPause(this);
		UmengStatistics.onEventEnd(this, "reading_duration");
		if (mEpubRender != null) {

			if (onProgressBarflag || onProgressBarChangeflag) {

				updateReadingProgressInBook(progressInBookChange * 100);

			} else {
				if (mEpubRender.getCurrentChapterDir() != null) {

					float progressInBook = mEpubRender
							.getCurrentProgressInBook();
					updateReadingProgressInBook(progressInBook * 100);
				}
			}
		}
		
	}
	

	@Override
	protected void onDestroy() {
		
		if (mUpdateReadStatusReceiver != null) {
			unregisterReceiver(mUpdateReadStatusReceiver);
			mUpdateReadStatusReceiver = null;
		}

		if (this.mCountResultReceiver != null) {
			unregisterReceiver(mCountResultReceiver);
			mCountResultReceiver = null;
		}
		
		if (mEyeCareCheckRecevicer != null) {
			unregisterReceiver(mEyeCareCheckRecevicer);
			mEyeCareCheckRecevicer = null;
		}
		
		// Uses the same condition under which the repeating alarm was set.
		if (eyeCareCheckPerMins > 0) {
			mAlarmSender.cancel();
			mAlarmManager.cancel(mAlarmSender);
			mAlarmSender = null;
			mAlarmManager = null;
		}
		
		if (mEpubRender != null) {
			mEpubRender.destroy();
			mEpubRender = null;
		}
		if (mBackgroudEpubRender != null) {
			mBackgroudEpubRender.destroy();
			mBackgroudEpubRender = null;
		}

		super.onDestroy();
	}
	/**更新数据库中的图书的信息*/
	private void updateReadingProgressInBook(float percent) {

		float percentValue = 0;
		// 1.更新阅读进度
		if (percent > 100) {
			percentValue = 100;
		} else {
			try {
				DecimalFormat df = new DecimalFormat();
				df.applyPattern("#0.00");
				// US symbols keep '.' as the decimal separator, which Float.parseFloat needs; a
				// locale that uses a comma would make parsing fail.
				df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
				String progress = df.format(percent);
				percentValue = Float.parseFloat(progress);
			} catch (NumberFormatException nfe) {

			}
		}

		mBookStoreService.updateReadProgressById(bookId, percentValue,
				new Date().getTime());

		// 2.最后一次阅读位置
		String chapterDir = mEpubRender.getCurrentChapterDir();
		float currProgress = mEpubRender.getCurrentProgress();
		if (currProgress < 0) {
			LogM.d("cancelled save last read progress");
			return;
		}

		/** 保存为 bookDir + .plist */
		File lrpf = new File(bookDir + ".plist");
		DataOutputStream dos;
		try {
			dos = new DataOutputStream(new FileOutputStream(lrpf));
			dos.writeUTF(chapterDir);
			dos.writeFloat(currProgress);
			dos.close();
		} catch (FileNotFoundException e) {
			LogM.e("ERROR",getClass().getSimpleName()+"\t func()\n"+e.toString());
		} catch (IOException e) {
			LogM.e("ERROR",getClass().getSimpleName()+"\t func()\n"+e.toString());
		}
		LogM.d("save progress last read = " + currProgress + "\n" + chapterDir);
	}

	
	//菜单部分
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 menu.add("menu");
		 return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		showOrHideCustomMenu();
		return false;
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder dBuilder = new AlertDialog.Builder(this);
		String t = null;
		switch (id) {
		case DIALOG_ID_HALF_HOUR_EYECARE:
			if(eyeCareCheckPerMins < 60){
				t = eyeCareCheckPerMins+"分钟";
			}
			String tipMsg = String.format(getResources().getString(
					R.string.eye_care_tip_content_template), t);
			dBuilder.setTitle(R.string.eye_care_tip_title);
			dBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			dBuilder.setMessage(tipMsg);
			dBuilder.setCancelable(true);
			dBuilder.setPositiveButton("关闭",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});

			dialog = dBuilder.create();
			break;
		case DIALOG_ID_HOUR_EYECARE:
			if(eyeCareCheckPerMins  >= 60){
				t = (eyeCareCheckPerMins/60)+"小时";
			}
			String tipMsg2 = String.format(getResources().getString(
					R.string.eye_care_tip_content_template), t);
			dBuilder.setTitle(R.string.eye_care_tip_title);
			dBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			dBuilder.setMessage(tipMsg2);
			dBuilder.setCancelable(true);
			dBuilder.setPositiveButton("关闭",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});

			dialog = dBuilder.create();
			break;
		case DIALOG_ID_FAIL_EXIT:
			dBuilder.setTitle("加载内容失败");
			dBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			dBuilder.setMessage("解密图书失败，请删除后重新下载本书");
			dBuilder.setCancelable(false);
			dBuilder.setPositiveButton("关闭",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							EpubReaderActivity.this.finish();
						}
					});

			dialog = dBuilder.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * A negative in-chapter progress means the position is not known, so nothing happens. If a
	 * bookmark already exists at the same chapter and progress, a toast is shown instead of the
	 * dialog.
	 */
	private void handleBookMarkClick() {

		String currChapterDir = mEpubRender.getCurrentChapterDir();
		float currProgress = mEpubRender.getCurrentProgress();
		if (currProgress < 0) {
			return;
		}

		if (checkBookmarkExists(currChapterDir, currProgress)) {
			showMarkToast(R.string.bookmark_exist);
		} else {

			showBookMarkDialog();
		}

	}

	/**
	 * The dialog is created once and reused, and its confirm listener is reset each time.
	 * getProgressInBook returns the fraction times 10000, and dividing by 100 gives a percent with
	 * two decimals: 4567 becomes "45.67%".
	 */
	private void showBookMarkDialog() {

		if (bMarkDialog == null) {
			bMarkDialog = new BookMarkDialog(EpubReaderActivity.this,
					R.style.dialog_transbg);

		}

		bMarkDialog.setOnSureClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				String content = bMarkDialog.getMarkCotent();
				creatBookmark(content);
				bMarkDialog.getEditText().setText("");
				bMarkDialog.dismiss();

			}
		});
		float progressInBook = (float) (getProgressInBook()) / 100;
		String text = Utils.formatResourceText(this.getString(R.string.mark_info_percent), String.valueOf(progressInBook));
		bMarkDialog.getProgressText().setText(text+"%");
		bMarkDialog.show();

		
	}

	/**
	 * Stores the chapter path, in-chapter progress, book progress scaled by 10000, the bought flag
	 * as 1 or 0, the note text and the creation time, then confirms with a toast.
	 */
	private void creatBookmark(String content) {

		String currChapterDir = mEpubRender.getCurrentChapterDir();
		float currProgress = mEpubRender.getCurrentProgress();
		if (currProgress < 0) {
			return;
		}
		int currProgressInBook = getProgressInBook();
		int isBought = isBoughtBook ? 1 : 0;
		BookMark bookmark = new BookMark();
		bookmark.bookId = bookId;
		bookmark.isBought = isBought;
		bookmark.chapterHref = currChapterDir;
		bookmark.progressInChapter = currProgress;
		bookmark.progressInBook = currProgressInBook;
		bookmark.content = content;
		bookmark.addTime = System.currentTimeMillis();
		bMarkService.saveBookMark(bookmark);
		showMarkToast(R.string.bookmark_has_added);
	}

	/**
	 * Shows a short toast that uses the app's own layout and stretches across the screen width.
	 */
	private void showMarkToast(int resid) {
		Toast markToast = new Toast(this);
		LinearLayout toastView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.toast_msg, null);
		TextView msgText = (TextView) toastView
				.findViewById(R.id.txt_toast_msg);
		msgText.setText(resid);
		markToast.setView(toastView);
		markToast.setDuration(Toast.LENGTH_SHORT);
		markToast.setGravity(Gravity.FILL_HORIZONTAL, 0, 0);
		markToast.show();
	}
	
	/**
	 * Returns book progress scaled by 10000, for example 0.4567 becomes 4567. Whenever either
	 * slider flag is set, the slider's fraction is used instead of the renderer's.
	 */
	private int getProgressInBook() {

		int currProgressInBook = (int) (mEpubRender
				.getCurrentProgressInBook() * 10000);
		if (onProgressBarflag) {

			currProgressInBook = (int) (progressInBookChange * 10000);

		} else if (onProgressBarChangeflag) {
			currProgressInBook = (int) (progressInBookChange * 10000);
		}
		return currProgressInBook;
	}

	@SuppressWarnings("unused")
	private void deleteBookmark() {
		float currProgress = mEpubRender.getCurrentProgress();
		String currChapterDir = mEpubRender.getCurrentChapterDir();
		int isBought = isBoughtBook ? 1 : 0;
		bMarkService.deleteBookMark(bookId, currProgress, currChapterDir,
				isBought);
	}

	/**
	 * A bookmark is identified by book id, in-chapter progress, chapter path and bought flag
	 * together.
	 */
	private boolean checkBookmarkExists(String dir, float progress) {
		int isBought = isBoughtBook ? 1 : 0;
		return bMarkService.checkExist(bookId, progress,
				dir, isBought);
	}

	/**
	 * Opens the bookmark and catalog screen for a result. Its answer is handled by the default
	 * branch of onActivityResult, and any open toolbar is closed first.
	 */
	private void showBookmarkAndCatalog(int indentifyIdBookmark) {
		Intent bcIntent = new Intent(this, BookmarkAndCatalogActivity.class);
		bcIntent.putExtra("indentify_id", indentifyIdBookmark);
		bcIntent.putExtra("book_name", bookName);
		startActivityForResult(bcIntent, REQUEST_CODE_NAVIGATION);
		// 进入其它页面时，如果工具条是显示的话，先看隐藏起来
		if (isShowingToolbar()) {
			closeToolbar();
		}
	}
	
	/**
	 * Only RESULT_OK with data is handled. The background request applies the stored background
	 * again. Any other request code is treated as navigation: a location_hash with iscatelog false
	 * jumps to that anchor, and otherwise the chapter opens at its "progress" fraction, defaulting
	 * to 0. Nothing happens without a chapter_dir or a renderer.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 如果是正常返回的情况
		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {
			case REQUEST_CODE_BACKGROUND:
			{
				if(data!=null){
					int resid = data.getIntExtra("bg_res_id", 0);
					switch (resid) {
					default:
						break;
					}
				}
				updateModeSetToolbarBg();
			}
				break;
			default:
			{
				String location_hash = data.getStringExtra("location_hash");
			    boolean iscatelog = data.getBooleanExtra("iscatelog", true);
				String chapterDir = data.getStringExtra("chapter_dir");
				if(mEpubRender != null && chapterDir != null)
				{
					/**使用 location_hash定位的情况*/
					if(location_hash != null && !iscatelog)
					{
						mEpubRender.display(data.getStringExtra("chapter_dir"),location_hash);

					}else{
						/**使用 progress定位的情况*/
						mEpubRender.display(data
								.getStringExtra("chapter_dir"), data
								.getFloatExtra("progress", 0f));
					}
				}
			}
				break;
			}

		}
	}
	
	
	// 标识是否正在使用显示自定义的菜单
	private boolean mIsShowingCustomMenu = false;
	/**
	 * The top and bottom popups are created together and always shown and dismissed as a pair,
	 * tracked by mIsShowingCustomMenu.
	 */
	private PopupWindow mPopupWindow = null;
	private PopupWindow mPopupTopWindow = null;

	private View popupWindowMenuView;
	private View popupWindowTopMenuView;

	/**
	 * Toggles the two popups after closing any overlay toolbar. On the first show it inflates both
	 * layouts and binds their buttons. Each show refreshes the brightness slider and hides the buy
	 * button for books that are bought and have no "has_key" id. The top popup is anchored to the
	 * top of the reader container and the bottom popup to its bottom.
	 */
	private void showOrHideCustomMenu() {
		if (isShowingToolbar()) {
			cloesBar();
		}
		if (mIsShowingCustomMenu) {
			mIsShowingCustomMenu = false;
			LogM.i("LogM","dismiss mPopupWindow");
			mPopupWindow.dismiss();
			mPopupTopWindow.dismiss();
		}else{
			mIsShowingCustomMenu = true;
			LogM.i("LogM","show mPopupWindow");
			if (mPopupWindow == null) {
				popupWindowMenuView = getLayoutInflater().inflate(
						R.layout.popup_menu, null);
				popupWindowTopMenuView = getLayoutInflater().inflate(
						R.layout.popup_top_menu, null);
				mPopupTopWindow = new PopupWindow(popupWindowTopMenuView,ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				mPopupWindow = new PopupWindow(popupWindowMenuView,
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				bindCustomMenuOnClickListener();
			}
			changeLight();
			boolean fullBook = isBoughtBook;
			if (bookId.contains("has_key")) {
				fullBook = false;
			}

			if (fullBook) {
				popupWindowTopMenuView.findViewById(R.id.menu_top_buy)
						.setVisibility(View.INVISIBLE);
			}

			mPopupTopWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
			mPopupWindow.setAnimationStyle(R.style.mypopwindow_up_anim_style);
			mPopupTopWindow.showAtLocation((View) findViewById(R.id.reader_container),
					Gravity.TOP, 0, 0);
			mPopupWindow.showAtLocation((View) findViewById(R.id.reader_container),
					Gravity.BOTTOM, 0, 0);
		}
	}
	private View popupWindowBuyView;
	private PopupWindow mPopBuyWindow = null;
	protected final String mPayTip = "paytip";
	/**
	 * Shows a centred buy popup only for books that are not fully owned, meaning not bought or
	 * carrying a "has_key" id. The popup is built on first use and reused after that.
	 */
	public void showBuyButton() {
		boolean fullBook = isBoughtBook;
		if (bookId.contains("has_key")) {
			fullBook = false;
		}

		if (!fullBook) {
			if (mPopBuyWindow == null) {
				popupWindowBuyView = getLayoutInflater().inflate(
						R.layout.popup_center_menu, null);
				Button btn_buy = (Button) popupWindowBuyView
						.findViewById(R.id.btn_buy);
				btn_buy.setTextSize(btn_buy.getTextSize()
						/ DRUiUtility.getDensity());
				btn_buy.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						payBookById();
					}
				});
				mPopBuyWindow = new PopupWindow(popupWindowBuyView,
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			mPopBuyWindow.setAnimationStyle(R.style.mypopwindow_fade_style);
			mPopBuyWindow.showAtLocation((View) findViewById(R.id.reader_container),
					Gravity.CENTER, 0, 0);
		}

	}

	public void hideBuyButton() {
		if (mPopBuyWindow != null && mPopBuyWindow.isShowing()) {
			mPopBuyWindow.dismiss();
		}
	}

	/**
	 * Removes the "has_key_" prefix by its length, so "has_key_123" becomes "123". It then opens
	 * the store detail screen with that product id, empty pid and cover, and the EXTERNAL origin.
	 */
	public void payBookById() {

		String newbookid = bookId;
		if (bookId.contains("has_key")) {
			String remove = "has_key_";
			bookId.startsWith(remove);
			newbookid = bookId.substring(remove.length());
		}
		
		BookStoreDetailActivity.BookInfoObject moduleDetail = new BookStoreDetailActivity.BookInfoObject();
		HashMap<String,Object> hashMap  = new HashMap<String, Object>(3);
		hashMap.put("productId", newbookid);
		hashMap.put("pid", "");
		hashMap.put("cover", "");
		hashMap.put("fromModle", DangdangConfig.FromStyle.EXTERNAL);
		moduleDetail.mHashMap = hashMap;
		Intent intent = new Intent(this, BookStoreDetailActivity.class);
		Bundle mBundle = new Bundle() ; 
		mBundle.putSerializable("book_object",moduleDetail);
		intent.putExtras(mBundle);
		startActivity(intent);

	}

	/**
	 * Sets the brightness slider (range 10 to 100). The value is 0.5 on first entry, the window's
	 * own brightness if the saved value is negative, and never below 0.1; it is then scaled by
	 * 100, so 0.37 becomes 37. A negative window value also ends up at the 0.1 floor.
	 */
	protected void changeLight() {

		ProgressView progressView = (ProgressView) popupWindowMenuView
				.findViewById(R.id.light_progress);

		int maxSize = 100, minSize = 10;

		float light = mConfigManager.getPreferences().getFloat(
				"pref_light", 0);
		if (is_firstEnter) {
			light = 0.5f;
		}
		if (light < 0) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			light = lp.screenBrightness;
		}
		if (light <= 0.1f) {
			light = 0.1f;
		}

		LogM.d(TAG, "light:" + light);
		int _light = (int) (light * 100.00f);

		progressView.setProgress(maxSize, minSize, _light, this, PROGRESS_LIGHT);
	}

	/**
	 * Every popup button shares one listener, which dispatches on the view id.
	 */
	private void bindCustomMenuOnClickListener() {
		popupWindowMenuView.findViewById(R.id.menu_catalog).setOnClickListener(mCustomMenuOnClickLisnter);
		popupWindowMenuView.findViewById(R.id.menu_jump).setOnClickListener(mCustomMenuOnClickLisnter);
		popupWindowMenuView.findViewById(R.id.menu_mode_set).setOnClickListener(mCustomMenuOnClickLisnter);
		popupWindowMenuView.findViewById(R.id.menu_change_font_type_mode).setOnClickListener(mCustomMenuOnClickLisnter);
		popupWindowMenuView.findViewById(R.id.menu_comment).setOnClickListener(mCustomMenuOnClickLisnter);
		popupWindowMenuView.findViewById(R.id.menu_change_bg).setOnClickListener(mCustomMenuOnClickLisnter);
		popupWindowMenuView.findViewById(R.id.menu_font_chage).setOnClickListener(mCustomMenuOnClickLisnter);
		popupWindowMenuView.findViewById(R.id.menu_share).setOnClickListener(mCustomMenuOnClickLisnter);
		popupWindowTopMenuView.findViewById(R.id.menu_bookmark).setOnClickListener(mCustomMenuOnClickLisnter);
		popupWindowTopMenuView.findViewById(R.id.menu_top_buy).setOnClickListener(mCustomMenuOnClickLisnter);
	}

	private View.OnClickListener mCustomMenuOnClickLisnter = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			// 目录
			case R.id.menu_catalog:
				showBookmarkAndCatalog(REQUEST_CODE_NAVIGATION);
				break;
			case R.id.menu_jump:
				showJumpToolbar();
				break;

			case R.id.menu_change_bg:
				showBgChange();
				break;
			// 字体选择
			case R.id.menu_change_font_type_mode:
				Intent intent = new Intent(getBaseContext(),
						FontListActivity.class);
				startActivity(intent);
				break;
			// 字号设置
			case R.id.menu_font_chage:
				showFontSizeChange();
				break;
			// 分享设置
			case R.id.menu_share:
				// Preset books have "has_key_" removed before the id goes into the shared product
				// text.
				String bookid = bookId;
				CheckPresetBook mPresetbook = CheckPresetBook.getInstance();

				if (mPresetbook.checkPrestBook(bookId)) {
					bookid = bookId.replace("has_key_", "");
				}
				
				String	mShareContent = "http://product.dangdang.com/product.aspx?product_id="+ bookid;
				
				DROSUtility.share(EpubReaderActivity.this, "", mShareContent);
				
				break;
			// 评论设置
			case R.id.menu_comment:
				Intent comlistIntent = new Intent(EpubReaderActivity.this,
						CommentActivity.class);
				comlistIntent.putExtra("book_name", bookName);
				comlistIntent.putExtra("book_dir", bookDir);
				comlistIntent.putExtra("key_productid", bookId);
				startActivity(comlistIntent);
				break;
			// 阅读设置
			case R.id.menu_mode_set:
				showReaderSetting();
				break;
			case R.id.menu_top_buy:
				payBookById();
				break;
			case R.id.menu_bookmark:
				handleBookMarkClick();
				break;
			// Moves the font slider down one 25-point step on its 0 to 100 scale, for example 50
			// becomes 25, but only when the value is above 0. It then reports the stop and
			// redraws.
			case R.id.font_small:
				FontProgressView frontprogress = (FontProgressView) fontSizeToolbar
						.findViewById(R.id.font_progress);
				LogM.d("frontprogress.mProgValue.init=" + frontprogress.mProgValue);
				if (frontprogress.mProgValue > 0
						&& frontprogress.mProgValue <= 100) {
					frontprogress.mProgValue = frontprogress.mProgValue - 25;
					frontprogress.notifyProgressStop();
					frontprogress.invalidate();
				}
				LogM.d("frontprogress.mProgValue=" + frontprogress.mProgValue);
				break;
			// Moves the font slider up one 25-point step, for example 50 becomes 75, but only when
			// the value is below 100.
			case R.id.font_big:
				FontProgressView frontprogress1 = (FontProgressView) fontSizeToolbar
						.findViewById(R.id.font_progress);
				LogM.d("frontprogress1.mProgValue.init="
						+ frontprogress1.mProgValue);
				if (frontprogress1.mProgValue >= 0
						&& frontprogress1.mProgValue < 100) {
					frontprogress1.mProgValue = frontprogress1.mProgValue + 25;
					frontprogress1.notifyProgressStop();
					frontprogress1.invalidate();
				}
				LogM.d("frontprogress1.mProgValue="+ frontprogress1.mProgValue);
				break;
			default:
				break;
			}
			mPopupWindow.dismiss();
			mPopupTopWindow.dismiss();
			mIsShowingCustomMenu = false;
		}
	};


	@Override
	public void onBackPressed() {
		if (isShowingToolbar()) {
			closeToolbar();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 判断Touch位置是否触发弹出菜单
	 * 如果是X,Y都在设备的中间1/3处就认为出发
	 * @param event
	 * @return
	 */
	protected boolean calculateTouchPosition(MotionEvent event) {
		int x = (int)event.getRawX();
		int y = (int)event.getRawY();
		
		int radiusX = Math.min(TOUCH_TO_SHOW_MENU_RADIUS_X, (deviceWidth/6));
		
		boolean isInHotSpotX = false;
		if (x > (deviceWidth / 2 - radiusX)&& x < (deviceWidth / 2 + radiusX)) {
			isInHotSpotX = true;
		}
		boolean isInHotSpotY = false;
		if (y > (deviceHeight / 3)&& y < (deviceHeight * 2 / 3)) {
			isInHotSpotY = true;
		}
		if(isInHotSpotX && isInHotSpotY ){
			return true;
		}else{
			return false;
		}
	}	
	
	/**
	 * onScroll goes to the renderer, and reports consumed while no renderer exists. onFling is
	 * consumed without doing anything. onDown clears the slider flag and consumes the touch when
	 * it closes a toolbar.
	 */
	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return mEpubRender != null ? mEpubRender.scrollEvent(e1, e2,
					distanceX, distanceY) : true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			LogM.e("wyz onLongPress");
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			boolean ret = false;
			// Any new touch means progress is read from the renderer again rather than from the
			// slider.
			onProgressBarflag = false;

			if (isShowingToolbar()) {
				closeToolbar();
				ret = true;
			}

			return ret;
		}
	};
	private GestureDetector mGestureDetector = new GestureDetector(mOnGestureListener);

	/**
	 * Touch listener for the background renderer; it consumes nothing.
	 */
	public View.OnTouchListener mBgReaderTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};
	
	/**
	 * On ACTION_DOWN it decides whether the gesture started in the centre hot spot; if so, it
	 * toggles the menu. Because isTappedDownAtCenter keeps its value until the next down, the rest
	 * of that gesture is reported as consumed without reaching the renderer. Otherwise each event
	 * goes to the gesture detector, marks a page change, and counts as consumed if either the
	 * renderer or the detector handled it.
	 */
	public View.OnTouchListener mReaderTouchListener = new View.OnTouchListener() {
		/**
		 * isTappedDownAtCenter: 按下时是否位于屏幕中央的菜单热区
		 */
		private boolean isTappedDownAtCenter = false;
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			boolean consumed = true;
			
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				isTappedDownAtCenter = calculateTouchPosition(event);
				if (isTappedDownAtCenter) {
					showOrHideCustomMenu();
					return true;
				}
			}
			 
			if(!isTappedDownAtCenter){
				/*
				 * 触之前GestureDetector Touch
				 */
			 boolean gesResult = mGestureDetector.onTouchEvent(event);

			 onPageChange = true;
			/*
			 * 触之后View自身Touch
			 */ 
			consumed = mEpubRender != null && mGestureDetector != null
					&& (mEpubRender.touchEvent(event) || gesResult);
			}
			
			return consumed;
		}

	};

	/**
	 * Reads the chosen background resource and redraws both renderers in it. Both renderers must
	 * already exist.
	 */
	private void updateModeSetToolbarBg() {
		// 背景设置
		int bgResID = ReadChangeBackgroud.getBackgroundResID(this);
		changeBackgroudPic(bgResID);
		this.mEpubRender.switchReadMode();
		this.mBackgroudEpubRender.switchReadMode();
	}

	/**
	 * Each action is handled in its own branch and returns right away.
	 */
	private class UpdateReadStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			 
			if ("com.dd.ReaderHD_change_animal".equals(action)) {
				// -1 means the extra is missing, and the broadcast is ignored.
				int checkState = intent.getIntExtra("AnimalType", -1);
				if (checkState != -1) {
					EpubReaderActivity.this.mEpubRender
							.setAnimationType(checkState);
					EpubReaderActivity.this.mBackgroudEpubRender
							.setAnimationType(checkState);
					EpubReaderActivity.this.mEpubRender.switchReadMode();
					EpubReaderActivity.this.mBackgroudEpubRender
							.switchReadMode();
				}
				return;
			}
			if ("com.dd.ReaderHD_time".equals(action)) {
				int checkState = intent.getIntExtra("Time", -1);
				if (checkState != -1) {
					saveReadTipConfig(checkState);
					return;
				}
				return;
			}
			if ("com.dd.ReaderHD_volumn".equals(action)) {
				boolean checkState = intent
						.getBooleanExtra("VolumnType", false);
				EpubReaderActivity.this.mVolumnType = checkState;
				updateVolumnSwitch(checkState);
				return;
			}
			if ("com.dd.ReaderHD_font_type".equals(action)) {
				String fonttype = intent.getStringExtra("fonttype");
				updateFontType(fonttype);
				return;
			}
			// Only the foreground renderer gets the new background setting; it redraws at the
			// current in-chapter progress so the reader stays on the same page.
			if ("com.dd.ReaderHD_change_bg".equals(action)) {
				boolean close = intent.getBooleanExtra("changeBg",
						false);
				EpubReaderActivity.this.mEpubRender.setCloseBg(close);
				mCurrentDirProgress = mEpubRender.getCurrentProgress();
				EpubReaderActivity.this.mEpubRender
						.refreshDisplay(mCurrentDirProgress);
				return;
			}
			
			// Exits the reader, with the usual cleanup, when the full-read download broadcast
			// arrives.
			if("hd.dangdang.action.download.fullread".equals(action))
			{
				EpubReaderActivity.this.exitEpubReader();
			}
		}

	}

	/**
	 * Ignores indexes outside 0 to 2. It only acts when the stored interval differs: it saves the
	 * new value, cancels the current alarm and sets a new repeating one only when the value is
	 * positive. For example, index 0 saves -1 and leaves no alarm running.
	 */
	protected void saveReadTipConfig(int chosenIndex) {
		if (chosenIndex < 0 || chosenIndex >= settingValueArray.length) {
			return;
		}
		int restPerMin = mConfigManager.getPreferences().getInt("rest_period_per_mins", 30);
		if(restPerMin != settingValueArray[chosenIndex]){
			eyeCareCheckPerMins = settingValueArray[chosenIndex];
			SharedPreferences.Editor editor = mConfigManager.getEditor();
			editor.putInt("rest_period_per_mins", settingValueArray[chosenIndex]);
			editor.commit();
			//reset timer
			mAlarmManager.cancel(mAlarmSender);
			if(eyeCareCheckPerMins > 0){
				mAlarmSender = PendingIntent.getBroadcast(
						getApplicationContext(), 0, new Intent(
								"com.dd.ReaderHD.eyecare"), 0);
				long firstTime = SystemClock.elapsedRealtime()+ eyeCareCheckPerMins * 60* 1000;
				mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, eyeCareCheckPerMins * 60* 1000, mAlarmSender);
			}
		}
	}

	/**
	 * Saves the volume-key page-turn preference; the receiver has already updated mVolumnType.
	 */
	private void updateVolumnSwitch(boolean update) {
		SharedPreferences sp = mConfigManager.getPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("is_volumn", update);
		editor.commit();
	}
    /**
     * Also refreshes is_firstEnter from the preferences. Saved values at or below 0.1 become 0.5
     * while still on first entry, and 0.1 afterwards; the result is applied as the window's
     * brightness.
     */
    private void updateModeSetToolbarScreenLight(){
    	SharedPreferences sp = mConfigManager.getPreferences();
    	
    	is_firstEnter = sp.getBoolean("pref_first", true);
		float light = sp.getFloat("pref_light", 0);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (light <= 0.1f) {
			if (is_firstEnter) {

				light = 0.5f;
			} else {
				light = 0.1f;
			}
		}

		lp.screenBrightness = light;
		getWindow().setAttributes(lp);
    }
    
	//保存字号配置
	private void saveFontSize(int justedFontSize) {
		LogM.d("new font size config: " + justedFontSize + "px");
		SharedPreferences.Editor editor = mConfigManager.getEditor();
		editor.putInt("reader_font_size", justedFontSize);
		editor.commit();
	}
	 
	/**
	 * State that decides which progress source the jump toolbar and page label use.
	 * onProgressBarflag means use the slider; onProgressBarChangeflag means the user has dragged
	 * it; progressInBookChange is the last slider fraction from 0 to 1; onResumeflag means start
	 * from the saved progress; onPageChange means a page turned since, so the renderer's position
	 * wins.
	 */
	private boolean onProgressBarflag = false;// mEpubRender的进度条标记
	private boolean onProgressBarChangeflag = false;// mEpubRender的进度条改变事件标记
	private float progressInBookChange = 0;
	private boolean onResumeflag = false;// onResume标记
	private boolean onPageChange = true;// 翻页标记
	/**显示跳转页面*/
	private void showJumpToolbar() {
		isShowingJumpToolbar = true;

		if (jumpToolbar == null) {
			jumpToolbar = inflater.inflate(R.layout.sub_jump_toolbar, null);
		}
		
		// For example, "45.67" parses to 45.67 and becomes 0.4567 below; text that cannot be
		// parsed counts as 0.
		float pro = 0;
		if(bookProgresse != null){
			try {
				pro = Float.parseFloat(bookProgresse);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				pro = 0;
			}
		}
		float progressInBook = 0;
		if (onResumeflag) {
			// 恢复时读取上次保存的阅读进度
			progressInBook = pro / 100;
			onResumeflag = false;
			onPageChange = false;
			onProgressBarflag = true;

		} else if (onProgressBarflag) {
			progressInBook = mEpubRender.getcurrentProgressInBar();
			if (progressInBook == 0 && !onProgressBarChangeflag) {
				progressInBook = pro / 100;
			}
		} else {
			progressInBook = mEpubRender.getCurrentProgressInBook();
		}

		if (onPageChange) {
			// 翻页后以当前进度为准
			progressInBook = mEpubRender.getCurrentProgressInBook();
			bookProgresse = Float.toString(progressInBook * 100);
			progressInBookChange = progressInBook;
		}
		if (onProgressBarChangeflag) {

			if (onPageChange) {
				onPageChange = false;
			} else {
				progressInBook = progressInBookChange;
			}
		} else {

			progressInBookChange = progressInBook;

		}

		
		// A page number of 0 is shown as page 1.
		int currentPageNum = mEpubRender.getCurrentPageNum();
		TextView currPageNum = (TextView) jumpToolbar.findViewById(R.id.txt_curr_page_num);
		currentPageNum = currentPageNum == 0?1:currentPageNum;
		currPageNum.setText(String.format(getResources().getString(
				R.string.curr_page_num_template), currentPageNum));

		ReadSeekBar progressSeek = (ReadSeekBar) jumpToolbar.findViewById(R.id.seek_total_progress);
		final TextView pg = currPageNum;
		// For example, 0.4567 becomes bar position 4567.
		final int progress = (int) (progressInBook * 10000);
		progressSeek.setProgress(progress);
		// Positions the page label once the bar reports its width, because the padding math needs
		// laid-out sizes.
		progressSeek.setOlCallback(new ReadSeekBar.OnLayoutCallBack(){

			@Override
			public void callback(int width) {
				int left = getInitPaddingLeft(jumpToolbar);
				setPageParentPadding(left);
				updatePageNumCoord(progress);
			}
			
		});
		progressSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seek) {
				onProgressBarChangeflag = true; 
				float progress = 1.0f * seek.getProgress() / 10000;
				mEpubRender.setcurrentProgressInBar(progress);
				progressInBookChange = mEpubRender
						.getcurrentProgressInBar();
				mEpubRender.displayChapterAtProgressInBook(progress);
				updatePageNumCoord(seek.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seek) {
				Log.i(TAG," onStartTrackingTouch["+seek.getProgress());
				// Start position of the drag, which updatePageNumCoord uses as its reference
				// point.
				progressPre =  seek.getProgress();
			}
			
			@Override
			public void onProgressChanged(SeekBar seek, int progress,
					boolean fromUser) {

				Log.i(TAG," onProgressChanged["+progress);
				
				float f1 = progress / 100.00f;
				int currentPageNum = (int) (mEpubRender.getTotalPages() * f1
						/ 100);
				currentPageNum = currentPageNum<=0?1:currentPageNum;
				pg.setText(String.format(getResources().getString(
						R.string.curr_page_num_template), currentPageNum));
			}

			
		});
		
		// The flag was set at the top, so the toolbar is always removed first; this stops the add
		// below from failing when the toolbar is already attached.
		if (isShowingJumpToolbar) {
			container.removeView(jumpToolbar);
		}
		if (jumpToolbar != null) {
			container.addView(jumpToolbar, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
	
	}
	
	/**
	 * Changes only the left padding of the label's parent; the other three sides are kept.
	 */
	private void setPageParentPadding(int left) {
		View pageNumParent = jumpToolbar.findViewById(R.id.txt_curr_page_num_parent);
		int top = pageNumParent.getPaddingTop();
		int right = pageNumParent.getPaddingRight();
		int bottom = pageNumParent.getPaddingBottom();
		pageNumParent.setPadding(left, top, right,bottom);
	}
	
	
	
	
	/**
	 * Left inset = seek box padding + seek bar left margin + left button width (10 if not laid out
	 * yet) − half the label width; for example, 20+5+40−30 = 35. The result is also stored as
	 * minPaddingLeft, the lowest position the label can take.
	 */
	private int getInitPaddingLeft(View view){
		final int left = view.findViewById(R.id.reading_jump_seekbox).getPaddingLeft(); 
		
		View leftButton = view.findViewById(R.id.reading_jump_leftbtn);
		ReadSeekBar progressSeek = (ReadSeekBar) jumpToolbar.findViewById(R.id.seek_total_progress);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)progressSeek.getLayoutParams();
		int  paddingLeft= left + params.leftMargin;
		paddingLeft += leftButton.getWidth()==0?10:leftButton.getWidth();
		paddingLeft-= calculatePageNumViewWidth()/2;
		this.minPaddingLeft = paddingLeft;
		Log.i(TAG," getInitPaddingLeft()["+minPaddingLeft);
		return paddingLeft;
	}

	/**
	 * Rough label width: (characters − 1) × text size + side padding; for example, 6 characters at
	 * 20 px with 4 px padding on each side gives 5*20+8 = 108.
	 */
	private int calculatePageNumViewWidth() {
		TextView currPageNum = (TextView) jumpToolbar.findViewById(R.id.txt_curr_page_num);
		int len = currPageNum.getText().length() - 1;
		int width = 0;
		width = (int)(len * currPageNum.getTextSize());
		width += currPageNum.getPaddingLeft();
		width += currPageNum.getPaddingRight();
		return width;
	}
	
	private int minPaddingLeft = 0;
	private int progressPre = 0;
	/**根据进度值，更新页码textview的距离*/
	protected  void updatePageNumCoord(int progress) {
		SeekBar progressSeek = (SeekBar) jumpToolbar.findViewById(R.id.seek_total_progress);
		int barWidth =0;
		if(progressSeek.getWidth()==0){
			barWidth = 206;
		}else{
			barWidth = progressSeek.getWidth(); 
		}
		int progressNow = progress;
		float moveProgress = (progressNow - progressPre);
		int moveRange = (int) ((moveProgress / progressSeek.getMax()) * barWidth);
		View pageNumParent = jumpToolbar.findViewById(R.id.txt_curr_page_num_parent);
		int left = pageNumParent.getPaddingLeft();
		left += moveRange;
		if(left < minPaddingLeft){
			left = minPaddingLeft;
		}
		if(left > (minPaddingLeft + barWidth)){
			left = minPaddingLeft + barWidth;
		}
		setPageParentPadding(left);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!isShowingToolbar()) {
				exitEpubReader();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			if (isShowingToolbar()) {
				closeToolbar();
			}
			if (event.getAction() == KeyEvent.ACTION_UP) {
				showOrHideCustomMenu();
			}
			return super.onKeyDown(keyCode, event);
		case KeyEvent.KEYCODE_VOLUME_UP:
			
			if (isShowingToolbar()) {
				closeToolbar();
			}
			if (mVolumnType) {
				onPageChange = true;
				boolean isUpKey = mEpubRender.volumeEvent(KeyEvent.KEYCODE_VOLUME_UP);
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				return isUpKey;
			}

			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			
			if (isShowingToolbar()) {
				closeToolbar();
			}
			if (mVolumnType) {
				onPageChange = true;
				boolean isDownKey = mEpubRender.volumeEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				return isDownKey;
			}
			break;

		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(2); // 历史栈中最上层的activity是现在在运行的
		for (int i = 0; i < runningTasks.size(); i++) {
			ActivityManager.RunningTaskInfo rti = runningTasks.get(i);
			if ("com.dangdang.reader".equals(rti.topActivity.getPackageName())) {
				if (rti.numActivities <= 1) {
					exitEpubReader();
				}
				break;
			}
		}
	}

	/**
	 * Resets each renderer's pending messages, frees its memory, clears the EPUB cache, then
	 * finishes. It is called from the back key, the full-read broadcast and onStop.
	 */
	public void exitEpubReader() {
		if (mEpubRender != null) {
			mEpubRender.resetMessage();
			mEpubRender.freeMemory();
		}
		if (mBackgroudEpubRender != null) {
			mBackgroudEpubRender.resetMessage();
			mBackgroudEpubRender.freeMemory();
		}
		DROSUtility.deleteEpubCache();
		finish();
	}

	/**
	 * 重建或刷新显示大图对话框
	 * 
	 */
	public void showBigImage(String bmData) {
		if (bigImageToolbar == null) {
			bigImageToolbar = (RelativeLayout) inflater.inflate(
					R.layout.sub_big_image_toolbar, null);
		}
		
		final WebView bigImageWebView = (WebView) bigImageToolbar.findViewById(R.id.big_image_web);
		
		bigImageWebView.getSettings().setBuiltInZoomControls(false);
		bigImageWebView.getSettings().setSupportZoom(true);
		String data = "<img src="+bmData+" />";
		bigImageWebView.loadData(data, "text/html", "utf-8");
		ZoomControls zoomCon = (ZoomControls) bigImageToolbar.findViewById(R.id.big_image_zoom);
		
		zoomCon.setOnZoomInClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LogM.d("on zoom in");
				bigImageWebView.zoomIn();
			}
		});
		
		zoomCon.setOnZoomOutClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LogM.d("on zoom out");
				bigImageWebView.zoomOut();
			}
		});

		if (isShowingBitImage) {
			container.removeView(bigImageToolbar);
		}
		if (bigImageToolbar != null) {
			container.addView(bigImageToolbar, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		isShowingBitImage = true;
	}

	/**
	 * True while any overlay toolbar, the big image or the popup menu is showing; back, menu,
	 * volume and touch handling check this before acting.
	 */
	public boolean isShowingToolbar() {
		return (isShowingBitImage || isShowingFontSizeToolbar
				|| isShowingJumpToolbar || mIsShowingCustomMenu || isShowingChangeBg);
	}

	/**
	 * Removes only the overlay toolbars and leaves the popup menu alone; closeToolbar calls this
	 * and also dismisses the popups.
	 */
	private void cloesBar()
	{
		if (isShowingBitImage) {
			isShowingBitImage = false;
			container.removeView(bigImageToolbar);
		}
		if (isShowingFontSizeToolbar) {
			isShowingFontSizeToolbar = false;
			container.removeView(fontSizeToolbar);
		}
		if (isShowingJumpToolbar) {
			isShowingJumpToolbar = false;
			container.removeView(jumpToolbar);
		}
		
		if (isShowingChangeBg) {
			isShowingChangeBg = false;
			container.removeView(bgChangeToolbar);
		}
	}
	
	private void closeToolbar() {
		cloesBar();
		if (mIsShowingCustomMenu) {
			mIsShowingCustomMenu = false;
			mPopupWindow.dismiss();
			mPopupTopWindow.dismiss();
		}
	}

	/**
	 * Shows "..." until counting is done. After that, if no page has turned since a slider jump,
	 * the page is estimated as total × bar fraction (300 × 0.4567 gives 137, never below 1);
	 * otherwise the renderer's current page is shown. Size 14 divided by density is applied to
	 * both labels, and the clock is refreshed at the same time.
	 */
	private void updatePageNumberView(boolean isCountingDone) {
		if (mEpubRender != null) {
			String pageNumText = "...";
			if (isCountingDone) {
				if(!onPageChange){
					float percent = mEpubRender.getcurrentProgressInBar();
					int currentPageNum = (int) (mEpubRender
							.getTotalPages() * percent);
					currentPageNum = currentPageNum<=0?1:currentPageNum;
					pageNumText = "第"+currentPageNum+"页";
				}else{
				pageNumText = "第"+mEpubRender.getCurrentPageNum()+"页";
				}
			}
			float textSize = 14;
			pageNumberView.setText(pageNumText);
			pageNumberView.setTextSize(textSize / DRUiUtility.getDensity());
			pageTimeView.setText(SystemLib.getTime());
			pageTimeView.setTextSize(textSize / DRUiUtility.getDensity());
		}
	}

	/**
	 * countdone_all marks pages as counted; count_restart clears that and returns the view to
	 * mCurrentDirProgress, which was captured before a font change. restore_position only does the
	 * return. show_page_num reattaches the labels and shows the buy popup in chapters whose path
	 * contains "paytip"; hide_page_num detaches the labels.
	 */
	private class PageCountResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int menuJumpTitle = R.string.menu_jump;

			String action = intent.getAction();
			if ("com.dd.ReaderHD.countdone_all".equals(action)) {
				isBookPagesCounted = true;
				if (jumpMenuItem != null) {
					jumpMenuItem
							.setTitle(isBookPagesCounted ? menuJumpTitle
									: R.string.menu_counting);
					jumpMenuItem.setEnabled(isBookPagesCounted);
				}
				updatePageNumberView(isBookPagesCounted);
				LogM.d("receive: ACTION_COUNT_ALL_PAGES_DONE");
			} else if ("com.dd.ReaderHD.count_restart".equals(action)) {
				isBookPagesCounted = false;
				if (jumpMenuItem != null) {
					jumpMenuItem
							.setTitle(isBookPagesCounted ? menuJumpTitle
									: R.string.menu_counting);
					jumpMenuItem.setEnabled(isBookPagesCounted);
				}
				
				updatePageNumberView(isBookPagesCounted);
				// 字号改变状态之后恢复到原来的进度
				if (mEpubRender != null) {
					mEpubRender.displayCurrentChapterAtProgressInBook(mCurrentDirProgress);
				}
				LogM.d("receive: ACTION_COUNT_ALL_PAGES_RESTART");
			} else if ("com.dd.ReaderHD_restore_position".equals(action)) {
				// 字号改变状态之后恢复到原来的进度
				if (mEpubRender != null) {
					mEpubRender.displayCurrentChapterAtProgressInBook(mCurrentDirProgress);
				}
			} else if ("com.dd.ReaderHD.show_page_num".equals(action)) {
				updatePageNumberView(isBookPagesCounted);
				if (!isShowingPageNum && pageNumberView != null && container != null) {
					container.addView(pageNumberView);
					container.addView(pageTimeView);
					isShowingPageNum = true;
				}
				if(mEpubRender!=null&&mEpubRender.getCurrentChapterDir()!=null)
				{
					if(mEpubRender.getCurrentChapterDir().contains("paytip"))
					{ 
						showBuyButton();
					}else
						hideBuyButton();
				}
			} else if ("com.dd.ReaderHD.hide_page_num".equals(action)) {
				if (isShowingPageNum && pageNumberView != null && container != null) {
					container.removeView(pageNumberView);
					container.removeView(pageTimeView);
					isShowingPageNum = false;
				}
			}
		}

	}

	protected void loadConnerView() {

		String currChapterDir = mEpubRender.getCurrentChapterDir();
		float currProgress = mEpubRender.getCurrentProgress();
		if (checkBookmarkExists(currChapterDir, currProgress)) {
		}
	}

	/**
	 * Created once and reused; it is indeterminate and cannot be cancelled by the user.
	 */
	public void showOpeningDialog() {
		if (openingDialog == null) {
			openingDialog = new ProgressDialog(this);
			openingDialog.setTitle("请稍候");
			openingDialog.setMessage("书籍正在打开中...");
			openingDialog.setIndeterminate(true);
			openingDialog.setCancelable(false);
		}
		openingDialog.show();
	}

	public void dismissOpeningDialog() {
		if (openingDialog != null && openingDialog.isShowing()) {
			try {
				openingDialog.dismiss();
			} catch (Exception e) {
				LogM.d( "dismissLoadingDialog()\n" + e.toString());
			}
		}
	}

	@Override
	public void doStopProgress(int progress, int useType) {
		// 字体
		if(useType == PROGRESS_FONT){
			// 记录改变字体大小前页面的最后显示进度
			
			mCurrentDirProgress = mEpubRender.getCurrentProgress();
			
			mEpubRender.changeFontSize(progress);
			
			saveFontSize(progress);
		}
	}

	@Override
	public void doProgress(int progress, int useType) {

		// 亮度
		if(useType == PROGRESS_LIGHT){

			float light = 1.0f * progress/ 100;
			if (is_firstEnter) {

				SharedPreferences.Editor editor = mConfigManager.getEditor();
				editor.putBoolean("pref_first", false);
				editor.commit();
			}

			SharedPreferences.Editor editor = mConfigManager.getEditor();
			editor.putFloat("pref_light",light);
			editor.commit();

			updateModeSetToolbarScreenLight();

		}
	}

	/** *//**
	 * 阅读设置界面 Activity,ReaderSettingActivity
	 */
	protected void showReaderSetting() {
		Intent intent = new Intent(this, ReaderSettingActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("Volumn", mVolumnType);
		intent.putExtras(bundle);
		startActivity(intent);

	}
	/**
	 * On first use, inflates five background buttons. A click resets all five icons, highlights
	 * the chosen one, saves "1" to "5" under "read_backgroud" in "pref_read" and applies it. The
	 * first highlight comes from the stored value (default "2"); values outside 1 to 5 highlight
	 * button 4 because default sits just above case 4.
	 */
	protected void showBgChange() {
		isShowingChangeBg = true;
		if (bgChangeToolbar == null) {
			bgChangeToolbar = (RelativeLayout) inflater.inflate(
					R.layout.pop_change_backgroud, null);
			final Button read_bg_1 = (Button) bgChangeToolbar.findViewById(R.id.img_read_bg_1);
			final Button read_bg_2 = (Button) bgChangeToolbar.findViewById(R.id.img_read_bg_2);
			final Button read_bg_3 = (Button) bgChangeToolbar.findViewById(R.id.img_read_bg_3);
			final Button read_bg_4 = (Button) bgChangeToolbar.findViewById(R.id.img_read_bg_4);
			final Button read_bg_5 = (Button) bgChangeToolbar.findViewById(R.id.img_read_bg_5);
			View.OnClickListener modeSetListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					switch (v.getId()) {

					// 当前选中背景
					case R.id.img_read_bg_1:
					case R.id.img_read_bg_2:
					case R.id.img_read_bg_3:
					case R.id.img_read_bg_4:
					case R.id.img_read_bg_5:
						read_bg_1.setBackgroundResource(R.drawable.backgroud_1_icon);
						read_bg_2.setBackgroundResource(R.drawable.backgroud_2_icon);
						read_bg_3.setBackgroundResource(R.drawable.backgroud_3_icon);
						read_bg_4.setBackgroundResource(R.drawable.backgroud_4_icon);
						read_bg_5.setBackgroundResource(R.drawable.backgroud_5_icon);

						SharedPreferences sp = getSharedPreferences("pref_read", 0);
						SharedPreferences.Editor editor = sp.edit();
						switch (v.getId()) {
						
						case R.id.img_read_bg_5:
							read_bg_5.setBackgroundResource(R.drawable.backgroud_5_icon_h1);
							editor.putString("read_backgroud", "5");
							break;
						default:
						case R.id.img_read_bg_4:
							read_bg_4.setBackgroundResource(R.drawable.backgroud_4_icon_h1);
							editor.putString("read_backgroud", "4");
							break;
						case R.id.img_read_bg_3:
							read_bg_3.setBackgroundResource(R.drawable.backgroud_3_icon_h1);
							editor.putString("read_backgroud", "3");
							break;
						case R.id.img_read_bg_2:
							read_bg_2.setBackgroundResource(R.drawable.backgroud_2_icon_h1);
							editor.putString("read_backgroud", "2");
							break;
						case R.id.img_read_bg_1:
							read_bg_1.setBackgroundResource(R.drawable.backgroud_1_icon_h1);
							editor.putString("read_backgroud", "1");
							break;
						}
						editor.commit();
						updateModeSetToolbarBg();

						break;

					default:
						break;
					}
				}
			};

			read_bg_1.setOnClickListener(modeSetListener);
			read_bg_2.setOnClickListener(modeSetListener);
			read_bg_3.setOnClickListener(modeSetListener);
			read_bg_4.setOnClickListener(modeSetListener);
			read_bg_5.setOnClickListener(modeSetListener);
			
			SharedPreferences sp = getSharedPreferences("pref_read", 0);

			String bg_flag = sp.getString("read_backgroud", "2");
			// 恢复现场
			read_bg_1.setBackgroundResource(R.drawable.backgroud_1_icon);
			read_bg_2.setBackgroundResource(R.drawable.backgroud_2_icon);
			read_bg_3.setBackgroundResource(R.drawable.backgroud_3_icon);
			read_bg_4.setBackgroundResource(R.drawable.backgroud_4_icon);
			read_bg_5.setBackgroundResource(R.drawable.backgroud_5_icon);
			int bg_id = Integer.parseInt(bg_flag);
			switch (bg_id) {
			case 5:
				read_bg_5.setBackgroundResource(R.drawable.backgroud_5_icon_h1);
				break;
			default:
			case 4:
				read_bg_4.setBackgroundResource(R.drawable.backgroud_4_icon_h1);
				break;
			case 3:
				read_bg_3.setBackgroundResource(R.drawable.backgroud_3_icon_h1);
				break;
			case 2:
				read_bg_2.setBackgroundResource(R.drawable.backgroud_2_icon_h1);
				break;
			case 1:
				read_bg_1.setBackgroundResource(R.drawable.backgroud_1_icon_h1);
				break;
			}
		}
		// Removes the toolbar from any parent first, so it can be added again without failing.
		if (bgChangeToolbar != null
				&& bgChangeToolbar.getParent() instanceof ViewGroup) {
			((ViewGroup) (ViewGroup) bgChangeToolbar.getParent())
					.removeView(bgChangeToolbar);
		}
		if (bgChangeToolbar != null) {
			container.addView(bgChangeToolbar, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
	
	}
	/**
	 * 重建或刷新显示字体修改对话框
	 * 
	 */
	protected void showFontSizeChange() {
		isShowingFontSizeToolbar = true;
		if (fontSizeToolbar == null) {
			fontSizeToolbar = (RelativeLayout) inflater.inflate(R.layout.sub_font_size_toolbar, null);

			FontProgressView frontprogress = (FontProgressView) fontSizeToolbar
					.findViewById(R.id.font_progress);

			int fontSize = mEpubRender.getContentFontSize();
			if (fontSize < FontProgressView.mFontSize[0]) {
				fontSize = FontProgressView.mFontProgressSize[0];
			}

			if (fontSize > FontProgressView.mFontSize[4]) {
				fontSize = FontProgressView.mFontProgressSize[4];
			}
			if (fontSize > 0 && fontSize <= FontProgressView.mFontSize[0]) {
				fontSize = FontProgressView.mFontProgressSize[0];
			} else if (fontSize > FontProgressView.mFontSize[0]
					&& fontSize <= FontProgressView.mFontSize[1]) {
				fontSize = FontProgressView.mFontProgressSize[1];
			} else if (fontSize > FontProgressView.mFontSize[1]
					&& fontSize <= FontProgressView.mFontSize[2]) {
				fontSize = FontProgressView.mFontProgressSize[2];
			} else if (fontSize > FontProgressView.mFontSize[2]
					&& fontSize <= FontProgressView.mFontSize[3]) {
				fontSize = FontProgressView.mFontProgressSize[3];
			} else if (fontSize > FontProgressView.mFontSize[3]
					&& fontSize <= FontProgressView.mFontSize[4]) {
				fontSize = FontProgressView.mFontProgressSize[4];
			}
			frontprogress.setProgress(FontProgressView.mFontProgressSize[4],
					FontProgressView.mFontProgressSize[0], fontSize,
					EpubReaderActivity.this, PROGRESS_FONT);

			ImageView fontSmall = (ImageView) fontSizeToolbar.findViewById(R.id.font_small);
			fontSmall.setOnClickListener(mCustomMenuOnClickLisnter);

			ImageView fontBig = (ImageView) fontSizeToolbar.findViewById(R.id.font_big);
			fontBig.setOnClickListener(mCustomMenuOnClickLisnter);
		}

		if (fontSizeToolbar != null
				&& fontSizeToolbar.getParent() instanceof ViewGroup) {
			((ViewGroup) (ViewGroup) fontSizeToolbar.getParent())
					.removeView(fontSizeToolbar);
		}
		if (fontSizeToolbar != null) {
			container.addView(fontSizeToolbar, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		
	}
	/**
	 * Stores the font path in the "reader_font_type" preference; the renderer itself is not
	 * changed here.
	 */
	public void updateReaderFont(String fonttype){
		SharedPreferences sp = mConfigManager.getPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("reader_font_type", fonttype);
		editor.commit();
	}
	
	/**
	 * Keeps the in-chapter progress while changing the font, so the renderer can reopen the same
	 * place; a null path or missing renderer is ignored.
	 */
	private void updateFontType(String path){
		if(path != null && mEpubRender != null){
			mCurrentDirProgress = mEpubRender.getCurrentProgress();
			mEpubRender.changeFontType(mCurrentDirProgress,path);
		}
	}
	
	/**
	 * Display height minus the bottom of the visible frame, for example 1280 − 1230 = 50. A result
	 * above 150 px is recomputed against the display width instead.
	 */
	public int getStatusBarHeight() {
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);// 在整个应用程序的窗体区域中，去掉标题栏和状态栏之后，显示内容的窗体大小区域
		int statusBarHeight = getWindow().getWindowManager()
				.getDefaultDisplay().getHeight() - rect.bottom;// 获取状态栏高度
		if (statusBarHeight > 150) {
			statusBarHeight = getWindow().getWindowManager()
					.getDefaultDisplay().getWidth() - rect.bottom;// 获取状态栏高度
		}
		return statusBarHeight;
	}
	
	/**
	 * deviceHeight excludes the status bar, so the background bitmaps and the menu hot spot match
	 * the visible area.
	 */
	public void initDeviceWidthAndHeight() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		deviceWidth = dm.widthPixels;
		deviceHeight = dm.heightPixels - getStatusBarHeight();
	}
	
	/**
	 * 在 onConfigurationChanged()后更新背影图
	 * */
	protected void show_bg()
	{
		if(mEpubRender == null || mBackgroudEpubRender == null){return;}
		initDeviceWidthAndHeight();
		EpubEbookRender.mDrawFgBookMap = Utils.zoomBitmap(mTempBitmap,
				deviceWidth - mBackgroudMagin, deviceHeight);
		EpubEbookRender.mDrawBgBookMap = Utils.zoomBitmap(mTempBitmap,
				deviceWidth - mBackgroudMagin, deviceHeight);
		mEpubRender.setBackWidth(deviceWidth - mBackgroudMagin);
		mEpubRender.setBackHeight(deviceHeight);
		mBackgroudEpubRender.setBackWidth(deviceWidth - mBackgroudMagin);
		mBackgroudEpubRender.setBackHeight(deviceHeight);
		mCurrentDirProgress = mEpubRender.getCurrentProgress();
		mEpubRender.changeScreenDirect(mCurrentDirProgress);
	}
	
	/**
	 * 切换横竖屏
	 * */
	protected void show_bg(boolean ver){
		if(!ver)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ;
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ;
		((DDAplication)getApplication()).setReadBgIsChanged(false);
	}
	
	/**
	 * Chooses the minute or hour reminder by the current interval. showDialog builds each dialog
	 * id only once and then reuses it, so the text shows the interval in effect when that dialog
	 * was first shown.
	 */
	private class EyeCareCheckRecevicer extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			LogM.d( "receive: ACTION_EYE_CARE_CHECK com.dd.ReaderHD.eyecare");
			String action = intent.getAction();
			if ("com.dd.ReaderHD.eyecare".equals(action)) {
                if (eyeCareCheckPerMins < 60) {
                    showDialog(DIALOG_ID_HALF_HOUR_EYECARE);
                } else {
                    showDialog(DIALOG_ID_HOUR_EYECARE);
                }
			}
		}
		
	}
}
