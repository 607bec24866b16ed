/*
 * Renders one EPUB chapter in a WebView as side-by-side CSS columns, one column per screen page,
 * and turns pages by scrolling horizontally. display() loads the chapter bytes through the
 * ResourceLoader with the decrypt key, removes the book's scripts, and appends generated CSS plus
 * injected JavaScript. That JavaScript reports back through alert() texts, which onJsAlert routes
 * to onConsoleMessage ("countdone~dir~width", "showimage_src", "recount", "refresh_page_number").
 * The activity holds two instances, a foreground one in mEpubRender and a background one in
 * mBackgroudEpubRender; loadPage fills the background with the neighbouring chapter, and
 * loadPageFinish swaps the two once the background has reported its width. Whole-book page
 * counting runs chapter by chapter through the separate EpubPageCountRender, which is given
 * innerHandler, and ends in handleAllPagesCountDone. Page-turn animation is drawn by an
 * AnimationRender from two bitmaps shared statically by all instances.
 */
package com.dangdang.ReaderHD.epubreader.webrender;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.epubreader.EpubReaderActivity;
import com.dangdang.ReaderHD.epubreader.ReadChangeBackgroud;
import com.dangdang.ReaderHD.epubreader.bookinfo.BookInfo;
import com.dangdang.ReaderHD.epubreader.bookinfo.BookInfoHandler;
import com.dangdang.ReaderHD.epubreader.bookinfo.ChapterSpine;
import com.dangdang.ReaderHD.epubreader.bookinfo.Resource;
import com.dangdang.ReaderHD.epubreader.bookinfo.ResourceLoader;
import com.dangdang.ReaderHD.epubreader.cover.ImageResourceLoader;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DRUiUtility;
import com.dangdang.ReaderHD.utils.DangdangFileManager;
import com.dangdang.ReaderHD.utils.SystemLib;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpubEbookRender extends WebView
{

	/**
	 * Recomputes the default font size and both paddings from screen density; with density 2 this
	 * gives 72 px text, 60 px side padding and 88 px top/bottom padding. The constructor calls it
	 * first, and calling it again also undoes a padding swap made by changeScreenDirect.
	 */
	public void initValue()
	{
		DEFAULT_FONT_SIZE = (int) (36 * DRUiUtility.getDensity());
		mPaddingLR = (int) (30 * DRUiUtility.getDensity());
		mPaddingTB = (int) (44 * DRUiUtility.getDensity());
	}
	
	/**
	 * While the Scroller is still animating, copies its current position into mTouchx/mTouchy for
	 * the animation code; the view's own scroll offset is not changed here.
	 */
	@Override
	public void computeScroll()
	{
		super.computeScroll();
		if (mScroll.computeScrollOffset())
		{
			float x = mScroll.getCurrX();
			float y = mScroll.getCurrY();

			mTouchx = x;
			mTouchy = y;
		}
	}
	
	public static final String TAG = "EpubEbookRender";

	/**
	 * Message ids below 0x100 go to mhandler; those from 0x101 up go to innerHandler, and
	 * resetMessage clears both sets.
	 */
	private static final int MSG_ID_CHECK_DOCUMENT_HAS_IMAGE = 0x101;
	public static final int MSG_ID_COUNT_NEXT_CHAPTER = 0x201;
	public static final int MSG_ID_COUNT_ALL_PAGES_DONE = 0x202;
	public static final int HANDLER_LOAD_CONTENT_WIDTH_CALLBACK = 0x01;
	public static final int HANDLER_LOAD_PREVIOUSPAGEFINISH = 0x02;
	public static final int HANDLER_LOAD_NEXTPAGEFINISH = 0x03;
	/**
	 * These colour strings are written into the theme classes built by prepareFitStyle.
	 */
	public static final String DEFAULT_TEXT_COLOR_DAY = "#181619";
	public static final String DEFAULT_BG_COLOR_DAY = "#ECD7B8";
	public static final String DEFAULT_TEXT_COLOR_NIGHT = "#DDDDDD";
	public static final String DEFAULT_BG_COLOR_NIGHT = "#4B4A48";
	
	/** A book's own script elements; they are taken out of a chapter before it is shown, so only the reader's script runs. */
	private static final String BOOK_SCRIPT = "(?is)<script\\b[^>]*/>|<script\\b.*?</script\\s*>";
	public static final String DEFAULT_TEXT_TIP_COLOR = "#975322";
	public static final String DEFAULT_TEXT_NIGHT_TIP_COLOR = "#c6a755";

	/**
	 * Keyed by lower-cased chapter path, so every lookup lower-cases the path first.
	 */
	private HashMap<String, Resource> resources;

	/**
	 * Spine order; a chapter's index in this list decides its previous/next neighbours and its
	 * running page offset.
	 */
	private ArrayList<ChapterSpine> chapters;
	private ChapterSpine currentChapter;

	/**
	 * Set by display(); null at the first chapter, which makes loadPreviousPage report that there
	 * is no earlier page.
	 */
	private String previousChapterDir;
	private String currentChapterDir;

	private ImageResourceLoader imageLoader;

	public int mPaddingLR = (int) (30 * DRUiUtility.getDensity());
	public int mPaddingTB = (int) (44 * DRUiUtility.getDensity());
	private BookInfo mBookInfo;

	/**
	 * -1 means no size chosen yet; getContentFontSize then falls back to DEFAULT_FONT_SIZE.
	 * loadPage compares this value between the two renders to decide whether the background can be
	 * reused.
	 */
	private int contentFontSize = -1;
	/**
	 * Document scroll width from the last "countdone" report; display() resets it to 0, and
	 * getCurrentProgress returns -1 until a new report arrives.
	 */
	private int MaxScrollX = 0;
	
	private int totalPagesInChapter = 1;	
	
	private float currentProgress = 0;
	private float currentProgressInBook = 0;
	private float currentProgressInBar = 0;
	/**
	 * Index into chapters of the chapter being counted in the whole-book pass; innerHandler
	 * advances it.
	 */
	private int pageCountIndex;
	// 记录当前字体类型
	private String mFontType ="";

	private EpubPageCountRender pageCounter;
	/**
	 * Set by display(); null at the last chapter, which makes loadNextPage return false.
	 */
	public String nextChapterDir = null;
	private ConfigManager mConfigManager = new ConfigManager(getContext());
	/**
	 * Read once at construction; display() uses it to rewrite phone-storage paths to the sdcard
	 * root.
	 */
	private boolean isUsingSdcard = mConfigManager.isCurrentDataInSdcard();
	private String phoneRootPath = DangdangFileManager
			.getRootPathOnPhone(getContext());
	private String sdcardRootPath = DangdangFileManager
			.getRootPathOnSdcard(getContext());

	// 当前页面加载完成
	boolean mLoadFinish = false;
	/**
	 * Tells a background render which end of its chapter to show once loaded: true means the first
	 * page, false means the last.
	 */
	boolean mIsNextChapter = false;
	public ResourceLoader mResourceLoader = new ResourceLoader();

	protected EpubReaderActivity mEpubReaderActivity;

	protected AnimationRender mCurrentAnimationRender;

	/**
	 * A background render ignores touches, does not take an animation render, and draws itself
	 * into mDrawBgBookMap instead of onto the screen.
	 */
	public boolean mIsBackgroundRender = false;
	public int mWebviewContentWidth = 0;

	/**
	 * Static, so both renders draw into the same pair of bitmaps; the background render fills
	 * mDrawBgBookMap while the foreground fills mDrawFgBookMap.
	 */
	public static Bitmap mDrawFgBookMap;// 前景图，当前page页
	public static Bitmap mDrawBgBookMap;// 背景图，要过渡到的page页
	protected int mBGColor = 0xffecd7b8;
	protected float mTouchx;
	protected float mTouchy;
	protected int mBackMagin = 0;
	/**
	 * While true, draw() also paints this view shifted by one width into mDrawBgBookMap; it is
	 * cleared right after that draw.
	 */
	protected boolean mDrawFirst = true;
	/**
	 * Cleared by changeScreenDirect; while false, loadPage always reloads the background instead
	 * of reusing it.
	 */
	protected boolean mScreenDirect = true;
	protected Boolean mCloseChangeBg = false;
	/**
	 * The constructor replaces this with the application's value or, failing that, the stored
	 * preference; the injected script points the page's first text/css link at it.
	 */
	protected String mCssPath = "/mnt/sdcard/epubCss.css";

	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		// Runs in order: ask the page for its scroll width (answered via alert), apply the theme
		// class, and ask WebView whether the document has images (answered on innerHandler). It
		// then closes the activity's opening dialog and resets the image loader; clearing history
		// keeps successive loadDataWithBaseURL calls out of the back stack.
		@Override
		public void onPageFinished(WebView view, String url) {
			// 统计当前章节宽度，结果经 onConsoleMessage 回传
			loadUrl("javascript:countPage();");

			switchReadMode();

			documentHasImages(innerHandler
					.obtainMessage(MSG_ID_CHECK_DOCUMENT_HAS_IMAGE));
			EpubReaderActivity con=(EpubReaderActivity)getContext();
			con.dismissOpeningDialog();
			reset();
			view.clearHistory();
			view.invalidate();
			view.requestLayout();
		}

		// Returning true swallows every link navigation, so taps on links never leave the rendered
		// chapter.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return true;
		}
	};

	private WebChromeClient mWebChromeClient = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			super.onProgressChanged(view, newProgress);
		}

		// The injected scripts report results with alert(); this wraps the text as a
		// ConsoleMessage so one parser handles it, and confirm() lets the script continue without
		// a dialog being shown.
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			ConsoleMessage paramConsoleMessage = new ConsoleMessage(message, message,
					0, ConsoleMessage.MessageLevel.DEBUG);

			onConsoleMessage(paramConsoleMessage);
			result.confirm();
			return true;
		};

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// 增加console日志捕捉得到总页数 回传给activity
			String msg=consoleMessage.message();
			// A "countdone~<chapter path>~<scrollWidth>" message splits on "~" so index 2 holds
			// the width; a missing or non-numeric width leaves MaxScrollX at 0 and the chapter at
			// one page.
			if (msg.contains("countdone")) {// consoleMessage.message() "countdone~
											// + mPathResId +"~"+scrollwidth
				
				String[] countParams = msg.split("~");

				try {
					MaxScrollX = Integer.valueOf(countParams[2]);
				} catch (Exception e) {
					MaxScrollX = 0;
				}

				// With deviceWidth 800 and mPaddingLR 60, a width of 2340 gives (2340+60)/800 = 3
				// pages, while any width up to 800 counts as a single page.
				if(MaxScrollX<=deviceWidth){
					totalPagesInChapter = 1;					
				}else{
					totalPagesInChapter = (MaxScrollX+mPaddingLR)/deviceWidth;									
				}
				
				// The width goes to mhandler in arg1, where it becomes mWebviewContentWidth and,
				// for a background render, triggers positioning at the first or last page.
				Message msg1 = mhandler.obtainMessage(HANDLER_LOAD_CONTENT_WIDTH_CALLBACK);
				msg1.arg1 = MaxScrollX;
				mhandler.sendMessage(msg1);
				
				// The static flag lets only the first foreground render to finish loading start
				// the whole-book count; later loads just refresh their own chapter through
				// handlePageCountLog.
				if (!EpubReaderActivity.hasPageCountingStarted && !mIsBackgroundRender) {
					EpubReaderActivity.hasPageCountingStarted = true;
					
					countAllPages();
				}
				
				// Updates this chapter's count in the spine and re-totals the book if the count
				// changed.
				handlePageCountLog(msg);

			} else if (msg.contains("showimage")) {// consoleMessage.message()
													// "showimage_" + srcStr
				String[] imageParams = msg.split("_", 2);
				EpubReaderActivity eprActivity = (EpubReaderActivity) getContext();
				eprActivity.showBigImage(imageLoader
						.loadImageResource(imageParams[1]));
			}
			else if (msg.contains("recount") && !mIsBackgroundRender) {
				EpubReaderActivity.hasPageCountingStarted = false;
				Context mContext = getContext();
				mContext.sendBroadcast(new Intent("com.dd.ReaderHD.count_restart"));
				mBookInfo.setCachedPageCount(false);
				
				countAllPages();
			}
			else if(msg.contains("refresh_page_number")){
			      Context con=getContext();
			      con.sendBroadcast(new Intent("com.dd.ReaderHD.show_page_num"));
			}

			return true;
		}
	};

	protected int deviceWidth;
	protected int deviceHeight;

	protected Scroller mScroll;

	/**
	 * Width comes from display metrics, while height is the bottom of the visible window frame.
	 * Both feed the CSS page box, image scaling and all page arithmetic. The "image_loader"
	 * JavaScript interface is the object the injected scripts call for image sizes, image data and
	 * the current page index.
	 */
	public EpubEbookRender(EpubReaderActivity context, BookInfo bookinfo) {
		super(context);
		initValue();
		deviceWidth = context.getResources().getDisplayMetrics().widthPixels;
		Rect rect = new Rect();
		context.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		deviceHeight = rect.bottom;

		mBookInfo = bookinfo;

		resources = bookinfo.getResources();
		chapters = bookinfo.getChapters();

		// 添加缩放功能
		setInitialScale(100);
		WebSettings sets = getSettings();
		sets.setJavaScriptEnabled(true);
		sets.setLoadWithOverviewMode(false);
		setHorizontalScrollBarEnabled(false);
		// 设置高渲染优先级
		sets.setRenderPriority(WebSettings.RenderPriority.HIGH);
		sets.setSupportZoom(true);

		setWebViewClient(mWebViewClient);
		setWebChromeClient(mWebChromeClient);

		imageLoader = new ImageResourceLoader(this);
		addJavascriptInterface(imageLoader, "image_loader");
		pageCounter = new EpubPageCountRender(getContext(), innerHandler);

		mEpubReaderActivity = context;

		mScroll = new Scroller(context);
		checkSdkVersion(imageLoader);
		
		// The application's CSS path wins; the stored preference is only a fallback and may itself
		// be null.
		mCssPath = ((DDAplication) mEpubReaderActivity.getApplication())
				.getEpubCss();
		if (mCssPath == null) {
			mCssPath = mConfigManager.getPreferences().getString(
					"reader_epub_css_version", null);
		}
	}

	public void setFontType(String typepath){
		mFontType = typepath;

	}
	
	/**
	 * deviceWidth drives the generated CSS, page counts and scrollTo alignment, so it must be set
	 * before display() builds the chapter.
	 */
	public void setBookViewWidth(int a) {
		deviceWidth = a;
	}

	public void setCloseBg(boolean a) {
		mCloseChangeBg = a;
	}


	public int getBookViewWidth() {
		return deviceWidth;
	}
	
	/**
	 * The offset is not used; the broadcast only asks the activity to redraw its page number,
	 * which it reads back from this render.
	 */
	public void updatePageIndexByScrollOffset(int scrollX)
	{
		Context con=getContext();
		con.sendBroadcast(new Intent("com.dd.ReaderHD.show_page_num"));
	}
	public int getPageSize(){
		return totalPagesInChapter;
	}
	public float getcurrentProgressInBar(){
		return currentProgressInBar;
	}
	public void setcurrentProgressInBar(float progressInBar){
		currentProgressInBar=progressInBar;
	}

	/**
	 * Build.VERSION.SDK is a string, so it is parsed before comparing; from API 14 on the image
	 * loader resets its acceleration setting.
	 */
	protected void checkSdkVersion(ImageResourceLoader imageLoader)
	{
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			imageLoader.resetAcceleration();
		}
	}

	/**
	 * Returning false for a background render leaves the touch unconsumed so it reaches the view
	 * on top.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mIsBackgroundRender) {// 背景render不响应触摸
			return false;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Touch, volume and scroll input reach the page only through the animation render; with no
	 * render set by setAnimationType these return false.
	 */
	public boolean touchEvent(MotionEvent event) {
		if (mCurrentAnimationRender != null) {
			return mCurrentAnimationRender.onTouchEvent(event, this);
		}
		return false;
	}
	public boolean volumeEvent(int event) {
		if (mCurrentAnimationRender != null) {
			return mCurrentAnimationRender.onVolumeEvent(event, this);
		}
		return false;
	}

	public boolean scrollEvent(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		if (mCurrentAnimationRender != null) {
			return mCurrentAnimationRender.onScroll(e1, e2, distanceX,
					distanceY);
		}
		return false;
	}
	/**
	 * Removes the page's lazy-image scroll listener and drops every pending callback on both
	 * handlers, so a render being reused does not act on results from its previous chapter.
	 */
	public void resetMessage(){
		loadUrl("javascript:removeEnvent();");
		mhandler.removeMessages(HANDLER_LOAD_CONTENT_WIDTH_CALLBACK);
		mhandler.removeMessages(HANDLER_LOAD_PREVIOUSPAGEFINISH);
		mhandler.removeMessages(HANDLER_LOAD_NEXTPAGEFINISH);
		innerHandler.removeMessages(MSG_ID_CHECK_DOCUMENT_HAS_IMAGE);
		innerHandler.removeMessages(MSG_ID_COUNT_ALL_PAGES_DONE);
		innerHandler.removeMessages(MSG_ID_COUNT_NEXT_CHAPTER);
	}	
	private Handler innerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_CHECK_DOCUMENT_HAS_IMAGE: {
				// WebView.documentHasImages sets arg1 to 1 when the page contains images; memory
				// is then freed before images are decoded.
				boolean hasImage = 1 == msg.arg1;
				LogM.d("has image? " + hasImage);
				if (hasImage) {
					freeMemory();
					System.gc();
				}
				// Books below EPUB 1.1 load and size all images at once; from 1.1 the injected
				// doScroll loads only images near the visible page as the user scrolls.
				if(!checkEpubVersion())
				{
					loadUrl("javascript:loadAllImages();");
				}
			}
				break;

			// msg.obj carries the counter's "countdone" text, or "" when a chapter had no data; a
			// text without three fields is ignored, so an empty chapter keeps its old count and
			// counting simply moves on.
			case MSG_ID_COUNT_NEXT_CHAPTER: {

				handlePageCountLog((String) msg.obj);
				LogM.i("PAGECOUNT", "let's count next page...");

				// The pass walks chapters strictly in order, one page load at a time, and posts
				// the done message after the last index.
				pageCountIndex++;
				if (pageCountIndex < chapters.size()) {
					countPageAtIndex(pageCountIndex);
				} else {
					sendEmptyMessage(MSG_ID_COUNT_ALL_PAGES_DONE);
				}
			}
				break;
			case MSG_ID_COUNT_ALL_PAGES_DONE: {
				LogM.v("PAGECOUNT", "MSG_ID_COUNT_ALL_PAGES_DONE");

				handleAllPagesCountDone();
			}
				break;
			}
		}
	};

	// 处理页面加载完成和翻页完成的回调
	Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case HANDLER_LOAD_CONTENT_WIDTH_CALLBACK:// 得到页面总宽度
				mLoadFinish = true;
				// If the user tapped and released while the chapter was still loading, draw()
				// marked the tap as a click; the turn animation is now restarted from the release
				// point.
				if (mCurrentAnimationRender.ismIsActionUp()
						&& mCurrentAnimationRender.getIsClick()) {
					if (mCurrentAnimationRender instanceof HorizontalAnimalRender) {

						mCurrentAnimationRender.myEndX = mCurrentAnimationRender
								.getmUpX();
						mCurrentAnimationRender.myEndY = mCurrentAnimationRender
								.getmUpY();
						mCurrentAnimationRender.startUpdatePosition();
						invalidate();

					} else if (mCurrentAnimationRender instanceof SimuAnimationRender) {
						SimuAnimationRender simuRender = (SimuAnimationRender) mCurrentAnimationRender;
						simuRender.mSimulationRender.mTouch.x = simuRender.getmUpX();
						simuRender.mSimulationRender.mTouch.y = simuRender.getmUpY();
						if (simuRender.mSimulationRender.ismClickPosition()) {
							simuRender.startScroll(simuRender.getmUpX(),
									getHeight(),
									getWidth() - simuRender.getmUpX(),
									getHeight() - simuRender.getmUpY());
						} else {
							simuRender.startScroll(simuRender.getmUpX(),
									simuRender.getmUpY(),
									simuRender.mSimulationRender
											.getScrollDistance()[0],
									simuRender.mSimulationRender
											.getScrollDistance()[1]);
						}
					}
				}

			// Stores the width used by the page-index and last-page calculations, then attaches
			// the touch listener and hands over the animation render, which a background render
			// ignores.
			mWebviewContentWidth = msg.arg1;

				setOnTouchListener(mEpubReaderActivity.mReaderTouchListener);
				startAnimationRender(mCurrentAnimationRender);

				// A background render places itself where the coming turn expects it: the first
				// page of the next chapter or the last page of the previous one.
				if (mIsBackgroundRender) {

					if (mIsNextChapter) {
						scrollToNextPage();
					} else {

						scrollToLastPage();
					}
				}

				break;
			// Only the render currently shown as foreground may complete a turn; a stale message
			// on the other instance is ignored.
			case HANDLER_LOAD_PREVIOUSPAGEFINISH:
				if (EpubEbookRender.this == mEpubReaderActivity.mEpubRender) {
					if (mCurrentAnimationRender != null) {

						mCurrentAnimationRender.clearAnimation();
					}
					loadPreviousPageFinish();
				}

				break;
			case HANDLER_LOAD_NEXTPAGEFINISH:
				if (EpubEbookRender.this == mEpubReaderActivity.mEpubRender) {
					if (mCurrentAnimationRender != null) {

						mCurrentAnimationRender.clearAnimation();
					}
					loadNextPageFinish();
				}
				break;
			}
		}

	};

	void loadPreviousPageFinish() {

		loadPageFinish(false);
		Intent intent = new Intent("com.dd.ReaderHD.show_page_num");
		getContext().sendBroadcast(intent);
	}

	/**
	 * Completes a cross-chapter turn by swapping roles with the background render, and does
	 * nothing unless that render has finished loading. The swap updates the activity's two fields
	 * and both flags, removes this view from the container (loadPage adds it back underneath
	 * later), and moves the touch listener and animation render across. The new foreground then
	 * shows its first or last page.
	 */
	void loadPageFinish(boolean isNextPage) {
		reset();
		EpubEbookRender mEpubBackgroundRender = mEpubReaderActivity.mBackgroudEpubRender;
		if (mEpubBackgroundRender.mLoadFinish) {

			mEpubReaderActivity.mEpubRender = mEpubBackgroundRender;
			mEpubReaderActivity.mBackgroudEpubRender = this;

			mIsBackgroundRender = true;
			mEpubBackgroundRender.mIsBackgroundRender = false;
			
			FrameLayout container = mEpubReaderActivity.container;
			try {
				container.removeView(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mEpubBackgroundRender
					.setOnTouchListener(mEpubReaderActivity.mReaderTouchListener);
			mEpubBackgroundRender.startAnimationRender(mCurrentAnimationRender);

			if (!isNextPage) {
				mEpubBackgroundRender.scrollToLastPage();
			} else {
				mEpubBackgroundRender.scrollToNextPage();
			}

		}
	}

	void loadNextPageFinish() {
		loadPageFinish(true);
	}

	/**
	 * Returns false, and shows a tip, when the current chapter is the last one.
	 */
	boolean loadNextPage() {
		boolean bo = loadPage(nextChapterDir, true);
		if (!bo) {
			toastMsg("当前已是最后一页");
		}
		return bo;
	}

	boolean loadPreviousPage() {
		boolean bo = loadPage(previousChapterDir, false);
		if (!bo) {
			toastMsg("当前已是第一页");
		}
		return bo;
	}

	private void toastMsg(String msg) {
		SystemLib.showTip(getContext(), msg);
	}
	
	/**
	 * Prepares the background render with chapter dir and returns false only when dir is null. The
	 * background is re-added at index 0 so it sits under the foreground. If orientation, chapter,
	 * font size, font type and background setting all match, the loaded page is reused and only
	 * marked finished. Otherwise the font size is copied first, because prepareFitStyle reads
	 * contentFontSize, and the chapter is loaded at progress 0; the width callback later scrolls
	 * it to the right end.
	 */
	boolean loadPage(String dir, boolean isNextCp) {
		boolean hasNextPage = true;
		if (dir != null) {

			EpubEbookRender bgbookRender = mEpubReaderActivity.mBackgroudEpubRender;
			FrameLayout container = mEpubReaderActivity.container;
			try {
				container.removeView(bgbookRender);
			} catch (Exception e) {
				e.printStackTrace();
			}
			container.addView(bgbookRender, 0);

			bgbookRender.mIsBackgroundRender = true;
			bgbookRender.mIsNextChapter = isNextCp;
			bgbookRender.mLoadFinish = false;
			// 竖屏 且 与当前显示界面章节相同 且 字号相同 则不用重新load 只需要scroll到指定页就可以
			if (mScreenDirect
					&& dir.equals(bgbookRender.currentChapterDir)&&contentFontSize == bgbookRender.contentFontSize&&mFontType.equals(bgbookRender.mFontType)&&mCloseChangeBg == bgbookRender.mCloseChangeBg) {

				if (bgbookRender.contentFontSize == contentFontSize) {// 字号也相同
					bgbookRender.mLoadFinish = true;

				} else {
					bgbookRender.changeFontSize(contentFontSize);

				}
			} else {

				bgbookRender.setCloseBg(mCloseChangeBg);
				bgbookRender.onlyChangeFontSize(contentFontSize);
				if(isNextCp){
					SystemLib.showTip(getContext(), R.string.turnpage_next_cp);
					Intent broadCast = new Intent("com.dd.ReaderHD.hide_page_num");
					getContext().sendBroadcast(broadCast);
				}else{
					SystemLib.showTip(getContext(), R.string.turnpage_previous_cp);
					Intent broadCast = new Intent("com.dd.ReaderHD.hide_page_num");
					getContext().sendBroadcast(broadCast);
				}
				bgbookRender.mFontType = this.mFontType;
				bgbookRender.display(dir, 0.0f);

			}

		} else {
			hasNextPage = false;
		}

		return hasNextPage;
	}

	// 此方法为上一翻页动画使用
	void scrollToLastPage() {
		LogM.d(TAG, "scrollToLastPage--:" + mIsNextChapter + ","
				+ getScrollX() + ", " + getWidth());

		int width = getWidth();
		if (width == 0 || getVisibility() != View.VISIBLE) {
			return;
		}
		int destOffset = mWebviewContentWidth % width;
		if (mWebviewContentWidth <= width) {
			int x = 0;
			scrollTo(x, 0);
		} else {
			int x = mWebviewContentWidth - destOffset;
			scrollTo(x, 0);
		}
		invalidate();
	}

	/**
	 * Before layout the width is 0 and there is nothing to scroll yet.
	 */
	void scrollToNextPage() {
		LogM.d(TAG, "scrollToNextPage--:" + mIsNextChapter + ","
				+ getScrollX());
		int width = getWidth();
		if (width == 0) {// 尚未布局时不需要滚动
			return;
		}
		scrollTo(0, 0);// 直接回到第一页
		invalidate();
	}

	/**
	 * Computes running page offsets in spine order: counts 3, 5, 2 give offsets 0, 3, 8 and a book
	 * total of 10, which is stored on every chapter and in the activity's static total. The result
	 * is broadcast and serialized, so later opens can use the cached counts.
	 */
	protected void handleAllPagesCountDone() {
		// 保存所以章节的页码统计
		int totalPages = 0;
		int len = chapters.size();
		for (int i = 0; i < len; i++) {
			ChapterSpine sp = chapters.get(i);
			sp.mPageNumberBeforeThisChapter = totalPages;
			totalPages += sp.mPageNumberCurrentChapter;
			LogM.d(TAG, "handleAllPagesCountDone-1-[" + i + "]="
					+ sp.mPageNumberCurrentChapter);
		}

		for (int i = 0; i < len; i++) {
			ChapterSpine sp = chapters.get(i);
			sp.mPageNumberTotalBook = totalPages;
			LogM.d(TAG, "handleAllPagesCountDone-2-[" + i + "]="
					+ sp.mPageNumberTotalBook);
		}

		EpubReaderActivity.totalPagesInBook = totalPages;

		Context mContext = getContext();
		mContext.sendBroadcast(new Intent("com.dd.ReaderHD.countdone_all"));

		BookInfoHandler.serializeChaptersPageCount(mBookInfo);
	}

	/**
	 * Parses "countdone~<path>~<width>" and updates the matching chapter. Pages round to the
	 * nearest whole screen: with width 800, 2000 gives 2 pages (remainder 400 is not more than
	 * half), while 2100 gives 3. This differs from the (width+padding)/deviceWidth rule used for
	 * totalPagesInChapter.
	 */
	protected void handlePageCountLog(String pageCountLog) {

		LogM.d(TAG, "handlePageCountLog:" + pageCountLog);

		String[] countParams = pageCountLog.split("~");
		if (countParams.length == 3) {
			String chapterDir = countParams[1];
			int scrollWidth = Integer.valueOf(countParams[2]);

			for (ChapterSpine chapterSpine : chapters) {
				if (chapterDir.equals(chapterSpine.mPath)) {
					int numOfPages = scrollWidth / deviceWidth;
					if (scrollWidth % deviceWidth > deviceWidth / 2) {
						numOfPages += 1;
					}
					int oldNumOfPages = chapterSpine.mPageNumberCurrentChapter;

					chapterSpine.mPageNumberCurrentChapter = numOfPages;
						// Re-totals the whole book only when this chapter's count actually
						// changed.
						if (chapterSpine.mPageNumberCurrentChapter != oldNumOfPages) {
							handleAllPagesCountDone();
						}
					LogM.d(TAG, "chapter:" + chapterSpine + ",:" + numOfPages);
					break;
				}
			}
		}
		
	}
	
	public void displayLastReadContent() {
		display(mBookInfo.lastReadChapter,mBookInfo.lastReadProgress);
	}
	
	public void refreshDisplay(){
		display(currentChapterDir);
	}
	
	public void refreshDisplay(float progress){
		display(currentChapterDir,progress);
	}

	public void display(String chapterDir) {
		display(chapterDir, 0.0f);
	}

	public void display(String chapterDir,String hash) {
	 display(chapterDir,hash, 0.0f);
	}
	/**
	 * Loads a chapter and positions it at progress, a 0..1 fraction of the chapter; hash, when
	 * non-empty, is applied to location.hash after positioning. A null path or out-of-range
	 * progress falls back to the first chapter at its start.
	 */
	public void display(String chapterDir,String hash, float progress) {

		LogM.e("wyz display() chapterDir="+chapterDir+"\nprogress="+progress+"\t"+isUsingSdcard);
		
		if (chapterDir == null || progress < 0 || progress > 1) {
			chapterDir = chapters.get(0).mPath;
			progress = 0;
		}

		// Books copied to the sdcard may still carry phone-storage paths, so the root is rewritten
		// while the sdcard is mounted and selected.
		if (DangdangFileManager.checkMounted() && isUsingSdcard
				&& chapterDir.contains(phoneRootPath)) {
			chapterDir = chapterDir.replace(phoneRootPath, sdcardRootPath);
		}

		if (chapterDir == null) {
			return;
		}
		MaxScrollX = 0;
		currentChapterDir = chapterDir;

		// A path missing from the spine resolves to index 0, so the neighbours are then chapters
		// 0's neighbours.
		int cp = searchChapterInChapter(currentChapterDir);
		currentChapter = chapters.get(cp);

		previousChapterDir = (cp > 0) ? chapters.get(cp - 1).mPath : null;

		nextChapterDir = (cp < chapters.size() - 1) ? chapters.get(cp + 1).mPath
				: null;

		// On a missing resource or failed load nothing is shown and the previous page stays.
		Resource res = resources.get(chapterDir.toLowerCase());
		if (res == null) {
			LogM.e(TAG, "res == null");
		} else {

			byte[] data = mResourceLoader.load(res, decryptKeyBytes);
			if (data == null) {
				LogM.e(TAG, "data == null");
			} else {

				// The chapter's folder is the base for relative links, such as images resolved by
				// the image loader.
				setBaseDir( new File(chapterDir).getParent() + File.separator);
				StringBuilder dataBuilder = new StringBuilder();
				try {
					// Book scripts are removed before the reader's CSS and script are appended
					// after the chapter markup; on a decoding failure only the CSS and script are
					// loaded.
					dataBuilder.append(new String(data, "UTF-8").replaceAll(BOOK_SCRIPT, ""));

				} catch (UnsupportedEncodingException e) {
					LogM.e("ERROR", this.getClass().getSimpleName()
							+ "	" + " display()\n" + e.toString());
				}
				dataBuilder.append(prepareFitStyle());
				dataBuilder
						.append(prepareInjectedJavascript(chapterDir, progress,mBookInfo.getEpubVersion(),hash));
				String baseurl = "file://" + chapterDir;
				String d = dataBuilder.toString();
				// From EPUB 1.1, image size attributes are rewritten in the HTML before loading,
				// since those books load their images lazily instead of through loadAllImages.
				if(!checkEpubVersion())
		        {
					loadDataWithBaseURL(baseurl, d, "text/html", "UTF-8",
							null);
		        }else
		        {
		        	LogM.d("wyz check==start");
		        	checkImg(dataBuilder.toString(),baseurl);
		        }
				
			}

		}

	}

	/**
	 * Finds img tags that carry a width or height attribute and lets checkImgSize replace
	 * oversized ones through appendReplacement. If no tag was replaced the buffer is empty and the
	 * original text is loaded unchanged; appendTail runs only after at least one replacement.
	 */
	public void checkImg(String data,String baseurl)
		{
		String d = data;
		String baseURL = baseurl;
		Pattern p = Pattern.compile("<img[^>]+(width|height)\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
		Matcher m = p.matcher(d);
		StringBuffer sf = new StringBuffer();
		while(m.find()){
			LogM.d("wyz img:"+m.group(0));
			checkImgSize(m.group(0),m,sf);
		}
		if(sf.length() > 0)
		{
			m.appendTail(sf);
			LogM.d("wyz check==end");
			loadDataWithBaseURL(baseURL, sf.toString(), "text/html", "UTF-8",null);
		}else
		{
			LogM.d("wyz check==end");
			loadDataWithBaseURL(baseURL, d, "text/html", "UTF-8",null);
		}
	}
	public void display(String chapterDir, float progress){
		display(chapterDir,"",progress);
	}
	/**
	 * Strips all whitespace from the tag, then takes the values after width=" and height=", each
	 * ending at the next double quote or, failing that, measured from the closing />. Only
	 * double-quoted values are found, and both must be present and non-percentage for the tag to
	 * be resized.
	 */
	protected void  checkImgSize(String pMatch,Matcher matcher,StringBuffer buffer){
		if(pMatch != null && pMatch.length() > 0)
		{
			String match = pMatch.replaceAll("\\s", "");
			// 获得图片高度
			String height = null;
			int end = match.indexOf(mImgEnd);
			int heightstart = match.indexOf(mImgHeight);
			if (heightstart > 0) {
				int heightend = match.substring(mImgHeight.length() + heightstart).indexOf("\"");
				if (heightend == -1) {
					heightend = end - mImgEnd.length() - heightstart;
				}
				height = match.substring(mImgHeight.length() + heightstart, mImgHeight.length() + heightstart + heightend);
			}
			// 获得图片宽度
			String width = null;
			int widthstart = match.indexOf(mImgWidth);
			if (widthstart > 0) {
				int widthtend = match.substring(mImgWidth.length() + widthstart).indexOf("\"");
				if (widthtend == -1) {
					widthtend = end - mImgEnd.length() - widthstart;
				}
				width = match.substring(mImgWidth.length() + widthstart, mImgWidth.length() + widthstart + widthtend);
			}
			
			if(height != null && !height.contains("%") && width != null && !width.contains("%"))
			{
				motifyImgsize(pMatch,width,height,matcher,buffer);
			}
		}
	}
	/**
	 * Scales fixed pixel sizes to fit the page content box while keeping the aspect ratio. With an
	 * 800×1176 screen and paddings 60/88 the box is 680×1000: 1360×500 becomes 680×250, and
	 * 1360×2400 (both too big) first tries 680 wide, which needs 1200 high, then 566×1000.
	 * Non-numeric values, or images that already fit, leave the tag untouched.
	 */
	protected void motifyImgsize(String source,String sourceWidthStr,String sourceHeightStr,Matcher matcher,StringBuffer buffer){
		if(sourceWidthStr != null && sourceHeightStr != null)
		{
			int sourceWidth;
			int sourceHeight;
			try {
				sourceWidth = Integer.parseInt(sourceWidthStr);
				sourceHeight = Integer.parseInt(sourceHeightStr);
			} catch (NumberFormatException e) {
				return;
			}
			int orderWidth = deviceWidth - mPaddingLR*2;
			int orderHeight = deviceHeight - mPaddingTB*2;
			if(sourceWidth > orderWidth || sourceHeight > orderHeight)
			{
				int width = sourceWidth;
				int height = sourceHeight;
				if(sourceWidth > orderWidth && sourceHeight <= orderHeight)
				{
					width = orderWidth;
					height = (orderWidth * sourceHeight)/sourceWidth;
				}else if (sourceWidth <= orderWidth && sourceHeight > orderHeight)
				{
					width = (orderHeight * sourceWidth) / sourceHeight;
					height = orderHeight;
				}else
				{
					int tempwidth = (orderWidth * sourceHeight)/sourceWidth;
					int tempheigt = (orderHeight * sourceWidth) / sourceHeight;
					if(tempwidth <= orderHeight)
					{
						width = orderWidth;
						height = tempwidth;
					}else if(tempheigt <= orderWidth)
					{
						width = tempheigt;
						height = orderHeight;
					}
				}
				String des = source.replace(mImgWidth+sourceWidthStr+"\"", mImgWidth+width+"\"");
				String dest = des.replace(mImgHeight+sourceHeightStr+"\"", mImgHeight+height+"\"");
				matcher.appendReplacement(buffer, dest);
			}
		}
	}
	// 根据percent定位到指定章节并显示
	public void displayChapterAtProgressInBook(float progress) {

		int needPages = (int) (EpubReaderActivity.totalPagesInBook * progress);
		String targetChapterDir = null;
		float targetProgressInChapter = 0;
		int tmpTotalPages = EpubReaderActivity.totalPagesInBook;

		int len = chapters.size();
		if (needPages == 0) {
			ChapterSpine cp = chapters.get(0);// index=0
			targetChapterDir = cp.mPath;
			targetProgressInChapter = 0;
		} else if (needPages == tmpTotalPages) {
			ChapterSpine cp = chapters.get(len - 1);// last one
			targetChapterDir = cp.mPath;
			targetProgressInChapter = 1;
		} else {
			for (int i = 0; i < len; i++) {
				ChapterSpine cp = chapters.get(i);
				if (cp.mPageNumberBeforeThisChapter <= needPages
						&& cp.mPageNumberCurrentChapter
								+ cp.mPageNumberBeforeThisChapter >= needPages) {
					targetChapterDir = cp.mPath;
					targetProgressInChapter = (1f * (needPages - cp.mPageNumberBeforeThisChapter))
							/ cp.mPageNumberCurrentChapter;
					break;
				}
			}
		}
		if (targetChapterDir != null) {
			LogM.d("displayChapterAtProgress() +\ntargetChapterDir="
					+ targetChapterDir + " \ntargetProgressInChapter="
					+ targetProgressInChapter);
			display(targetChapterDir, targetProgressInChapter);
		}
	}	


	/**
	 * Java version of the page's translet(), using MaxScrollX instead of the live scroll width;
	 * here pages is integer-divided. With MaxScrollX 2340 and width 800, pages is 3, so progress
	 * 0.9 gives 2.7, rounds to page 3 and scrolls to 1600; progress 0.5 ties and rounds down to
	 * page 1, offset 0.
	 */
	public void translet(float progress){
		int totalWidth = MaxScrollX;
		int pages = 1;
		if (totalWidth>deviceWidth){ 
			pages = (totalWidth+mPaddingLR)/deviceWidth;
		}
		double toPageFloor = Math.floor(pages*progress);
		double toPageCeil = Math.ceil(pages*progress);
		double toPageFloat = pages*progress;
		double toPage = 0; 
		if ((toPageFloat-toPageFloor) > (toPageCeil-toPageFloat)){
			toPage = toPageCeil;
		}else{
			toPage = toPageFloor;
		}
		int leftPoint = (int) ((toPage-1)*deviceWidth); 
		scrollTo(leftPoint,0);
		updatePageIndexByScrollOffset(MaxScrollX);
	}
	
	/**
	 * Runs translet() inside the loaded page, which uses the document's current scroll width.
	 */
	public void displayCurrentChapterAtProgressInBook(float progress) {
		loadUrl("javascript:translet("+progress+")");
	}
	
	public void changeFontType(float progress,String font_path){
		mFontType = font_path;
		display(currentChapterDir, progress);
	}
	

	/**
	 * Exchanges side and top/bottom padding for the other orientation and reloads the chapter so
	 * the CSS is rebuilt; calling it again swaps them back, but mScreenDirect stays false.
	 */
	public void changeScreenDirect(float progress) {
		int rawMPaddingLR = mPaddingLR;
		mPaddingLR = mPaddingTB;
		mPaddingTB = rawMPaddingLR;
		mScreenDirect = false;
		display(currentChapterDir, progress);
	}

	/**
	 * Exact string match against spine paths; returns 0 when nothing matches.
	 */
	private int searchChapterInChapter(String chapterDir) {
		int index = 0;
		int len = chapters.size();
		LogM.d(TAG, "chapterDir=" + chapterDir);
		for (int i = 0; i < len; i++) {
			ChapterSpine cp = chapters.get(i);
			if (chapterDir.equals(cp.mPath)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * With cached counts the total comes from the current chapter's stored book total, so
	 * display() must already have set currentChapter. Otherwise counting starts at chapter 0 and
	 * continues through innerHandler.
	 */
	private void countAllPages()
	{
		if(mBookInfo.isCachedPageCount())
		{
			EpubReaderActivity.totalPagesInBook = currentChapter.mPageNumberTotalBook;// 内存中已经有被缓存的值
			Context mContext = getContext();
			mContext.sendBroadcast(new Intent("com.dd.ReaderHD.countdone_all"));
		}
		else if (!chapters.isEmpty()) {
			pageCountIndex = 0;
			countPageAtIndex(pageCountIndex);
		}
	}
	
	/**
	 * Also sets baseDir from the chapter's folder as a side effect; countPageAtIndex reads it
	 * right after.
	 */
	public byte[] getData(String chapterDir) {
		byte[] data = null;
		Resource res = resources.get(chapterDir.toLowerCase());
		data = mResourceLoader.load(res, decryptKeyBytes);
		setBaseDir( new File(chapterDir).getParent() + File.separator);
		return data;
	}
	
	/**
	 * Loads one chapter into the hidden counting view with the same CSS as display(), so its
	 * scroll width matches what the reader shows. A chapter with no data posts an empty result so
	 * the chain still moves to the next index.
	 */
	private void countPageAtIndex(int index) {
		ChapterSpine cpSpine = chapters.get(index);
		String chapterDir = cpSpine.mPath;

		byte[] data = getData(chapterDir);
		if (data != null) {
			StringBuilder dataBuilder = new StringBuilder();
			dataBuilder.append(prepareFitStyle());
			dataBuilder.append(preparePageCountJavascript(chapterDir));
			try {
				dataBuilder.append(new String(data, "UTF-8").replaceAll(BOOK_SCRIPT, ""));
			} catch (UnsupportedEncodingException e) {
				LogM.e("ERROR", this.getClass().getSimpleName()
						+ "	" + " countAllPages()\n" + e.toString());
			}

			String baseURL = getBaseDir();
			if (baseURL != null) {
				pageCounter.loadDataWithBaseURL(baseURL, dataBuilder.toString(),
						"text/html", "utf-8", null);
			}
		} else {
			innerHandler.obtainMessage(MSG_ID_COUNT_NEXT_CHAPTER, "").sendToTarget();
		}
	}
	
	// 2.重写css
	private String prepareFitStyle() {
		StringBuilder styleBuilder = new StringBuilder();
		styleBuilder.append("<style type='text/css'>");
		styleBuilder.append("*{padding:0px;");
		styleBuilder.append("" + "\n" + " margin:0px;");
		styleBuilder.append("" + "\n" + "}");

		styleBuilder.append(".day{");
		styleBuilder.append("color:" + DEFAULT_TEXT_COLOR_DAY + ";" + "\n");
		styleBuilder.append("}");

		styleBuilder.append(".day1{");
		styleBuilder.append("color:" + DEFAULT_TEXT_COLOR_NIGHT + ";" + "\n");
		if (mCloseChangeBg) {
			styleBuilder.append("background-color:#000000;" + "\n");
		}
		styleBuilder.append("}");

		styleBuilder.append(".day2{");
		styleBuilder.append("color:" + DEFAULT_TEXT_COLOR_DAY + ";" + "\n");
		if (mCloseChangeBg) {
		styleBuilder.append("background-color:#ffffff;" + "\n");
		}
		styleBuilder.append("}");
		
		styleBuilder.append(".day3{");
		styleBuilder.append("color:" + DEFAULT_TEXT_COLOR_DAY + ";" + "\n");
		if (mCloseChangeBg) {
		styleBuilder.append("background-color:#dac7af;" + "\n");
		}
		styleBuilder.append("}");
		
		styleBuilder.append(".day4{");
		styleBuilder.append("color:" + DEFAULT_TEXT_COLOR_DAY + ";" + "\n");
		if (mCloseChangeBg) {
		styleBuilder.append("background-color:#fce1e7;" + "\n");
		}
		styleBuilder.append("}");
		
		styleBuilder.append(".day5{");
		styleBuilder.append("color:" + DEFAULT_TEXT_COLOR_DAY + ";" + "\n");
		if (mCloseChangeBg) {
		styleBuilder.append("background-color:#c8edcc;" + "\n");
		}
		styleBuilder.append("}");
		
		styleBuilder.append(".night{");
		styleBuilder.append("color:" + DEFAULT_TEXT_COLOR_NIGHT + ";" + "\n");
		styleBuilder.append("background-color:#4B4A48;" + "\n");
		styleBuilder.append("}");

		styleBuilder.append("body");
		styleBuilder.append("{");
		
		styleBuilder.append("-o-background-size:" + deviceWidth + "px " + deviceHeight + "px;");
		styleBuilder.append("-webkit-background-size:" + deviceWidth + "px " + deviceHeight + "px;");
		styleBuilder.append("width:").append(deviceWidth - mPaddingLR * 2).append("px;");
		styleBuilder.append("height:").append(deviceHeight - mPaddingTB * 2).append("px;");
		styleBuilder.append("-webkit-column-width:").append(
				deviceWidth - mPaddingLR * 2).append("px;");
		styleBuilder.append("-webkit-column-height:").append(
				deviceHeight - mPaddingTB * 2).append("px;");
		styleBuilder.append("-webkit-column-gap:").append(mPaddingLR * 2)
				.append("px;");
		styleBuilder.append("font-size:").append(getContentFontSize())
				.append("px;");
		styleBuilder.append("padding-left:").append(mPaddingLR).append("px;");
		styleBuilder.append("padding-right:").append(mPaddingLR).append("px;");
		styleBuilder.append("padding-top:").append(mPaddingTB).append("px;");
		styleBuilder.append("padding-bottom:").append(mPaddingTB).append("px;");
		styleBuilder.append("}");
		// A chosen font file is declared as 'changefont' and applied to the body, overriding the
		// book's own font.
		if (!mFontType.equals("")) {
			styleBuilder.append("@font-face {" + "font-family: 'changefont';"+ "src: url('file://"
					+ mFontType + "');" + "}"
					+ "body {font-family: 'changefont';}");
		}

		styleBuilder.append("</style>");
		String result = styleBuilder.toString();

		return result;
	}

	/**
	 * Builds the script that drives the loaded chapter. It points the first text/css link at
	 * mCssPath and defines the font-size, theme, count, image-loading and positioning functions.
	 * On load, doLocate scrolls to progress with the same rounding as translet; for EPUB 1.1+
	 * books it also loads nearby images via doScroll and keeps a scroll listener for that. It then
	 * applies hash and alerts refresh_page_number. Screen sizes and paddings are baked in as
	 * numbers when the script is built.
	 */
	private String prepareInjectedJavascript(String chapterDir,
			float progress,float vesion,String hash) {
		/**
		 * var doc = document.documentElement; var chapterDir =
		 * 'file:///android_asset/ca/ch01.html'; var progress = 1.0;
		 */

		String js = "<script type='text/javascript'>"
				+ "	var doc = document.documentElement;"
				+ "	var chapterDir = '" + escapeJsString(chapterDir) + "'; var progress = "
				+ progress + "; var pageIndex = 1;  var epubverion = "+vesion+"; var hash ='"+hash+"';"+
				
				 "var nodeList = doc.getElementsByTagName('link');" 
				 + "for (var i=0;i<nodeList.length;i++){" 
				 + "	var node = nodeList[i];" 
				 + "	if(node.hasAttribute('type')&&(node.type =='text/css')){"
				 + "node.href = ' "+mCssPath+"'; break;"
				 + "}"
				 + "}"+ 
				 "	function changeFontSize(newSize){"
				+ "		var tmpBody = doc.getElementsByTagName('body')[0];"
				+ "		tmpBody.style.fontSize = newSize+'px';"
				+ "		countPage();" + "		alert('recount');" + "	}"
				+
				"	function onlyChangeFontSize(newSize){"
				+ "		var tmpBody = doc.getElementsByTagName('body')[0];"
				+ "		tmpBody.style.fontSize = newSize+'px';" 
				+ "	}"
				+ "	function switchReadMode(newStyleClassName){"
				+ "		var tmpBody = doc.getElementsByTagName('body')[0];"
				+ "		tmpBody.className = newStyleClassName;"
				+ "	}"
				+
				"	function countPage(){"
				+
				"		alert('countdone~'+chapterDir+'~'+doc.scrollWidth);"
				+ "	}"
				+

				"	function loadAllImages(){"
				+ "		var imgs = document.getElementsByTagName('img');"
				+ "		if(imgs){"
				+ "			for (var i = 0; i < imgs.length; i++){"
				+ "				imgs[i].alt=imgs[i].src;"
				+ "				var sizeData = window.image_loader.getImageSize(imgs[i].src);"
				+ "				var originSize = eval('('+sizeData+')');"
				+

				"				var dw = " + (deviceWidth - mPaddingLR * 2)
				+ ";"
				+ "				var dh = "
				+ (deviceHeight - mPaddingTB * 2)
				+ ";"
				+ "				var ow = originSize.width;"
				+
				"				var oh = originSize.height;"
				+ "				var w = ow;"
				+ "				var h = oh;"
				+

				"				if (ow>dw || oh>dh){"

				+ "					if (ow>dw && oh<=dh){"

				+ "						w = dw; "
				+ "						h = dw * oh / ow;"
				+ "					}else if (ow<=dw && oh>dh){"

				+ "						w = dh * ow / oh;"
				+ "						h = dh;"

				+ "					}else{"

				+ "						var _w = dw * oh / ow;"
				+ "						var _h = dh * ow / oh;"
				+ "						if (_w<=dh){"
				+ "							w = dw;"
				+ "							h = _w;"

				+ "						}else if (_h<=dw){"
				+ "							w = _h;"
				+ "							h = dh;"
				+ "						}" + "					}"
				+ "				}"
				+

				"				var parent = imgs[i].parentElement; var body;"
				+ "				if(parent && parent.nodeName == 'P'){parent.style.textIndent = 0; body = parent.parentElement;}"
				+ "				if (doc.scrollWidth <= "
				+ deviceWidth
				+
				" ){"
				+ "					if(body && body.nodeName == 'BODY'){parent.parentElement.style.removeProperty('padding');};"
				+ "				}"
				+ "				imgs[i].style.width = w +  'px';"
				+ "				imgs[i].style.height = h + 'px';"

				+ "				if (w>0 && h>0){"
				+ "					imgs[i].src = window.image_loader.loadImageResource(imgs[i].src);"
				+ "				}" + "			}"
				+ "		 countPage();" + "		}" + "	}"

				+" function translet(progress){"+
				"		var totalWidth = doc.scrollWidth;"+
				"		var pages = 1;"+
				"		if (totalWidth>"+deviceWidth+"){ "+
				"			pages = (totalWidth+"+mPaddingLR+")/"+deviceWidth+";"+"}"+
				"		var toPageFloor = Math.floor(pages*progress);"+
				"		var toPageCeil = Math.ceil(pages*progress);"+
				"		var toPageFloat = pages*progress;"+
				"		var toPage = 0; "+
				"		if ((toPageFloat-toPageFloor) > (toPageCeil-toPageFloat)){"+
				"			toPage = toPageCeil;"+
				"		}else{"+
				"			toPage = toPageFloor;"+
				"		}"+
				"		var leftPoint = (toPage-1)*"+deviceWidth+"; "+"	window.scrollTo(leftPoint,0);}"+
				
				
				" function doLocate(){"+
				"		var totalWidth = doc.scrollWidth;"+
				"		var pages = 1;"+
				"		if (totalWidth>"+deviceWidth+"){ "+
				"			pages = (totalWidth+"+mPaddingLR+")/"+deviceWidth+";"+"}"+
				"		var toPageFloor = Math.floor(pages*progress);"+
				"		var toPageCeil = Math.ceil(pages*progress);"+
				"		var toPageFloat = pages*progress;"+
				"		var toPage = 0; "+
				"		if ((toPageFloat-toPageFloor) > (toPageCeil-toPageFloat)){"+
				"			toPage = toPageCeil;"+
				"		}else{"+
				"			toPage = toPageFloor;"+
				"		}"+
				"		var leftPoint = (toPage-1)*"+deviceWidth+";"+
				"		window.scrollTo(leftPoint,0);"+
				"if(epubverion >= 1.1){doScroll(); pageIndex = toPage;}"+
				"if(hash != ''){ window.location.hash=hash; }"+		
				"		alert('refresh_page_number' + leftPoint+'=='+toPage);}"+
				
				"function getAbsPoint(e){var x = e.offsetLeft; var y = e.offsetTop; "+
				"		while(e = e.offsetParent){x += e.offsetLeft;  y += e.offsetTop;} return contain(x,y);"+
				"}function contain(x,y){  var clientheight = "+deviceHeight+";  var heightoffset = "+(deviceHeight - mPaddingTB*2)+";"+
				"	var pagesdir = window.image_loader.getPageCurIndex();"+
				"	if(pagesdir == 1 && pageIndex > 1){ pagesdir = pageIndex;}  var curoffset = pagesdir* heightoffset;"+
				"	if(curoffset >= y && curoffset - clientheight*3 <= y && x >= 0 && y >= 0){ return true;}" +
				"	} function doScroll(){"+
				"		var imgs = document.getElementsByTagName('img');"+
				"		if(imgs && imgs.length > 0){"+
				"			for (var i = 0; i < imgs.length; i++){"+
				"			if(imgs[i].src.indexOf('file:') >= 0 && imgs[i].src.indexOf('tmp') < 0 && getAbsPoint(imgs[i])){"+
				"				var parent = imgs[i].parentElement; var body;"+
				"				if(parent && parent.nodeName == 'P'){parent.style.textIndent = 0;body = parent.parentElement;}"+
				"				if(doc.scrollWidth <= "+deviceWidth+"){"+
				"					if(body && body.nodeName == 'BODY'){parent.parentElement.style.removeProperty('padding');};"+
				"				}imgs[i].src = window.image_loader.loadImageResource(imgs[i].src);}  }"+
				"}}function removeEnvent(){window.removeEventListener('scroll', doScroll ,true);}"+
				"window.addEventListener('load',doLocate,true);if(epubverion >= 1.1){window.addEventListener('scroll', doScroll ,true);}"+
				 
				"</script>";

		// loadAllImages scales each image with the same fit rules as motifyImgsize and then alerts
		// countdone again, because loaded images change the scroll width.
		return js;
	}

	/**
	 * Defines only countPage(), whose alert has the "countdone~path~width" form that
	 * handlePageCountLog parses.
	 */
	private String preparePageCountJavascript(String chapterDir) {
		String js = "<script type='text/javascript'>"
				+ "	var doc = document.documentElement;" + "	var chapterDir = '"
				+ escapeJsString(chapterDir) + "';"
				+
				"	function countPage(){"
				+
				"		alert('countdone~'+chapterDir+'~'+doc.scrollWidth);"
				+ "	}" + "</script>";

		return js;
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
	 * doubled again; a path containing it's becomes it\'s inside the single-quoted JavaScript
	 * string.
	 */
	private static String escapeJsString(String s) {
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Rounds any offset that is not on a page boundary up to the next page start: with width 800,
	 * x = 1000 becomes 1000 - 200 + 800 = 1600. Every scroll also broadcasts a page-number
	 * refresh.
	 */
	@Override
	public void scrollTo(int x, int y)
	{
		int scrollOffX=x%deviceWidth;
		if(scrollOffX!=0)
		{
			x=x-scrollOffX+deviceWidth;// 对齐到页起始点
		}
		

		super.scrollTo(x, y);
		updatePageIndexByScrollOffset(x);

	}


	/**
	 * A background render paints itself into mDrawBgBookMap instead of the screen, so its page is
	 * ready as the second image of a turn. When the foreground is animating, it paints itself into
	 * mDrawFgBookMap and lets the animation render compose both bitmaps.
	 */
	@Override
	public void draw(Canvas canvas) {
		if (mIsBackgroundRender && mDrawBgBookMap != null) {// 绘制背景页面截图
			Canvas bookfgCanvas = new Canvas(mDrawBgBookMap);
			bookfgCanvas.setMatrix(canvas.getMatrix());
			super.draw(bookfgCanvas);
		} else {
			// If the background has not finished loading, the tap is marked as a click and the
			// page is drawn normally; mhandler restarts the animation when the width callback
			// arrives.
			if (mDrawBgBookMap!=null  && mCurrentAnimationRender.getStartAnimation()) {
				if (mCurrentAnimationRender.mRenderPreviousPage) {
					Bitmap bgbitmap = mDrawBgBookMap;
					if (bgbitmap!=null&&mEpubReaderActivity.mBackgroudEpubRender.mLoadFinish) {
						Canvas fgCanvas = new Canvas(mDrawFgBookMap);
						fgCanvas.setMatrix(canvas.getMatrix());
						super.draw(fgCanvas);
					
						mCurrentAnimationRender.doDraw(canvas, mDrawFgBookMap,
							bgbitmap);// 绘制动画

					} else {
						mCurrentAnimationRender.setmIsClick(true);
						super.draw(canvas);
					}
				} else if (mCurrentAnimationRender.mRenderNextPage) {
					Bitmap bgbitmap = mDrawBgBookMap;
					if (bgbitmap!=null&&mEpubReaderActivity.mBackgroudEpubRender.mLoadFinish) {
						Canvas fgCanvas = new Canvas(mDrawFgBookMap);
						fgCanvas.setMatrix(canvas.getMatrix());
						super.draw(fgCanvas);// 必须先绘制fg
						canvas.save();
						// Canvas coordinates here include the horizontal scroll, while the
						// animation draws in view coordinates, so the canvas is shifted back by
						// getScrollX() around doDraw.
						canvas.translate(getScrollX(), 0);
						mCurrentAnimationRender.doDraw(canvas, mDrawFgBookMap,
							bgbitmap);// 绘制动画
						canvas.restore();
					} else {
						mCurrentAnimationRender.setmIsClick(true);
						super.draw(canvas);
					}
				} else {
					Canvas fgCanvas = new Canvas(mDrawFgBookMap);
					fgCanvas.setMatrix(canvas.getMatrix());
					super.draw(fgCanvas);// 必须先绘制fg
					if (mDrawFirst) {
						Canvas bgCanvas = new Canvas(mDrawBgBookMap);
						bgCanvas.setMatrix(canvas.getMatrix());
						bgCanvas.save();
						if (mCurrentAnimationRender.mIsNextPage) {
							bgCanvas.translate(-getWidth(), 0);
						} else {
							bgCanvas.translate(getWidth(), 0);
						}
						super.draw(bgCanvas);
						bgCanvas.restore();
						mDrawFirst = false;
					}
					canvas.save();
					canvas.translate(getScrollX(), 0);
					mCurrentAnimationRender.doDraw(canvas, mDrawFgBookMap,
							mDrawBgBookMap);// 绘制动画
					canvas.restore();
				}

			} else {
				mCurrentAnimationRender.setmIsClick(true);
				super.draw(canvas);
			}

		}
	}

	// 测量宽度中扣除的边距
	public void setBackMagin(int backMagin) {
		this.mBackMagin = backMagin;
	}

	public void setBackWidth(int deviceWidth) {
		this.deviceWidth = deviceWidth;
	}

	public void setBackHeight(int deviceHeight) {
		this.deviceHeight = deviceHeight;
	}
	

	/*
	 * 测量尺寸
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(measuredWidth - mBackMagin, measuredHeight);

		if (mIsBackgroundRender && mLoadFinish && !mIsNextChapter) {
			// 先布局界面，然后再滚动到指定位置，这里设置为上一页
			scrollToLastPage();// 处理上一页内容剧
		}
	}

	/**
	 * A background render keeps its own animation render reference; only the foreground takes the
	 * one passed in.
	 */
	void startAnimationRender(AnimationRender render) {
		if (!mIsBackgroundRender) {
			mCurrentAnimationRender = render;
		}
	}

	/**
	 * 仅仅改变字号
	 * 
	 * @param newFontSizeInPx
	 */
	public void onlyChangeFontSize(int newFontSizeInPx) {
		this.contentFontSize = newFontSizeInPx;// 保存当前字号便于判断此章节是否需要重新计算阅读总页数
		loadUrl("javascript:onlyChangeFontSize(" + newFontSizeInPx + ")");
	}

	/**
	 * The page's changeFontSize() also recounts and alerts 'recount', which restarts the
	 * whole-book page count.
	 */
	public void changeFontSize(int newFontSizeInPx) {
		this.contentFontSize = newFontSizeInPx;// 保存当前字号便于判断此章节是否需要重新计算阅读总页数

		loadUrl("javascript:changeFontSize(" + newFontSizeInPx + ")");
	}

	/**
	 * Maps the stored background choice to a body class and to mBGColor, the colour used by the
	 * animation renders. The default choice averages a paper bitmap and forces full alpha onto the
	 * result. The view gets an opaque background only when mCloseChangeBg is set or on the listed
	 * device models; otherwise it stays transparent.
	 */
	public void switchReadMode() {

		int bgResID = ReadChangeBackgroud.getBackgroundColor(getContext());
		switch (bgResID) {

		case -1:// 白天
			mBGColor = 0xffffffff;
			loadUrl("javascript:switchReadMode('day2');");
			break;
		case 0xffc8edcc:// 浅绿
		    mBGColor = 0xffc8edcc;
			loadUrl("javascript:switchReadMode('day5');");
			break;
		case 0xfffce1e7:// 淡紫
			mBGColor = 0xfffce1e7;
			loadUrl("javascript:switchReadMode('day4');");
			break;
		case 0xff000000:// 夜晚
			mBGColor = 0xff000000;
			loadUrl("javascript:switchReadMode('day1');");
			break;
			
		default://米黄
			mBGColor = 0xffdac7af;
			loadUrl("javascript:switchReadMode('day3');");
			Bitmap new_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.backgroud_3_bg);
			if(new_bitmap != null){
				mBGColor = calculatePaperColor(new_bitmap);
			}
			mBGColor = mBGColor | 0xff000000;
			break;
		}

		String model = DROSUtility.getDeviceModel();

		if (mCloseChangeBg || 
				(model != null && (
				model.contains("S2007A-D") 
						|| model.contains("5860+") 
						|| model.contains("N880E")))
			) {
			setBackgroundColor(mBGColor);
		} else {
			setBackgroundColor(0);
		}

		invalidate();
		mEpubReaderActivity.updatePageTipColor();
		if (mCurrentAnimationRender != null) {
			mCurrentAnimationRender.setBackgroudColor(mBGColor);
			if (mCurrentAnimationRender instanceof SimuAnimationRender) {
				((SimuAnimationRender) mCurrentAnimationRender).mSimulationRender
						.setmCanvasBgColor(mBGColor);
			}
		}
	}

	// 取纸张背景图中间九分之一区域的平均颜色
	int calculatePaperColor(Bitmap xpaperBg) {
		int bgCount = 0;

		int paperColor = 0xffffffff;

		int width = xpaperBg.getWidth();
		int height = xpaperBg.getHeight();

		int width3 = width / 3;
		int height3 = height / 3;

		{
			int totalR = 0;
			int totalG = 0;
			int totalB = 0;

			int sX = 1 * width3;
			int eX = 2 * width3;
			int sY = 1 * height3;
			int eY = 2 * height3;
			for (int x = sX; x < eX; x++) {
				for (int y = sY; y < eY; y++) {
					int c = xpaperBg.getPixel(x, y);

					int pr = (c >> 16) & 0xff;
					int pg = (c >> 8) & 0xff;
					int pb = c & 0xff;
					totalR += pr;
					totalG += pg;
					totalB += pb;
				}
			}

			bgCount = width3 * height3;
			bgCount = Math.max(1, bgCount);
			totalR /= bgCount;
			totalG /= bgCount;
			totalB /= bgCount;

			paperColor = 0xff000000 + (totalR << 16) + (totalG << 8) + totalB;
		}

		return paperColor;
	}

	/**
	 * Handed to ResourceLoader.load for every chapter read, so it has to be set before display()
	 * or counting starts.
	 */
	private byte[] decryptKeyBytes;

	public void setDecryptKeyBytes(byte[] keys) {
		decryptKeyBytes = keys;
	}

	public byte[] getDecryptKeyBytes() {
		return decryptKeyBytes;
	}

	/**
	 * The folder of the chapter last passed to display() or getData(), ending in a separator.
	 */
	protected String baseDir;

	public String getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(String dir) {
		this.baseDir = dir;
	}

	/**
	 * Density-scaled in initValue; used whenever no explicit font size has been set.
	 */
	private int DEFAULT_FONT_SIZE;

	public int getContentFontSize() {
		return contentFontSize < 0 ? DEFAULT_FONT_SIZE : contentFontSize;
	}

	public void setContentFontSize(int newFontSize) {
		contentFontSize = newFontSize < 0 ? DEFAULT_FONT_SIZE : newFontSize;
	}

	public String getCurrentChapterDir() {
		return this.currentChapterDir;
	}

	/**
	 * Fraction of the chapter reached at the right edge of the current page: scroll 800, width 800
	 * and MaxScrollX 2400 give 1600/2400 ≈ 0.67. It is clamped to 1 and is -1 until a width report
	 * arrives.
	 */
	public float getCurrentProgress() {
		if (MaxScrollX == 0) {
			currentProgress = -1;
		} else {
			int wi = getScrollX();
			currentProgress = (1f) * (wi + deviceWidth) / MaxScrollX;
			if (currentProgress > 1) {
				currentProgress = 1;
			}
		}
		return currentProgress;
	}
	
	/**
	 * One-based page within the chapter: scroll 800, width 800 and padding 60 give (1600+60)/800 =
	 * 2; content no wider than one screen is always page 1.
	 */
	public int getCurPageIndex()
	{
		int currPageIndex = 0;
		int currOffset = getScrollX() + deviceWidth;
		
		if (mWebviewContentWidth <= deviceWidth) {
			currPageIndex = 1;
		} else {
			currPageIndex = (currOffset + mPaddingLR) / deviceWidth;
		}
		
		return currPageIndex;
	}

	// 得到当前页在本书中的百分比
	public float getCurrentProgressInBook() {
		if (EpubReaderActivity.totalPagesInBook > 0) {
			currentProgressInBook =(1f)*getCurrentPageNum()/ (EpubReaderActivity.totalPagesInBook);
		}
		return currentProgressInBook;
	}
	
	// 得到当前页在全书中的页码
	public int getCurrentPageNum() {
		int currPageIndex = 0;
		int currentPageNumInBook = 0;
		int currOffset = getScrollX() + deviceWidth;
		
		if (mWebviewContentWidth <= deviceWidth) {
			currPageIndex = 1;
		} else {
			currPageIndex = (currOffset + mPaddingLR) / deviceWidth;
		}
		if(currentChapter!=null){
		currentPageNumInBook = currentChapter.mPageNumberBeforeThisChapter;
		}

		return currentPageNumInBook+currPageIndex;
	}

	// 得到全书总页数，至少为1
	public int getTotalPages() {
		LogM.d(TAG, "getTotalPages:" + EpubReaderActivity.totalPagesInBook + ", "
				+ deviceWidth + "," + mWebviewContentWidth + ", "
				+ mWebviewContentWidth / deviceWidth);
		int tmpTotalPages = EpubReaderActivity.totalPagesInBook;
		tmpTotalPages = tmpTotalPages==0?1:tmpTotalPages;
		return tmpTotalPages;
	}

	/**
	 * 0, 1 and 2 select the direct, horizontal and simulated page-turn renders; any other value
	 * keeps the current one.
	 */
	public void setAnimationType(int type) {
		switch (type) {
		case 0:
			mCurrentAnimationRender = new DirectAnimationRender();
			break;
		case 1:
			mCurrentAnimationRender = new HorizontalAnimalRender();
			break;
		case 2:
			mCurrentAnimationRender = new SimuAnimationRender();
			break;
		default:
			break;
		}
	}

	public int getDeviceWidth() {
		return deviceWidth;
	}

	public int getDeviceHeight() {
		return deviceHeight;
	}
	 public void reset(){
		 if(imageLoader != null)
			 imageLoader.reset();
	 }
	 /**
	  * Books at EPUB version 1.1 or higher get HTML-side image resizing and lazy image loading; a
	  * missing BookInfo counts as below 1.1.
	  */
	 protected boolean checkEpubVersion()
	 {
		 if(mBookInfo != null)
		 {
			 return mBookInfo.getEpubVersion() >= 1.1;
		 }
		 return false;
		 
	 }

	/**
	 * Matched against tags whose whitespace has been removed, so width = "10" is found as
	 * width="10"; single-quoted values are not matched.
	 */
	public final String mImgHeight = "height=\"";
	public final String mImgWidth = "width=\"";
	public final String mImgEnd = "/>";

}
