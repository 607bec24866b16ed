/*
 * Runs the bookshelf screen: an AsyncTask reads stored books into mBookList and the id index
 * bookDataMap, and showBookListofSpecialCategoryAndQuery filters that list by category label and
 * search text for the grid adapter. Categories are rows in mContents kept in step with
 * BookTypeInfoService, and type id 0 means no category. A download starts from a broadcast, a grid
 * button or a purchase sync; it first requests a book key through sendCommand, and onCommandResult
 * saves the key and starts or pauses the transfer. Download callbacks and background work reach
 * the views only by posting to mHandler or mDownloadHandler.
 */
package com.dangdang.ReaderHD.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseDownloadActivity;
import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.adapter.BookShelfBookAdapter;
import com.dangdang.ReaderHD.adapter.BookShelfRecommendBookAdapter;
import com.dangdang.ReaderHD.database.CheckPresetBook;
import com.dangdang.ReaderHD.domain.BookTypeInfo;
import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.InbuildBooks;
import com.dangdang.ReaderHD.domain.ShelfBook;
import com.dangdang.ReaderHD.domain.ShelfBookStore;
import com.dangdang.ReaderHD.domain.ShelfDownload;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.epubreader.EpubReaderActivity;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.RequestConstant.DangDang_Method;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.network.command.Command.CommandResult;
import com.dangdang.ReaderHD.network.download.Download;
import com.dangdang.ReaderHD.network.download.DownloadManager;
import com.dangdang.ReaderHD.network.download.DownloadManager.DownloadExp;
import com.dangdang.ReaderHD.network.download.DownloadManager.DownloadInfo;
import com.dangdang.ReaderHD.network.download.DownloadManager.IDownloadListener;
import com.dangdang.ReaderHD.network.download.DownloadManager.Status;
import com.dangdang.ReaderHD.network.download.DownloadManagerFactory;
import com.dangdang.ReaderHD.network.download.DownloadManagerFactory.DownloadModule;
import com.dangdang.ReaderHD.service.BookTypeInfoService;
import com.dangdang.ReaderHD.service.DownloadService;
import com.dangdang.ReaderHD.service.DownloadService.DType;
import com.dangdang.ReaderHD.service.ShelfBookStoreService;
import com.dangdang.ReaderHD.service.UninstallSpecialVersionApk;
import com.dangdang.ReaderHD.uiframework.BookShelfCenterView;
import com.dangdang.ReaderHD.uiframework.BookShelfContentView;
import com.dangdang.ReaderHD.uiframework.BookShelfRecommendLayout;
import com.dangdang.ReaderHD.uiframework.CommonDialog;
import com.dangdang.ReaderHD.uiframework.DownLoadProgressView;
import com.dangdang.ReaderHD.uiframework.ExpandListView;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.AccountManager;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DRUiUtility;
import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.dangdang.ReaderHD.utils.DangdangFileManager;
import com.dangdang.ReaderHD.utils.DownloadBookHandle;
import com.dangdang.ReaderHD.utils.SystemLib;
import com.dangdang.ReaderHD.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书架总管类
 */
public class BookShelfActivity extends BaseDownloadActivity implements OnGestureListener{

	/**
	 * Map keys for each mContents row: BOOK_CATEGORY holds the shown name and BOOK_CATEGORY_ID the
	 * type id as a decimal string, which getTypeIdByTypeName reads back with Integer.parseInt.
	 */
	private static final String BOOK_CATEGORY = "category";
	private static final String BOOK_CATEGORY_ID = "category_id";
	/**
	 * Handled by mHandler once the worker thread in moveDataFromPhoneToSdcard has moved the files;
	 * its value only has to differ from the other codes mHandler handles.
	 */
	private static final int  MSG_ID_MOVE_DATA_SUCC = 2313;
	/**
	 * Bundle key under which sendMsg2UpdateStatus stores the product id, because msg.obj already
	 * carries the Status.
	 */
	private static final String MSG_KEY_PRODUCTID = "key_productid";
	/**每页显示书籍的数量*/
	public static final int PAGE_SIZE=30;
	/**同步书籍的数量*/
	public static final int SYNCHRONIZED_NUM = 10;
	/**
	 * Target size of the cover bitmap passed to Utils.zoomBitmap when addShortcutByMap builds a
	 * launcher icon.
	 */
	public static final int SCALE_WIDTH = 54;
	public static final int SCALE_HEIGHT = 72;
	public static final String PREFERENCE_KEY_ADD_HELP = "add_help11";
	public static final String PREFERENCE_KEY_ADD_HELP_ACCOUT = "add_help_account";
	/**
	 * Preference in BOOK_SHELF_PREFERENCE that isFirstLogin sets to true after the first launch;
	 * while it is absent or false, a start counts as a first login.
	 */
	public static final String PREFERENCE_KEY_NOT_FIRST = "not_first";
	/**获取试读密钥Method */
	private static final RequestConstant.DangDang_Method GET_READBOOK_CERTIFICATE = RequestConstant.DangDang_Method.GetReadBookCertificate;
	/**获取全本密钥Method*/
	private static final RequestConstant.DangDang_Method GET_FULLBOOK_CERTIFICATE = RequestConstant.DangDang_Method.GetFullBookCertificate;
	/**下载全本文件*/
	private static final RequestConstant.DangDang_Method GET_BOOKFILE = RequestConstant.DangDang_Method.GetBookFile;
	/**下载试读文件*/
	private static final RequestConstant.DangDang_Method GET_READBOOK_FILE = RequestConstant.DangDang_Method.GetReadBookFile;
	/**获得已购书籍列表*/
	private static final RequestConstant.DangDang_Method GET_BUYBOOK_LIST = RequestConstant.DangDang_Method.GetBuyBookList;
	/**获得推荐书籍列表*/
	private static final RequestConstant.DangDang_Method GETRECOMMENDBOOKLIST = RequestConstant.DangDang_Method.RangeBookList;
	/**下载试读书籍的intent action*/
	public static final String ACTION_DOWNLOAD_TRYREAD="hd.dangdang.action.download.tryread";
	/**下载全本书籍的intent action*/
	public static final String ACTION_DOWNLOAD_FULLREAD="hd.dangdang.action.download.fullread";
	/**key: 书籍json数据 */
	public static final String KEY_INTENT_DOWNLOAD_JSON = "key_download_jsondata";
	/**key: 书籍索引*/
	public static final String KEY_INTENT_DOWNLOAD_PID = "key_download_productid";
	/**书架刷新的intent*/
	public static final String BROADCAST_NOTIFY_REFRESH_BOOK= "hd.dangdang.broadcast.action.refresh.book";
	/**
	 * Besides reloading the shelf like the refresh broadcast, this action makes
	 * DownbookOverReceiver reset the category label to the all-books entry.
	 */
	public static final String BROADCAST_NOTIFY_REFRESH_BOOK_UNBINDING= "hd.dangdang.broadcast.unbind.refresh.book";
	/**
	 * User id stored for try-read books; isCurrentUserEqualsBookUser lets any account use books
	 * stored under it.
	 */
	public static final String DANGDANG_DEFAULT_USER = "dangdang_default_user";
	public static final String BOOK_SHELF_PREFERENCE = "p_book_shelf";
	/**
	 * Broadcast by mDownloadHandler on MSG_WHAT_SYNC_FINISH, which is sent whether the purchase
	 * sync succeeded or failed.
	 */
	public static final String BOOKSHELF_UNDOWNLOAD_FINISH = "hd.bookshelf.undownload.finish";
	/**
	 * Ids passed to showDialog. onCreateDialog builds the matching CommonDialog once per id and
	 * the Activity reuses it afterwards, so the delete handler reads mDeleteBookID when clicked
	 * instead of capturing it.
	 */
	public static final int DIALOG_BOOK_DELETE_BOOK = 2;
	public static final int DIALOG_BOOK_DELETE_ALL_BOOK = 3;
	/**
	 * Page size sent with GET_BUYBOOK_LIST in downloadAllBookList, large enough to fetch the whole
	 * purchase list in one request.
	 */
	public static final int UNDOWNLOAD_PAGE_SIZE = 10000;
	/**更新指定bookid下载进度的相关显示*/
	private static final int MSG_WHAT_UPDATE_PROGRESS = 1;
	/**更新指定bookid下载状态的相关显示*/
	private static final int MSG_WHAT_UPDATE_STATUS = 2;
	/**提示书籍下载成功，文字变为阅读*/
	private static final int MSG_WHAT_NOTIFY_ADAPTER = 0;
	/**添加书籍到书架*/
	private static final int MSG_WHAT_ADDBOOK2LISTVIEW = 3;
	/**
	 * Sent after every purchase-list request ends, from each success and failure branch, so the
	 * undownloaded-book screen is told to refresh.
	 */
	private static final int MSG_WHAT_SYNC_FINISH = 5;
	/**隐藏推荐位*/
	private static final int MSG_HIDE_RECOMMEND_LAYOUT = 6;
	/**更新推荐位图片*/
	private static final int MSG_UPDATE_RECOMMEND_BOOKLIST_COVER = 17;
	/**
	 * The MSG_WHAT_ and MSG_HIDE_ codes go to mDownloadHandler and the MSG_SM_ and
	 * MSG_UPDATE_RECOMMEND codes to mHandler, so this value may equal MSG_WHAT_UPDATE_PROGRESS
	 * without the two clashing.
	 */
	private static final int MSG_UPDATE_RECOMMEND_BOOKLIST = 1;
	/**
	 * arg1 carries the new-book count shown on the person button; MSG_SM_RESET_MSG hides that
	 * badge and resets the count held by the application.
	 */
	private static final int MSG_SM_UPDATEMSG = 7;
	private static final int MSG_SM_RESET_MSG = 8;

	/**获取推荐的书籍列表*/
	private List<SingleBook> mRecommendBookList;

	/**排序方式*/
	private int mSortType = ShelfBookStoreService.SORT_BY_DEFAULT_TYPE;
	/**页码*/
	private int mPageIndex=1;

	/**删除所有书籍的提示框*/
	private RelativeLayout mProgressBarLayout;
	/**删除所有书籍的提示TextView*/
	private TextView mProgressBarTip;

	/**书架左分类列表适配器*/
	private SimpleAdapter mCategoryAdapter;

	/**
	 * Static so the static deleteBook(String) can reach it; it is set in initGlabalValue, so
	 * deleteBook needs an activity to have been created first.
	 */
	private static CheckPresetBook mPresetbook;

	/**
	 * Receives every touch from dispatchTouchEvent; this activity is its listener and uses onDown
	 * and onScroll to drag the category panel.
	 */
	private GestureDetector mGestureDetector;

	/**底部书架按钮*/
	private View mBookShelfBtn;
	/**底部书城按钮*/
	private View mBookStoreBtn;
	/**底部个人信息按钮*/
	private View mPersonBtn;

	/**右侧未下载按钮*/
	private ImageView mUndownloadBtn;
	/**分类图标*/
	private ImageView mCategoryImgView;

	/**下载部分，用以管理下载任务*/
	private DownloadService downloadService;
	/**下载部分，不属于数据库的业务处理者*/
	private DownloadBookHandle downloadHandle;

	/**索引键值*/
	private Map<String, ShelfBook> bookDataMap= new Hashtable<String, ShelfBook>();

	/**
	 * Set in onPause and cleared in onResume; while true, onDownloading skips progress messages
	 * but still records status changes.
	 */
	private boolean mPause = false;
	/**
	 * True while DeleteAllBook runs; readBookShelfBook refuses to open books during that time.
	 */
	private boolean mDeletingAll = false;
	/**
	 * Set by onScroll once a drag that started right of the category panel has moved it, so the
	 * next ACTION_UP or ACTION_CANCEL runs the settle animation once.
	 */
	private boolean mDownInRange = false;
	/**
	 * Static, so it spans activity instances: true from isFirstLogin until FirstDeleteAllBook
	 * finishes, during which onResume skips loading and books cannot be opened.
	 */
	private static boolean sIsFirstLogin = false;
	/**是否只是同步*/
	private boolean mClearAllOrSynchronize = false;

	/**推荐书籍Layout*/
	private RelativeLayout mRecommandLayout;

	/**
	 * Current panel offset during a drag; onDown resets it to MOVE_DISTANCE when the panel is open
	 * and getMoveDistance keeps it within 0..MOVE_DISTANCE.
	 */
	private int mDistanceNum;
	/**更新下载书籍的Broadcast过滤*/
	private IntentFilter mDownbookOverFilter;
	/**
	 * Registered in onResume and unregistered in onPause, unlike the other receivers, which live
	 * from createImpl to destoryImpl.
	 */
	private DownbookOverReceiver mDownbookOverReceiver;
	/**下载所有书籍的Broadcast*/
	private BroadcastReceiver mDownloadAllBooksReceiver;

	private BookTypeInfoService mBookTypeInfoService;
	private ConfigManager mConfigManager;

	private LayoutInflater mInflater;

	private LinearLayout mCategoryView;

	private Button mCategoryAddBtn;
	private LinearLayout mAllCategory;
	private ExpandListView mCategoryListView;
	/**待删除书籍的ID*/
	private String mDeleteBookID;
	/**已删除的productId */
	private String mAlreadyDeleteProductId;

	private ProgressDialog movingDataDialog;


	/**
	 * 当前对话框
	 */
	private Dialog mCurrentDialog;

	/**
	 * 书架书籍列表适配器
	 */
	private BookShelfBookAdapter mBookShelfAdapter;

	/**
	 * 推荐书籍列表适配器
	 */
	private BookShelfRecommendBookAdapter mBookShelfRecommendAdapter;

	/**
	 * View：推荐书籍外层Layout
	 */
	private BookShelfRecommendLayout mBookShelfRecommendLayout;

	/**
	 * View:推荐书籍加载中Layout
	 */
	private LinearLayout mRecommendLoadingLayout;

	/**
	 * View：水平滚动View
	 */
	private HorizontalScrollView mHorizontalScrollView;


	private ShelfBookStoreService mBookStoreService;

	/**
	 * 书籍数据Lists
	 */
	private ArrayList<ShelfBook> mBookList;

	/**
	 * GridView：书籍外部GridView容器
	 */
	private GridView mBookListGridView;

	/**书架部分第三层 分类listview加载数据*/
	private List<Map<String,String>> mContents;//数据

	/**
	 * Handles UI work for the recommendation strip, the message badge and the end of the data
	 * move; its codes are separate from those of mDownloadHandler.
	 */
	protected Handler mHandler=new Handler(){

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_RECOMMEND_BOOKLIST://刷新推荐位
				handleMsgForRefreshRecommendBookList();
				break;
			case MSG_UPDATE_RECOMMEND_BOOKLIST_COVER://刷新推荐位的图片
				mBookShelfRecommendLayout.requestRecommendCover();
				break;
			case MSG_ID_MOVE_DATA_SUCC:
				moveDateSuccess();
				break;
			case MSG_SM_UPDATEMSG:
				// arg1 is the count read from the application when the message was built.
				int msgNum = msg.arg1;
				msgNumView.setText(String.valueOf(msgNum));
				showMsgNum();
				break;
			case MSG_SM_RESET_MSG:
				clearMsgNum();
				break;

			}
		};
	};

	/**
	 * Runs on the UI thread after the files are moved: marks the sdcard as the current data
	 * location, reloads the shelf and closes the progress dialog opened by
	 * moveDataFromPhoneToSdcard.
	 */
	public void moveDateSuccess() {
		SystemLib.showTip(getApplicationContext(), "数据移动完成");
		mConfigManager.setCurrentDataInSdcard(true);
		loadDownBook();
		dismissMovingDialog();
	}

	public void sendBroadcastToUnDownload() {
		Intent intent = new Intent(BOOKSHELF_UNDOWNLOAD_FINISH);
		sendBroadcast(intent);
	}

	private TextView msgNumView;

	private void showMsgNum(){
		findViewById(R.id.main_button_person_msglayout).setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the badge and asks the application to reset its count; the cast is guarded, so a
	 * failure there only prints the stack trace.
	 */
	private void clearMsgNum(){
		msgNumView.setText(String.valueOf(0));
		findViewById(R.id.main_button_person_msglayout).setVisibility(View.GONE);
		try{
			DDAplication application = (DDAplication)getApplication();
			application.reSetPromptNewBookNum();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 点击书架里的书籍
	 *
	 * @param position
	 */
	public void clickBookonShelf(int position) {
		// Reads the item from the adapter rather than mBookList, because the grid may show a
		// filtered list whose positions differ.
		Object obj = mBookListGridView.getAdapter().getItem(position);

		if (obj != null) {

			readBookShelfBook((ShelfBook) obj);
		}
	}

	/**
	 * 长按编辑分类
	 *
	 * @param position
	 */

	public void openModifyCategoryDialogEvent(int position,String str,String split){
		// Utils.getSubStringSuffix gets the item text, the separator and the index of its last
		// character, and its result prefills the edit dialog with the category name.
		String name = Utils.getSubStringSuffix(str, split,(str.length() - 1));
		openModifyCategoryDialog(R.layout.hd_book_shelf_categoryview_modify_dialog, name, position);
	}

	/**
	 * 书架书籍和分类查询
	 *
	 */
	public void showBookListofSpecialCategoryAndQuery() {
		// The grid gets mBookList itself only when the all-books label is shown and the search box
		// is empty; otherwise a new filtered copy is built, so later changes to mBookList reach
		// the grid only when this runs again.
		String categoryname = getCurrentCategoryName();
		String searchstr = getCurrentSearchEditContent();
		boolean alltype = categoryname
				.equals(getString(R.string.shelf_category_all));
		if (alltype && "".equals(searchstr)) {
			mBookShelfAdapter.setmBookList(mBookList);
		} else {
			mBookShelfAdapter.setmBookList(getSearchBookList(categoryname,
					searchstr));
		}
		mBookShelfAdapter.notifyDataSetChanged();
	}

	/**
	 * 获取符合名称和分类的查询结果列表
	 *
	 * @param categoryname
	 * @param searchstr
	 * @return
	 */
	public ArrayList<ShelfBook> getSearchBookList(String categoryname,
			String searchstr) {
		ArrayList<ShelfBook> searchBookList = new ArrayList<ShelfBook>();
		boolean alltype = categoryname
				.equals(getString(R.string.shelf_category_all));
		// An empty search string matches every title, so a category filter alone still works. The
		// category id is looked up for each book; an unknown name gives 0, which matches books
		// without a category. For example, category id 3 with an empty search keeps only books of
		// type 3.
		for (ShelfBook book : mBookList) {
			int typeid = book.getmBookTypeId();
			boolean containname = book.getmTitle().contains(searchstr);
			boolean belongtotype = (typeid == getTypeIdByTypeName(categoryname));
			if (containname && (alltype || belongtotype)) {
				searchBookList.add(book);
			}
		}
		return searchBookList;
	}

	private TextView mSortDefault;

	private TextView mSortByTime;

	private TextView mSortByName;


	/**
	 * Clears all three sort labels before marking the one with resId, so exactly one appears
	 * selected.
	 */
	public void changeTextBackground(int resId){
		mSortDefault.setBackgroundResource(0);
		mSortByName.setBackgroundResource(0);
		mSortByTime.setBackgroundResource(0);
		findViewById(resId).setBackgroundResource(R.drawable.bookshelf_default_textview_selected);
	}

	/**
	 * 书架排序操作
	 *
	 * @param type
	 */
	public void sortBookList(int type,int vid) {
		// The new type takes effect through loadDownBook, which passes mSortType to the file
		// manager when it reads the books.
		mSortType = type;
		changeTextBackground(vid);
		loadDownBook();
	}

	public String getViewText(TextView view) {
		return view.getText().toString().trim();
	}

	public String getCurrentSearchEditContent() {
		return getViewText(mSearchEdit);
	}

	public String getCurrentCategoryName() {
		return getViewText(mCategoryShow);
	}

	public Dialog getCategoryModifyDialog(int resid) {
		// Builds and shows a transparent, centred dialog that closes on an outside touch; lp.y of
		// -50 moves it 50 pixels up from the centre.
		Dialog dialog = new Dialog(this);
		dialog.setContentView(resid);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setCanceledOnTouchOutside(true);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		lp.y = -50;
		dialogWindow.setAttributes(lp);
		dialog.show();
		return dialog;
	}

	public void openAddCategoryDialog(int resid) {
		final Dialog dialog = getCategoryModifyDialog(resid);
		final EditText cedit = (EditText) dialog
				.findViewById(R.id.book_shelf_category_dialog_create);
		Button cancelBtn = (Button) dialog
				.findViewById(R.id.book_shelf_category_dialog_cancel);
		Button okBtn = (Button) dialog
				.findViewById(R.id.book_shelf_category_dialog_ok);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog stays open when saveNewCategory rejects the name, so the user can
				// correct it; the tip explaining the rejection comes from isNewCategoryNameExist.
				if (saveNewCategory(getViewText(cedit))) {
					dialog.dismiss();
				}
			}
		});
	}

	public void openModifyCategoryDialog(int resid, String itemvalue,
			final int position) {
		final Dialog dialog = getCategoryModifyDialog(resid);
		final EditText cedit = (EditText) dialog
				.findViewById(R.id.book_shelf_category_dialog_edit);
		Button modifyButton = (Button) dialog
				.findViewById(R.id.book_shelf_category_dialog_modify);
		Button deleteButton = (Button) dialog
				.findViewById(R.id.book_shelf_category_dialog_delete);
		cedit.setText(itemvalue);
		//设置焦点到最后
		cedit.setSelection(itemvalue.length());
		modifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as adding: a rejected name keeps the dialog open.
				if (modifyCategoryEvent(getViewText(cedit), position)) {
					dialog.dismiss();
				}
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting closes the dialog at once, with no confirmation step.
				deleteCategoryName(position);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Returns false and changes nothing when the new name is empty, equals the all-books label or
	 * matches an existing category, including the category's own current name.
	 */
	public boolean modifyCategoryEvent(String newname, int position) {
		boolean modified = true;
		if (isNewCategoryNameExist(newname)) {
			modified = false;
		} else {
			modifyCategoryName(newname, position);
		}
		return modified;
	}

	/**
	 * Returns true for any reason to reject, each with its own tip: an empty name, the reserved
	 * all-books label, or a name already in mContents. Stored names are trimmed before comparing,
	 * and the new name arrives trimmed from getViewText. Only an acceptable name returns false.
	 */
	public boolean isNewCategoryNameExist(String newname) {
		boolean exists = true;
		if ("".equals(newname)) {
			SystemLib.showTip(this.getApplicationContext(),
					R.string.shelf_category_name_null);
			return exists;
		} else {
			if (!getResources().getString(R.string.shelf_category_all).trim().equals(newname.trim())) {
				for (Map<String, String> map : mContents) {
					if (map.get(BOOK_CATEGORY).trim().equals(newname)) {
						SystemLib.showTip(
								BookShelfActivity.this.getApplicationContext(),
								R.string.shelf_category_existed);
						return exists;
					}
				}

			} else {
				SystemLib.showTip(this.getApplicationContext(),
						R.string.shelf_category_existed);
				return exists;
			}

		}
		return false;
	}

	public void modifyCategoryName(String newname, int temPos) {
		// Reads the old name and its type id before the mContents row is overwritten; looking the
		// id up after the put would find no match and update type 0.
		String oldname = mContents.get(temPos).get(BOOK_CATEGORY);
		if (getCurrentCategoryName().equals(oldname)) {
			mCategoryShow.setText(newname);
		}
		mBookTypeInfoService.updateTypeInfo(getTypeIdByTypeName(oldname),
				newname);
		mContents.get(temPos).put(BookShelfActivity.BOOK_CATEGORY, newname);
		mCategoryAdapter.notifyDataSetChanged();
	}

	public void deleteCategoryName(int temPos) {
		// The id is resolved before the row is removed, for the same reason; the view then falls
		// back to all books and the type is deleted from storage.
		int typeid = getTypeIdByTypeName(mContents.get(temPos).get(
				BookShelfActivity.BOOK_CATEGORY));
		mContents.remove(temPos);
		mCategoryAdapter.notifyDataSetChanged();
		mBookShelfAdapter.setmBookList(mBookList);
		mBookShelfAdapter.notifyDataSetChanged();
		mCategoryShow.setText(getString(R.string.shelf_category_all));
		mBookTypeInfoService.deleteBookType(typeid);
	}

	/**
	 * Returns true whenever validation passes, even if the new row could not be read back; the
	 * category list grows only when insertCategory returns the stored info.
	 */
	public boolean  saveNewCategory(String name) {
		boolean saved = true;
		if (isNewCategoryNameExist(name)) {
			saved = false;
		} else {
			BookTypeInfo info = insertCategory(name);
			if (info != null) {
				setCategoryToContentList(info);
				mCategoryAdapter.notifyDataSetChanged();
			}
		}
		return saved;
	}

	/**
	 * Reads the row back by name to get the id assigned on insert; returns null when saving fails.
	 */
	private BookTypeInfo insertCategory(String name) {
		BookTypeInfo info = null;
		if (mBookTypeInfoService.saveTypeInfo(name)) {
			info = mBookTypeInfoService.getBookTypeByName(name);
		}
		return info;
	}

	public void toUndownloadBookActivity(){
		// Without a valid token the user is sent to the personal page with the login flag instead.
		boolean can = accountManagerTokenValid();
		if(!can){ // 未登录
			SystemLib.showTip(getApplicationContext(), R.string.jw_string_no_login);
			startLoginActivity("login");
		}else{
			openUndownloadBookActivity();
		}
	}

	public boolean accountManagerTokenValid(){
		AccountManager accountManager = new AccountManager(getApplicationContext());
		return accountManager.checkTokenValid();
	}

	/**
	 * Marks the person tab selected before leaving; a null or empty flag opens the personal page
	 * without the login extra.
	 */
	public void startLoginActivity(String personalFlag){
		selectPerson();
		Intent intent = new Intent(this, BookPersonalActivity.class);
		if (!TextUtils.isEmpty(personalFlag)) {
			intent.putExtra("key_personal", personalFlag);
		}
		startActivity(intent);
	}

	/**
	 * Inflates a menu view and reveals the cancel-category row only for a book with a non-zero
	 * type id; the long-press path builds its menu in gridViewMenuDialog and
	 * showCancelCategoryView instead.
	 */
	public View getMenuDialogView(View view){
		TextView txtView = (TextView)view.findViewById(R.id.book_item_productid);
		String  bookId = getViewText(txtView);
		ShelfBook book = getBookByID(bookId);
		View resultView = mInflater.inflate(R.layout.hd_book_shelf_custom_menu_dialog, null);
		if(book!=null&&book.getmBookTypeId() != 0){
			resultView.findViewById(R.id.book_shelf_item_menu_cancel_category).setVisibility(View.VISIBLE);
			resultView.findViewById(R.id.book_shelf_item_menu_cancel_category_bottom_line).setVisibility(View.VISIBLE);
		}
		return resultView;
	}

	/**
	 * @param view
	 */
	protected void gridViewMenuDialog(final View view) {
		// setContentView is called after show(), once the dialog window exists, so the custom menu
		// layout replaces the default AlertDialog content.
		AlertDialog.Builder tBuilder = new AlertDialog.Builder(this);
		AlertDialog tDialog = tBuilder.create();
		tDialog.show();
		tDialog.setContentView(R.layout.hd_book_shelf_custom_menu_dialog);
		tDialog.setCanceledOnTouchOutside(true);
		initialDialogView(tDialog, view);
	}

	public void initialDialogView(final Dialog dialog,final View view) {
		// The hidden product-id text view in the grid cell identifies the book for every menu
		// action.
		final TextView txtView = (TextView)view.findViewById(R.id.book_item_productid);
		OnClickListener menuListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {

				case R.id.book_shelf_item_menu_share:
					shareMenuFunction(txtView);
					break;

				case R.id.book_shelf_item_menu_category:
					moveToCategoryMenuFunction(txtView);
					break;

				case R.id.book_shelf_item_menu_cancel_category:
					cancelCategoryMenuFunction(txtView);
					break;

				case R.id.book_shelf_item_menu_delete://删除
					deleteMenuFunction(txtView);
					break;

				case R.id.book_shelf_item_menu_delete_all://全部删除
					// Delete-all goes through the confirmation dialog built in onCreateDialog.
					showDialog(DIALOG_BOOK_DELETE_ALL_BOOK);
					break;

				case R.id.book_shelf_item_menu_shortcut:
					createShortCutMenuFunction(txtView);
					break;

				default:
					break;
				}
				// Every menu choice, including unknown ids, closes the menu.
				dialog.dismiss();
			}
		};

		initMenuDialogView(dialog, menuListener);
		// The cancel-category row is wired and shown separately because it stays hidden unless the
		// book has a category.
		showCancelCategoryView(dialog,view,menuListener);
	}

	public void showCancelCategoryView(final Dialog dialog,View view,OnClickListener menuListener){
		TextView cancel = (TextView)dialog.findViewById(R.id.book_shelf_item_menu_cancel_category);
		cancel.setOnClickListener(menuListener);
		View bottomline = dialog.findViewById(R.id.book_shelf_item_menu_cancel_category_bottom_line);
		String  bookId = getViewText((TextView)view.findViewById(R.id.book_item_productid));
		ShelfBook book = getBookByID(bookId);
		// Type id 0 means the book has no category, so there is nothing to cancel.
		if(book!=null&&book.getmBookTypeId() != 0){
			cancel.setVisibility(View.VISIBLE);
			bottomline.setVisibility(View.VISIBLE);
		}
	}

	public void initMenuDialogView(Dialog dialog, final OnClickListener menuListener){
		TextView shareText = (TextView) dialog
				.findViewById(R.id.book_shelf_item_menu_share);
		shareText.setOnClickListener(menuListener);

		TextView categoryText = (TextView) dialog
				.findViewById(R.id.book_shelf_item_menu_category);
		categoryText.setOnClickListener(menuListener);

		TextView deleteText = (TextView) dialog
				.findViewById(R.id.book_shelf_item_menu_delete);
		deleteText.setOnClickListener(menuListener);

		TextView deleteAllText = (TextView) dialog
				.findViewById(R.id.book_shelf_item_menu_delete_all);
		deleteAllText.setOnClickListener(menuListener);

		TextView shortCutText = (TextView) dialog
				.findViewById(R.id.book_shelf_item_menu_shortcut);
		shortCutText.setOnClickListener(menuListener);

	}

	public void cancelCategoryMenuFunction(TextView txtView){
		ShelfBook book = getBookByID(getViewText(txtView));
		// Type 0 returns the book to no category in memory and in the store; refiltering then
		// drops it from a category view.
		updateBookType(book.getmBookId(), 0);
		showBookListofSpecialCategoryAndQuery();
		SystemLib.showTip(getApplicationContext(), getResources().getString(R.string.shelf_category_cancel_succeed));
	}


	public void createShortCutMenuFunction(TextView txtView){
		ShelfBook book = getBookByID(getViewText(txtView));
		if(book == null){
			SystemLib.showTip(getApplicationContext(), R.string.shelf_category_nobook_onshelf);
		}else{
			// Only fully downloaded books, progress 1, get a shortcut, because the shortcut opens
			// the epub file directly.
			if (book.getmDownProgress() < 1) {
				SystemLib.showTip(getApplicationContext(), R.string.shelf_book_undownload_shortcut);
			} else {
				addShortcutByMap(book);
			}
		}
	}

	private void addShortcutByMap(ShelfBook book) {
		String bookName = book.getmTitle();
		if (isShortCutInstalled(bookName)) {
			SystemLib.showTip(this, R.string.jw_string_item_shortcut_existed);
		} else {
			String productID = book.getmBookId();
			Bitmap bitmap = Utils.zoomBitmap(book.getmCover(), SCALE_WIDTH, SCALE_HEIGHT);
			// Joins the book folder and productId.epub, the same path form readBookShelfBook
			// passes to the reader.
			String bookDir = book.getmBookDir() + File.separator + productID
					+ ".epub";
			String bookReadProgress = book.getmReadProgress();
			boolean isBoughtBook = "true".equals(book.getmIsBook());
			addShortcut(bookName, bitmap, productID, isBoughtBook, bookDir,
					bookReadProgress);
			SystemLib.showTip(this, R.string.jw_string_item_menu_shortcut);
		}
	}

	private String getUriStr() {
		// Picks the launcher favourites provider by platform level: the older launcher URI below
		// SDK 8, launcher2 from 8 on.
		return (Build.VERSION.SDK_INT < 8 ? "content://com.android.launcher.settings/favorites?notify=true"
				: "content://com.android.launcher2.settings/favorites?notify=true");
	}

	public boolean isShortCutInstalled(String title) {
		String uriStr = getUriStr();
		if (uriStr == null) {
			return false;
		}
		// A shortcut counts as installed when any launcher row has the same title; the cursor is
		// closed on every path.
		Cursor c = getContentResolver().query(Uri.parse(uriStr), null,
				"title=?", new String[] { title }, null);
		boolean installed = (c != null && c.getCount() > 0);
		if (c != null) {
			c.close();
		}
		return installed;
	}



	public void deleteMenuFunction(TextView txtView){
		ShelfBook book = getBookByID(getViewText(txtView));
		if(book == null){
			SystemLib.showTip(getApplicationContext(), R.string.shelf_category_nobook_onshelf);
		}else{
			// The id is kept in a field because the confirmation dialog is created once and reads
			// it only when confirmed.
			mDeleteBookID = getViewText(txtView);
			showDialog(DIALOG_BOOK_DELETE_BOOK);
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		// The builder methods only store the dialog in mCurrentDialog; returning it lets the
		// Activity cache and show it. Other ids go to the superclass.
		switch (id) {
		case DIALOG_BOOK_DELETE_BOOK:
			deleteBook();
			break;
		case DIALOG_BOOK_DELETE_ALL_BOOK:
			deleteAllBookList();
			break;
		default:
			return super.onCreateDialog(id);
		}
		return mCurrentDialog;
	}

	public void deleteBook(){
		final CommonDialog builder = new CommonDialog(this, R.style.dialog_commonbg);
		builder.setTitleInfo(getString(R.string.jw_string_dialog_alert));
		builder.setTitleIcon(R.drawable.tip_waring);
		builder.setInfo(getString(R.string.jw_string_book_delete_tip));
		builder.setSureButtonText(getString(R.string.shelf_category_delete));
		builder.setOnSureClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The book is deleted only on the confirm button; cancel just closes.
				fromDialogDeleteBook();
				builder.dismiss();
			}
		});

		builder.setOnCancleClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		mCurrentDialog = builder;
	}

	public void deleteAllBookList(){
		final CommonDialog builder = new CommonDialog(this, R.style.dialog_commonbg);
		builder.setTitleInfo(getString(R.string.jw_string_dialog_alert));
		builder.setTitleIcon(R.drawable.tip_waring);
		builder.setInfo(getString(R.string.jw_string_book_delete_all_tip));
		builder.setSureButtonText(getString(R.string.jw_string_item_menu_delete_all));
		builder.setOnSureClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				deleteAllBookEvent();
				builder.dismiss();
			}
		});

		builder.setOnCancleClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		mCurrentDialog = builder;
	}

	public void deleteAllBookEvent(){
		// A running sync or delete-all sets mClearAllOrSynchronize, so another clear is refused
		// with a tip.
		if(mClearAllOrSynchronize){
			SystemLib.showTip(getApplicationContext(), R.string.synchronize_no_clearall);
		}else{
			deleteAllBook();
		}
	}

	/**
	 * 删除所有图书
	 */
	public void deleteAllBook() {
		// execute runs onPreExecute synchronously, so mBookList is already cleared when
		// notifyDataSetChanged runs below; the file work continues in the background after all
		// downloads are paused.
		DeleteAllBook deleteTask = new DeleteAllBook();
		deleteTask.execute("0");
		deleteAllDownloadShelf();
		mBookShelfAdapter.notifyDataSetChanged();
	}

	/**
	 * 暂停所有下载
	 */
	private void deleteAllDownloadShelf() {
		pauseAll();
	}


	public void fromDialogDeleteBook() {
		// Does nothing without a pending id. The id is marked as deleted first so late download
		// callbacks skip its cached item; shortcut, shelf entry and download record are then
		// removed and the pending id cleared.
		if (mDeleteBookID != null) {
			mAlreadyDeleteProductId = mDeleteBookID;
			ShelfBook book = getBookByID(mDeleteBookID);
			delShortcut(book.getmTitle());
			selectSeleteBook(mDeleteBookID);
			// The string "true" marks a full book and anything else a try-read copy; this chooses
			// which key and file set the download cleanup uses.
			boolean isFull = "true".equals(book.getmIsBook());
			deleteDownloadShelf(isFull, true, mDeleteBookID);
			mDeleteBookID = null;
		}
	}

	private void removeItemDataForMap(String productId){
		try{
			bookDataMap.remove(productId);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 删除下载相关数据
	 *
	 * @param cancelDown
	 */
	private void deleteDownloadShelf(boolean isFull,boolean cancelDown, String productId) {
		//1.删除cache中的书籍数据
		removeItemDataForMap(productId);
		// With the cancel flag set, the stored download record is read first: with no record the
		// status stays RESUME and no pause check passes, otherwise its status and total size are
		// used. When downloadHandle.isPauseDownloading is true for that status, the status goes
		// through handleFullDownload or handleTryReadDownload before the record is deleted.
		if (cancelDown) {
			Status status = Status.RESUME;
			long progress = downloadHandle.getBookStartPosition(isFull, productId);
			long totalSize = 0;
			boolean isPause = false;
			ShelfDownload sDownload = downloadService.getDownload(productId);
			if (sDownload != null) {
				totalSize = sDownload.totalSize;
				status = DownloadManager.Status.convert(sDownload.status);
				isPause = downloadHandle.isPauseDownloading(status);
			}
			if (isPause) {
				File bookDest = downloadHandle.getBookDest(isFull, productId);
				if (isFull) {
					handleFullDownload(productId, status, progress, totalSize, bookDest);
				} else {
					handleTryReadDownload(productId, status, progress, totalSize, bookDest);
				}
			}
		}

		// 执行删除
		downloadService.deleteDownloadShelf(productId, false);
	}


	/**
	 * 添加图标到桌面
	 *
	 * @param bookName
	 * @param image
	 * @param productId
	 * @param isBoughtBook
	 * @param bookDir
	 * @param bookReadProgress
	 */
	private void addShortcut(String bookName, Bitmap image, String productId,
			boolean isBoughtBook, String bookDir, String bookReadProgress) {
		// The launcher install broadcast carries the name, the icon and a launch intent for
		// EpubReaderActivity; duplicate false asks the launcher not to add a second copy. The
		// launch extras match those of beginBookReading.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, bookName);
		shortcut.putExtra("duplicate", false);
		String appClass = getPackageName() + ".epubreader.EpubReaderActivity";
		ComponentName comp = new ComponentName(getPackageName(), appClass);
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchIntent.setComponent(comp);
		Bundle bundle = new Bundle();
		bundle.putString("productid", productId);
		bundle.putString("book_name", bookName);
		bundle.putString("book_dir", bookDir);
		bundle.putString("book_read_progress", bookReadProgress);
		bundle.putBoolean("is_bought", isBoughtBook);
		launchIntent.putExtras(bundle);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, image);

		sendBroadcast(shortcut);
	}

	private void delShortcut(String bookName) {
		// The shortcut to remove is matched by name and by a launch intent for the reader
		// component, without the book extras.
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, bookName);
		String appClass = getPackageName() + ".epubreader.EpubReaderActivity";
		ComponentName comp = new ComponentName(getPackageName(), appClass);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				new Intent(Intent.ACTION_MAIN).setComponent(comp));
		sendBroadcast(shortcut);
	}

	/**
	 * 清除书架的特定图书
	 *
	 * @param productID
	 */
	public void selectSeleteBook(String productID) {
		// Shows the success or failure tip.
		selectSeleteBook(productID, true);
	}


	public void deleteTryReadBookBefore(String bookdir) {
		deleteBook(bookdir);
	}

	/**
	 * 根据书籍id删除书架中的特定图书
	 *
	 * @param productID
	 */
	public void selectSeleteBook(String productID, boolean tip) {
		// A null id is ignored; an id not on the shelf shows a failure tip and changes nothing.
		// Otherwise bookmarks, files and the store row are removed before the list entry, and the
		// grid is refiltered.
		if (productID != null) {
			ShelfBook book = null;
			for (int i = 0; i < mBookList.size(); i++) {
				if (productID.equals(mBookList.get(i).getmBookId())) {
					book = mBookList.get(i);
					break;
				}
			}
			if (book == null) {
				SystemLib
						.showTip(this, R.string.delete_item_book_fail);
				return;
			}
			SystemLib.showTip(this,
					R.string.delete_item_book_success);
			DangdangFileManager.deleteBookmark(this.getApplicationContext(),
					productID);
			deleteBook(book.getmBookDir());
			mBookStoreService.deleteBookById(productID);
			mBookList.remove(book);
			showBookListofSpecialCategoryAndQuery();
		}
	}

	static void deleteBook(String bookDir) {
		// Passes the folder to the preset-book record before the file manager deletes the folder
		// itself.
		mPresetbook.deletelocalbook(bookDir);
		DangdangFileManager.deleteBook(new File(bookDir));
	}

	public void moveToCategoryMenuFunction(TextView txtView){
		String bookId = getViewText(txtView);
		ShelfBook book = getBookByID(bookId);
		if(book == null){
			SystemLib.showTip(getApplicationContext(), R.string.shelf_category_nobook_onshelf);
		}else{
			// Books that are not fully downloaded cannot be moved into a category.
			if(book.getmDownProgress() < 1){
				SystemLib.showTip(getApplicationContext(), R.string.shelf_book_undownload_moveto_category);
			}else{
				 int currentType = book.getmBookTypeId();
				 // The current category is preselected by its index, or -1 (no checked item) when
				 // the book has none.
				 final String[] items = (String[]) getAllCategoryFromCache().toArray(new String[0]);
				 if (items.length != 0){
					 int pos = -1;
					 for(int i=0; i<items.length; i++){
						 if(currentType==getTypeIdByTypeName(items[i])){
							 pos = i;
							 break;
						 }
					 }
					 showCategoryDialog(bookId,pos,items);
				 }else{
					 SystemLib.showTip(getApplicationContext(),
							 R.string.shelf_no_category);
				 }
			}
		}
	}

	/**
	 * 获取所有分类信息
	 *
	 * @return
	 */
	public List<String> getAllCategoryFromCache() {
		List<String> catlist = new ArrayList<String>();
		for(int i=0; i<mContents.size(); i++){
			catlist.add(mContents.get(i).get(BOOK_CATEGORY));
		}
		return catlist;
	}

	public void showCategoryDialog(final String bookId,int pos,final String[] items){
		Builder cbuilder = new AlertDialog.Builder(this);
		cbuilder.setTitle(getString(R.string.search_choice));
		cbuilder.setSingleChoiceItems(items, pos, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// A choice applies at once, with no confirm button, and the tip includes
						// the chosen name.
						updateBookType(bookId,getTypeIdByTypeName(items[whichButton]));
						showBookListofSpecialCategoryAndQuery();
						SystemLib.showTip(getApplicationContext(), String.format(
								getResources().getString(
										R.string.shelf_category_succeed),
								items[whichButton]));
						dialog.dismiss();
					}
				});
		cbuilder.create().show();
	}

	public void updateBookType(String bookid, int typeid) {
		// Updates the first matching entry in memory, then persists; the store update runs even
		// when the id is not on the shelf.
		for (int i = 0; i < mBookList.size(); i++) {
			if (bookid.equals(mBookList.get(i).getmBookId())) {
				mBookList.get(i).setmBookTypeId(typeid);
				break;
			}
		}
		mBookStoreService.updateBookTypeById(bookid, typeid);
	}

	public ShelfBook getBookByID(String productID) {
		// Linear search over mBookList; returns null for a null id or one not on the shelf.
		if (productID != null) {
			ShelfBook book = null;
			for (int i = 0; i < mBookList.size(); i++) {
				if (productID.equals(mBookList.get(i).getmBookId())) {
					return mBookList.get(i);
				}
			}
			return book;
		}
		return null;
	}

	public void shareMenuFunction(TextView txtView){
		if (txtView != null) {
			ShelfBook book = getBookByID(getViewText(txtView));
			if (book != null) {
				String bookName = book.getmTitle();
				String productId = book.getmBookId();
				// For a book the preset-book record recognizes, the "has_key_" text is removed
				// from the id before it goes into the shared product link.
				if (mPresetbook.checkPrestBook(productId)) {
					productId = productId.replace("has_key_", "");
				}
				DROSUtility.share(this, bookName,
						"http://product.bookstore.example/product.aspx?product_id="
								+ productId);
			} else {
				SystemLib.showTip(getApplicationContext(),
						R.string.shelf_category_nobook_onshelf);
			}
		}
	}

	/**
	 * 阅读书架中的书籍
	 *
	 * @param book
	 */
	protected void readBookShelfBook(ShelfBook book) {
		if (book != null) {
			Float progress = book.getmDownProgress();
			// Opens only books whose progress is at least 1, and only while no delete-all or
			// first-launch cleanup runs; other taps are ignored.
			if (progress != null && !(progress < 1.0f)) {
				if(!mDeletingAll&&!sIsFirstLogin){
					String productId = book.getmBookId();
					String bookName = book.getmTitle();
					String bookDir = book.getmBookDir() + File.separator+ productId + ".epub";
					String bookReadProgress = book.getmReadProgress();
					boolean isBoughtBook = "true".equals(book.getmIsBook());
					beginBookReading(productId, bookName, bookDir, isBoughtBook,
							bookReadProgress);
				}
			}
		}
	}

	/**
	 * 根据参数植入Intent
	 *
	 * @param productId
	 * @param bookName
	 * @param bookDir
	 * @param isBoughtBook
	 * @param bookReadProgress
	 */
	protected void beginBookReading(String productId, String bookName,
			String bookDir, boolean isBoughtBook, String bookReadProgress) {
		Intent startReadIntent = new Intent(this, EpubReaderActivity.class);
		startReadIntent.putExtra("productid", productId);
		startReadIntent.putExtra("book_name", bookName);
		startReadIntent.putExtra("book_dir", bookDir);
		startReadIntent.putExtra("is_bought", isBoughtBook);
		startReadIntent.putExtra("book_read_progress", bookReadProgress);
		// The built-in help book is flagged with an extra for the reader.
		if ("help".equals(productId)) {
			startReadIntent.putExtra("is_help", true);
		}
		startActivity(startReadIntent);
	}

	/**
	 * 跳转到未下载书籍界面
	 */
	protected void openUndownloadBookActivity() {
		Intent intent = new Intent(this, BookShelfUndownloadActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳转到书城
	 */
	protected void openBookStore() {
		Intent intent = new Intent(this, BookStoreActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
	}

	public void setBookShelfCategoryViewSrc() {
		// The icon reflects the panel state read before the toggle animation runs.
		if (!BookShelfCenterView.mState) {
			mCategoryImgView.setImageResource(R.drawable.bookshelf_bottom_category_btn);
		} else {
			mCategoryImgView.setImageResource(R.drawable.bookshelf_bottom_category_default);
		}
	}

	/**
	 * 搜索EditText
	 */
	private EditText mSearchEdit;
	/**
	 * 当前分类名称 TextView
	 */
	private TextView mCategoryShow;

	@Override
	protected void createImpl(Bundle savedInstanceState) {
		this.setContentView(R.layout.hd_book_shelf);
		mGestureDetector = new GestureDetector(this);
		initValue();
		// The network tip is shown only for one configured channel id; mConfigManager must exist,
		// so this follows initValue.
		if (mConfigManager.getChannelId().equals("40073")) {
			netConnectWarringTip();
		}
		// initView creates mBookShelfAdapter, which initDownload needs for the download-button
		// listener, so this order is required.
		initView();
		initDownload();
		((DDAplication)getApplication()).addActivity(this);
	}

	public void initIntentFilter(){
		//广播加载需要删除的数据成功后 刷新页面数据
		initLoadingDownBookReceiver();
		// The refresh receiver is only built here and is registered in onResume; the download-all
		// and message receivers are registered now and stay until destoryImpl.
		initDownLoadAllBooksReceiver();
		initMsgReceiver();
	}

	public void initLoadingDownBookReceiver() {
		mDownbookOverReceiver = new DownbookOverReceiver();
		mDownbookOverFilter = new IntentFilter();
		mDownbookOverFilter.addAction(BROADCAST_NOTIFY_REFRESH_BOOK);
		mDownbookOverFilter.addAction(BROADCAST_NOTIFY_REFRESH_BOOK_UNBINDING);
	}

	public void initDownLoadAllBooksReceiver(){
		mDownloadAllBooksReceiver = new DownloadAllBooksReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("hd_download_allbooks_on_undownloadlist");
		registerReceiver(mDownloadAllBooksReceiver, filter);
	}

	private void initMsgReceiver(){
		mNewBookNumReceiver = new NewBookNumBroadcastReceiver();
		IntentFilter filter = new IntentFilter("ddReaderHD.intent.action.newprompt");
		filter.addAction("ddReaderHD.intent.action.newprompt.reset");
		registerReceiver(mNewBookNumReceiver, filter);
	}

	/**
	 * 初始化书架数据
	 */
	 public void initValue(){
		// Global helpers and mConfigManager come first because isFirstLogin, the last step, uses
		// both mConfigManager and mBookStoreService.
		initGlabalValue();
		mClearAllOrSynchronize = false;
		//初始化要加入的书籍渲染Dataview
		mBookList = new ArrayList<ShelfBook>();
		//获取推荐书籍
		mRecommendBookList = new ArrayList<SingleBook>();
		mBookStoreService = ShelfBookStoreService.getInstance(this);
		mBookTypeInfoService = new BookTypeInfoService(this);
		initCategoryValue();
		initIntentFilter();
		isFirstLogin();
	 }

	 public void initCategoryValue(){
		 mContents = new ArrayList<Map<String, String>>();
		 // Each stored type becomes a map row; the adapter binds only the name key to the item
		 // text view.
		 setCategoryListToContentList(mBookTypeInfoService.getAllBookType());
		 mCategoryAdapter = new SimpleAdapter(
					this,
					mContents,
					R.layout.hd_book_shelf_categoryview_item,
					new String[] { BookShelfActivity.BOOK_CATEGORY },
					new int[] { R.id.bookshelf_category_item_id });
	 }

	 public void initGlabalValue(){
		 mConfigManager = new ConfigManager(getApplicationContext());
		 mPresetbook = CheckPresetBook.getInstance();
		 DRUiUtility.getUiUtilityInstance().setContext(this);
		 DangdangFileManager.getFileManagerInstance().setContext(this);
		 new UninstallSpecialVersionApk(this);
	 }


	 private void initMsgValue(){
		DDAplication application = (DDAplication)getApplication();
		int num = application.getPromptNewBookNum();
		if(num > 0){
			// A badge message is sent only when there are unseen new books.
			Message msg = mHandler.obtainMessage(MSG_SM_UPDATEMSG);
			msg.arg1 = num;
			mHandler.sendMessage(msg);
		}
	 }

	 public void initView(){
		    mInflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
		    //左右区域滑动分类frame容器
		    mBookShelfCenterView = (BookShelfCenterView) findViewById(R.id.bookshelf_centerview);
		    //分类区域和书籍区域的滑动距离
		    BookShelfCenterView.MOVE_DISTANCE = DRUiUtility.getScreenWith() / 3;
		    mBookShelfBtn = findViewById(R.id.main_button_bookshelf);
		    mBookStoreBtn = findViewById(R.id.main_button_bookstore);
		    mBookStoreBtn.setOnClickListener(mClickListener);
		    mPersonBtn = findViewById(R.id.main_button_person);
		    mPersonBtn.setOnClickListener(mClickListener);
		    mUndownloadBtn = (ImageView) findViewById(R.id.bookshelf_undownload_viewbtn);
		    mUndownloadBtn.setOnClickListener(mClickListener);
			mProgressBarLayout = (RelativeLayout) findViewById(R.id.bookshelf_progress_layout);
			mProgressBarTip = (TextView) findViewById(R.id.bookshelf_progress_layout_tip);
			msgNumView = (TextView)findViewById(R.id.main_button_person_msg);
			// MOVE_DISTANCE, one third of the screen width (426 on a 1280-pixel screen), is set
			// above before initCategoryView uses it as the panel width. The category panel is
			// added before the content view, so the content lies on top and slides aside to
			// uncover it.
			initBottomView();
			initCategoryView();
			initContentView();
			initMsgValue();
	 }

	//初始化底部分类按钮和排序
	public void initBottomView(){
		mCategoryImgView = (ImageView) findViewById(R.id.bookshelf_bottom_category_imageview);
		mCategoryImgView.setOnClickListener(mClickListener);
		mSortDefault = (TextView)findViewById(R.id.bookshelf_sort_default);
		mSortDefault.setOnClickListener(mClickListener);
		mSortByTime = (TextView) findViewById(R.id.bookshelf_sort_bytime);
		mSortByTime.setOnClickListener(mClickListener);
		mSortByName = (TextView) findViewById(R.id.bookshelf_sort_byname);
		mSortByName.setOnClickListener(mClickListener);
	}
    //初始化中间显示view
	public void initContentView(){
		// Inflated without a parent, then added to the centre view at full size.
		mContentView = (BookShelfContentView) mInflater.inflate(R.layout.hd_book_shelf_contentview, null);
		//推荐位控件容器
	    mRecommandLayout  = (RelativeLayout) mContentView.findViewById(R.id.bookshelf_content_recommend_layout);
	    mSearchEdit = (EditText) mContentView.findViewById(R.id.bookshelf_content_search_edit);
	    mSearchEdit.addTextChangedListener(mSearchWatcher);
	    mSearchEdit.setOnKeyListener(mOnKeyListener);
	    mCategoryShow = (TextView) mContentView.findViewById(R.id.bookshelf_content_category_show);
	    // Initial focus goes to the category label rather than the search box.
	    mCategoryShow.requestFocus();
	    //书籍内容gridview控件容器
	    initBookShelfContentGridView();
	    initRecommendView();
	    RelativeLayout.LayoutParams centerlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    centerlp.addRule(RelativeLayout.CENTER_IN_PARENT);
	    //添加书架整体显示部分
	    mBookShelfCenterView.addView(mContentView, centerlp);

	}

	//初始化推荐listview
	public void initRecommendView(){
		//正在加载状态显示
		mRecommendLoadingLayout = (LinearLayout) mContentView.findViewById(R.id.bookshelf_recommend_loadingbar);
		//水平滚动
		mHorizontalScrollView = (HorizontalScrollView) mContentView.findViewById(R.id.bookshelf_recommend_horizontalscrollview);
		mBookShelfRecommendLayout = (BookShelfRecommendLayout) mContentView.findViewById(R.id.bookshelf_recommend_layout);
		mBookShelfRecommendAdapter = new BookShelfRecommendBookAdapter(this, mBookShelfRecommendLayout);
		mBookShelfRecommendAdapter.setmBookList(mRecommendBookList);
	}

	public void initBookShelfContentGridView(){
		mBookListGridView = (GridView) mContentView.findViewById(R.id.bookshelf_content_gridview);
		mBookShelfAdapter = new BookShelfBookAdapter(this,mBookListGridView);
		mBookShelfAdapter.setmBookList(mBookList);
		mBookListGridView.setAdapter(mBookShelfAdapter);
		mBookListGridView.setOnItemClickListener(mItemClickListener);
		mBookListGridView.setOnItemLongClickListener(mItemLongClickListener);
	}

	//分类扩展listview部分
	public void initCategoryView(){
		mCategoryView = (LinearLayout) mInflater.inflate(R.layout.hd_book_shelf_categoryview, null);
		mCategoryAddBtn = (Button) mCategoryView.findViewById(R.id.bookshelf_category_view_createbtn);
		mCategoryAddBtn.setOnClickListener(mClickListener);
		mAllCategory = (LinearLayout) mCategoryView.findViewById(R.id.shelf_all_category_book);
		mAllCategory.setOnClickListener(mClickListener);
		mCategoryListView = (ExpandListView) mCategoryView.findViewById(R.id.bookshelf_category_view_listview);
		mCategoryListView.setAdapter(mCategoryAdapter);
		// The panel is exactly MOVE_DISTANCE wide, matching how far the content slides.
		RelativeLayout.LayoutParams leftLP = new RelativeLayout.LayoutParams( BookShelfCenterView.MOVE_DISTANCE, RelativeLayout.LayoutParams.MATCH_PARENT);
		leftLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mBookShelfCenterView.addView(mCategoryView, leftLP);
		// Both list views share one click and one long-click listener that branch on the parent
		// id.
		mCategoryListView.setOnItemClickListener(mItemClickListener);
		mCategoryListView.setOnItemLongClickListener(mItemLongClickListener);
	}

	public void downloadAllBookList(){
		// Sets the sync flag before the request so delete-all is refused until the result arrives;
		// the success and failure branches of the result handling clear it.
		mClearAllOrSynchronize = true;
		sendCommand(GET_BUYBOOK_LIST, mPageIndex, UNDOWNLOAD_PAGE_SIZE);
	}

	/**获取推荐书籍列表*/
	public void initRecommendBookList(){
		// Requests PAGE_SIZE recommended books with the configured recommendation parameter.
		sendCommand(GETRECOMMENDBOOKLIST, mPageIndex, PAGE_SIZE,
				DangdangConfig.getEBookRecommend());
	}

	@Override
	public void onCommandResult(Command.CommandResult result) {
		RequestConstant.DangDang_Method action = result.getCommand().getAction();
		// A failed request shows the no-network tip; for recommendations the strip is hidden, and
		// for a sync the flag is cleared and the end is signalled so nothing stays waiting.
		if (result.getResultType() == CommandResult.ResultType.Success) {
			handleSuccessResult(result, action);
		} else {
			//解析网络错误类型
			sendMsg2Toast(R.string.personal_prompt_nonet);
			//获取推荐书籍
			if(GETRECOMMENDBOOKLIST.equals(action)){
				mDownloadHandler.sendEmptyMessage(MSG_HIDE_RECOMMEND_LAYOUT);
			}
			else if(GET_BUYBOOK_LIST.equals(action)){
				mClearAllOrSynchronize = false;
				mDownloadHandler.sendEmptyMessage(MSG_WHAT_SYNC_FINISH);
			}
		}
	}

	private void handleSuccessResult(CommandResult result,DangDang_Method action){
		Command.ResultExpCode resultCode = result.getResultCode();
		// A delivered result can still carry a failed status; each action then has its own failure
		// handling, and error code "1" on a full-book key is treated as a bad login token.
		if(resultCode.getResultStatus()){
			Object obj = result.getResult();
			//获取推荐书籍
			if(GETRECOMMENDBOOKLIST.equals(action)){
				getBookshelfRecommendBookListSuccess(obj);
			}else if(GET_FULLBOOK_CERTIFICATE.equals(action)){
				successCommandForGetFullReadKey(result,obj);
			}else if(GET_BUYBOOK_LIST.equals(action)){
				successCommandForGetBuyBookList(result,obj);
			}else if(GET_READBOOK_CERTIFICATE.equals(action)){
				successCommandForGetTryReadKey(result,obj);
			}
		}else{
			//判断操作异常
			if(GETRECOMMENDBOOKLIST.equals(action)){
				sendMsg2Toast(R.string.personal_prompt_0);
				mDownloadHandler.sendEmptyMessage(MSG_HIDE_RECOMMEND_LAYOUT);
			}else if(GET_FULLBOOK_CERTIFICATE.equals(action)){
				int resid = R.string.downloadfailed;
				if ("1".equals(resultCode.errorCode)) {
					resid = R.string.bookinfo_token_bad;
					handleTokenBad();
				}
				sendMsg2Toast(resid);
			}else if(GET_BUYBOOK_LIST.equals(action)){
				mDownloadHandler.sendEmptyMessage(MSG_WHAT_SYNC_FINISH);
				mClearAllOrSynchronize = false;
				sendMsg2Toast(R.string.sync_failed);
			}else if(GET_READBOOK_CERTIFICATE.equals(action)){
				 sendMsg2Toast(R.string.downloadfailed);
			}
		}
	}
	private void handleTokenBad() {
		processTokenBad();
	}
	private void getBookshelfRecommendBookListSuccess(Object obj){
		// Replaces the list wholesale and posts the refresh so the adapter and layout change on
		// the UI thread.
		DataListHolder holder = (DataListHolder) obj;
		mRecommendBookList = (List<SingleBook>) holder.datas;
		mBookShelfRecommendAdapter.setmBookList(mRecommendBookList);
		mHandler.sendEmptyMessage(MSG_UPDATE_RECOMMEND_BOOKLIST);
	}

	private void handleMsgForRefreshRecommendBookList(){
		// The loading bar is hidden and the scroll view shown only after the views are rebuilt
		// from the adapter.
		mBookShelfRecommendAdapter.notifyDataSetChanged();
		mBookShelfRecommendLayout.setmAdapter(mBookShelfRecommendAdapter);
		mBookShelfRecommendLayout.addRecommendView();
		mRecommendLoadingLayout.setVisibility(View.GONE);
		mHorizontalScrollView.setVisibility(View.VISIBLE);
	}

	private void isFirstLogin() {
		//检查是否第一次登陆
		SharedPreferences sp = this.getSharedPreferences(BOOK_SHELF_PREFERENCE,
				Context.MODE_PRIVATE);
		// A missing preference reads as false, so the first run sees sIsFirstLogin true. It then
		// records whether the sdcard was mounted as both the initial and the current data
		// location, saves the flag at once, and starts the cleanup that wipes leftover files and
		// rows.
		sIsFirstLogin = !sp.getBoolean(PREFERENCE_KEY_NOT_FIRST, false);
		if(sIsFirstLogin){
			boolean initDataInSdcard = DangdangFileManager.checkMounted();
			mConfigManager.setInitInSdcard(initDataInSdcard);
			mConfigManager.setCurrentDataInSdcard(initDataInSdcard);
			Editor editor = sp.edit();
			editor.putBoolean(PREFERENCE_KEY_NOT_FIRST, true);
			editor.commit();
			FirstDeleteAllBook  task = new FirstDeleteAllBook();
			task.execute("");
		}
	}
	private void initDownload(){
		IntentFilter mDownloadFilter = new IntentFilter();
		mDownloadFilter.addAction(ACTION_DOWNLOAD_TRYREAD);
		mDownloadFilter.addAction(ACTION_DOWNLOAD_FULLREAD);
		// Try-read and full-book download requests arrive as broadcasts carrying the product id
		// and book json.
		registerReceiver(mDownloadReceiver, mDownloadFilter);
		// Listener for the book module returned by initDownloadModule; removed in destoryImpl.
		registerDownloadListener(mDModule, mDownloadListener);
		mBookShelfAdapter.setDownloadButtonlistener(mDownloadButtonOcl);
		downloadHandle = DownloadBookHandle.getHandle(getApplicationContext());
		downloadService = new DownloadService(getApplicationContext());
	}


	/**
	 * 开启线程获取已下载图书列表
	 */
	public void loadDownBook() {
		// The list is emptied right away; the adapter is pointed at it now only in the unfiltered
		// view, otherwise the old filtered list stays visible until the task ends.
		mBookList.clear();
		String inputContent = getCurrentSearchEditContent();
		String itemValue = getCurrentCategoryName();
		boolean alltype = itemValue.equals(getString(R.string.shelf_category_all));
		if (alltype && "".equals(inputContent)) {
			mBookShelfAdapter.setmBookList(mBookList);
			mBookShelfAdapter.notifyDataSetChanged();
		}
		if(mAsyncLoadDownBook!=null){
			// A previous load that is still running keeps going but stops adding books, so two
			// loads never fill the list twice.
			mAsyncLoadDownBook.mNeedAdd = false;
		}
		mAsyncLoadDownBook = new AsyncLoadDownBook();
		mAsyncLoadDownBook.execute("");
	}

	private AsyncLoadDownBook mAsyncLoadDownBook;

	public interface ActionCallBack{
		void doAction(Object obj);
	}
	/**
	 * 加载本地书籍
	 *
	 */
	class AsyncLoadDownBook extends
			AsyncTask<String, ShelfBook, ShelfBook>
			implements ActionCallBack {

		private boolean mNeedAdd = true;

		@Override
		protected ShelfBook doInBackground(String... params) {
			// The file manager reads the stored books in mSortType order and hands each to
			// doAction; the task itself returns nothing.
			DangdangFileManager.getAllDownbookAfter(getApplicationContext(), mBookStoreService, mSortType, this);
			return null;
		}

		@Override
		protected void onProgressUpdate(ShelfBook... values) {
			if(mNeedAdd&&values != null){
				for(int i=0;i<values.length;i++){
					// Books under an sdcard path are skipped while external storage is unmounted;
					// others are always added.
					if(!values[i].getmBookDir().contains("/sdcard") || DangdangFileManager.checkMounted()){
						addBook(values[i]);
					}
				}
			}
		}

		protected void onPostExecute(ShelfBook result) {
			mBookShelfAdapter.setmBookList(mBookList);
			mBookShelfAdapter.notifyDataSetChanged();
			showBookListofSpecialCategoryAndQuery();
			// Clears the field only if no newer load has replaced this task.
			if (mAsyncLoadDownBook == this) {
				mAsyncLoadDownBook = null;
			}
		}

		@Override
		public void doAction(Object obj) {
			if(obj != null){
				ShelfBook sBook = (ShelfBook)obj;
				// Runs on the worker thread: a stored download status, when present, replaces the
				// book's status before the book is published to the UI thread.
				String status = downloadService.getStatusByIndentityId(sBook.getmBookId());
				if(Utils.checkStr(status)){
					sBook.setmStatus(DownloadManager.Status.convert(status));
				}
				publishProgress(sBook);
			}
		}
	}

	/**
	 * 设置分类数据
	 * @param list
	 */
	public void setCategoryListToContentList(List<BookTypeInfo> list){
		for(BookTypeInfo info : list){
			setCategoryToContentList(info);
		}
	}

	public void setCategoryToContentList(BookTypeInfo info){
		Map<String, String> map = new HashMap<String, String>();
		map.put(BOOK_CATEGORY_ID, ""+info.getTypeId());
		map.put(BookShelfActivity.BOOK_CATEGORY, info.getTypeName());
		mContents.add(map);
	}

	/**
	 * 删除书架中重复的图书
	 *
	 * @param bookid
	 */
	public void removeDuplicateItem(String bookid) {
		// Removes only the first entry with that id; addBook calls this first, so a reload
		// replaces a book instead of duplicating it.
		for (int i = 0; i < mBookList.size(); i++) {
			if (bookid.equals(mBookList.get(i).getmBookId())) {
				mBookList.remove(mBookList.get(i));
				break;
			}
		}
	}

	/**
	 * 添加图书到书架列表
	 *
	 * @param book
	 */
	public void addBook(ShelfBook book) {
		removeDuplicateItem(book.getmBookId());
		updateBookDownProgress(book);
		mBookList.add(book);
		// Also refreshes the id index used by download callbacks and clears the deleted marker for
		// this id.
		putBookData(book);
		mBookShelfAdapter.notifyDataSetChanged();
	}

	public void updateBookDownProgress(ShelfBook book) {
		// Progress starts at 1 and drops only when the file size differs from the stored size. An
		// unknown stored size (below 1) becomes Integer.MAX_VALUE and a negative file size becomes
		// 0; for example, 500 bytes of a 1000-byte book gives 0.5, while a record with no size and
		// a 500-byte file gives about 2.3e-7.
		book.setmDownProgress(1f);
		long contentLength = mBookStoreService.getBookSizeByBookId(book.getmBookId());
		if(contentLength < 1){
			contentLength =Integer.MAX_VALUE;
		}
		int bookSize = DangdangFileManager.getEpubBookSize(book.getmBookDir(),book.getmBookId());
		if(bookSize < 0){
			bookSize = 0;
		}
		if(bookSize !=contentLength){
			book.setmDownProgress(bookSize * 1.0f / contentLength);
		}
	}


	private void putBookData(ShelfBook book){
		try{
			// Removing before putting keeps one entry per id; errors are printed and ignored.
			if(bookDataMap.containsKey(book.getmBookId())){
				bookDataMap.remove(book.getmBookId());
			}
			bookDataMap.put(book.getmBookId(), book);
			reSetAlreadyDeleteProductId(book.getmBookId());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void reSetAlreadyDeleteProductId(String productId){
		// A book added again under the deleted id has its callbacks applied again.
		if(productId.equals(mAlreadyDeleteProductId)){
			mAlreadyDeleteProductId = null;
		}
	}

	/**
	 * 根据书籍id返回书籍的所属分类
	 *
	 * @param bookid
	 * @return
	 */
	public int getBookTypeByBookId(String bookid) {
		// Returns 0, no category, when the id is not on the shelf.
		int type = 0;
		for (int i = 0; i < mBookList.size(); i++) {
			ShelfBook book = mBookList.get(i);
			if (book.getmBookId().equals(bookid)) {
				type = book.getmBookTypeId();
				break;
			}
		}
		return type;
	}

	/**
	 * 返回一部分书籍数据
	 * @param bookid
	 *             书籍ID
	 * @param typeid
	 *             书籍分类ID
	 * @param userid
	 *             用户名
	 * @param bookdowntype
	 *             书籍类型：1：试读；2：全本
	 * @param bookdir
	 *             书籍存储地址,根据SDcard状态判断
	 * @param bookjson
	 *             下载书籍后的Json
	 * @return
	 */
	public ShelfBookStore getPartBookInfo(String bookid, int typeid,
			String userid, int bookdowntype, String bookdir, String bookjson,
			long downloadtime) {
		ShelfBookStore store = new ShelfBookStore();
		store.setmBookId(bookid);
		store.setmBookTypeId(typeid);
		store.setmUserId(userid);
		store.setmBookDownType(bookdowntype);
		store.setmBookDir(bookdir);
		store.setmBookJson(bookjson);
		try {
			// Cover, author and publish date default to empty strings, but bookName is required;
			// if it is missing, the JSONException is caught and later fields stay unset, while id,
			// type, user, path, raw json and time are always filled. Pinyin forms of author and
			// name are stored alongside.
			JSONObject json = getJSONObjectFromStr(bookjson);
			store.setmCoverUrl(json.optString("cover", ""));
			store.setmAuthor(json.optString("author", ""));
			store.setmAuthorPinyin(Utils.getPingYin(store.getmAuthor()));
			store.setmBookName(json.getString("bookName"));
			store.setmBookNamePinyin(Utils.getPingYin(store.getmBookName()));
			store.setmPublishDate(json.optString("publishDate", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		store.setmDownLoadTime(downloadtime);
		return store;
	}

	/**
	 * 将字符串转为jsonobject
	 *
	 * @param jsonStr
	 * @return
	 * @throws JSONException
	 */
	public JSONObject getJSONObjectFromStr(String jsonStr) throws JSONException {
		JSONObject json = new JSONObject(jsonStr);
		return json;
	}

	final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the UI thread for the two download actions registered in initDownload; any
			// other action is ignored.
			String action = intent.getAction();
			String productId = intent.getStringExtra(KEY_INTENT_DOWNLOAD_PID);
			String jsondata = intent.getStringExtra(KEY_INTENT_DOWNLOAD_JSON);
			printLog("[mDownloadReceiver: productId=" + productId+ ", jsondata=" + jsondata + "]");
			if (ACTION_DOWNLOAD_TRYREAD.equals(action)) {
				getTryReadKeyBefore(productId, jsondata);
			} else if (ACTION_DOWNLOAD_FULLREAD.equals(action)) {
				getFullReadKeyBefore(productId, jsondata);
			}
		}
	};

	/**
	 * 更新bookstore表在去索要reader试读密钥前的数据
	 *
	 * @param productId
	 * @param jsondata
	 */
	private void getTryReadKeyBefore(String productId, String jsondata) {
		// The try-read record is replaced: the old row and local files go first, then a partial
		// row under the default user with download type 1 is saved, and only then is the key
		// requested.
		File bookDest = downloadHandle.getBookDest(false, String.valueOf(productId));
		// 删除书籍记录
		mBookStoreService.deleteBookById(productId);
		// 删除本地
		deleteTryReadBookBefore(bookDest.getParent());
		// 保存不完整的书籍信息
		mBookStoreService.saveBookPart(getPartBookInfo(productId,
				getBookTypeByBookId(productId), DANGDANG_DEFAULT_USER, 1, bookDest.getParent(), jsondata, new Date().getTime()));
		getTryReadKey(productId, jsondata);
	}

	/**
	 * 获取试读密钥
	 *
	 * @param productId
	 * @param jsondata
	 */
	private void getTryReadKey(String productId, String jsondata) {
		try{
			String channelId = mConfigManager.getChannelId();
			String clientVersionNo = mConfigManager.getVersionName();
			String serverVersionNo = mConfigManager.getServerVesion();
			String activityId = mConfigManager.getActivityId();
			String key = mConfigManager.getPublicKey();
			String deviceSerialNo = mConfigManager.getDeviceId();
			// The product id goes first because successCommandForGetTryReadKey reads it back as
			// parameter 0. An exception while reading the configuration is printed and no request
			// is sent.
			sendCommand(GET_READBOOK_CERTIFICATE, productId, key,
					"androidpad", deviceSerialNo,
					channelId, clientVersionNo,
					serverVersionNo, activityId);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 更新bookstore表在去索要reader全本密钥前的数据
	 *
	 * @param productId
	 * @param jsondata
	 */
	private void getFullReadKeyBefore(String productId, String jsondata) {
		// Full books keep their local files: only the row is replaced, saved under the current
		// account with type 2, and the old download record is removed before the key request.
		File bookDest = downloadHandle.getBookDest(true, String.valueOf(productId));
		// 删除之前的不完整的书籍信息
		mBookStoreService.deleteBookById(productId);
		// 保存不完整的书籍信息
		mBookStoreService.saveBookPart(getPartBookInfo(productId,
				getBookTypeByBookId(productId), mAccountManager.getUsername(), 2, bookDest.getParent(), jsondata, new Date().getTime()));
		downloadService.deleteDownloadShelf(productId, true);
		getFullReadKey(productId, jsondata);
	}


	/**
	 * 发送命令获取全本密钥。
	 * @param productId
	 * @param jsondata
	 */
	private void getFullReadKey(String productId, String jsondata) {
		// 发送命令
		String channelId = mConfigManager.getChannelId();
		String clientVersionNo = mConfigManager.getVersionName();
		String serverVersionNo = mConfigManager.getServerVesion();
		String activityId = mConfigManager.getActivityId();
		// As with the try-read key, parameter 0 must be the product id for the result handler.
		sendCommand(GET_FULLBOOK_CERTIFICATE, productId,
				channelId, clientVersionNo, serverVersionNo, activityId);
	}


	/**
	 * 处理Tryread下载
	 *
	 * @param productId
	 * @param status
	 * @param progress
	 * @param totalSize
	 * @param bookDest
	 * @return
	 */
	private Download handleTryReadDownload(String productId,
			Status status, long progress, long totalSize, File bookDest) {
		Download download = null;
		//获取参数
		String channelId = mConfigManager.getChannelId();
		String clientVersionNo = mConfigManager.getVersionName();
		String serverVersionNo = mConfigManager.getServerVesion();
		String activityId = mConfigManager.getActivityId();
		String version = mConfigManager.getVersionName();
		String deviceSerialNo = mConfigManager.getDeviceId();
		// Works as a toggle: an active or queued download is paused, and an unstarted, failed or
		// paused one is shown as PENDING and started from progress. Any other status, such as WAIT
		// or FINISH, leaves the download alone and returns null.
		switch (status) {
			case DOWNLOADING:
			case RESUME:
			case PENDING:
				download = pauseDownload(GET_READBOOK_FILE, productId, "androidpad", deviceSerialNo,
						version, channelId, clientVersionNo, serverVersionNo,
						activityId, progress, totalSize, bookDest);

			break;
			case UNSTART:
			case FAILED:
				sendMsg2UpdateStatus(productId, Status.PENDING);
				download = startDownload(GET_READBOOK_FILE, productId, "androidpad", deviceSerialNo,
						version, channelId, clientVersionNo, serverVersionNo,
						activityId, progress, totalSize, bookDest);
				break;
			case PAUSE:
				sendMsg2UpdateStatus(productId, Status.PENDING);
				download = startDownload(GET_READBOOK_FILE, productId, "androidpad", deviceSerialNo,
						version, channelId, clientVersionNo, serverVersionNo,
						activityId, progress, totalSize, bookDest);
				break;
		}
		return download;
	}

	/**
	 * 处理FullRead下载
	 *
	 * @param productId
	 * @param status
	 * @param progress
	 * @param totalSize
	 * @param bookDest
	 * @return
	 */
	private Download handleFullDownload(String productId, Status status,
			long progress, long totalSize, File bookDest) {
		Download download = null;
		//获取参数
		String channelId = mConfigManager.getChannelId();
		String clientVersionNo = mConfigManager.getVersionName();
		String serverVersionNo = mConfigManager.getServerVesion();
		String activityId = mConfigManager.getActivityId();
		String version = mConfigManager.getVersionName();
		// Same toggle as the try-read case, but with the full-book file request, which takes no
		// device serial.
		switch (status) {
			case DOWNLOADING:
			case RESUME:
			case PENDING:
				download = pauseDownload(GET_BOOKFILE, productId, version, channelId, clientVersionNo,
						serverVersionNo, activityId, progress, totalSize, bookDest);
				break;
			case UNSTART:
			case FAILED:
				sendMsg2UpdateStatus(productId, Status.PENDING);
				download = startDownload(GET_BOOKFILE, productId, version, channelId, clientVersionNo,
						serverVersionNo, activityId, progress, totalSize, bookDest);
				break;
			case PAUSE:
				sendMsg2UpdateStatus(productId, Status.PENDING);
				download = startDownload(GET_BOOKFILE, productId, version, channelId, clientVersionNo,
						serverVersionNo, activityId, progress, totalSize, bookDest);
				break;
		}
		return download;
	}

	/**
	 * 排序
	 * @param list
	 * @return
	 */
	private Comparator<ShelfBook> sortComparator = new SingleBookComparator();
	public ArrayList<ShelfBook> sortBookList(ArrayList<ShelfBook> list) {
		Collections.sort(list, sortComparator);
		return list;
	}

	/**
	 * 返回已排序的书籍List，如果不需要排序则返回原List
	 * @param list 书籍List
	 * @return
	 */
	public ArrayList<ShelfBook> getSortedBookList(ArrayList<ShelfBook> list) {
		// The default order is left as read from storage; other types are sorted in place.
		if (mSortType != ShelfBookStoreService.SORT_BY_DEFAULT_TYPE) {
			list = sortBookList(list);
		}
		return list;
	}

	private class SingleBookComparator implements
			Comparator<ShelfBook> {
		@Override
		public int compare(ShelfBook book1, ShelfBook book2) {
			int compareTo = 0;
			// Name order compares pinyin forms ascending; date order compares publish-date strings
			// in reverse, so "2012-05-01" sorts before "2011-12-31". Any other type returns 0,
			// which keeps the current order under the stable sort.
			if (mSortType == ShelfBookStoreService.SORT_BY_BOOKNAME_TYPE) {
				String name1 = book1.getmTitle();
				String name2 = book2.getmTitle();
				compareTo = Utils.getPingYin(name1).compareTo(
						Utils.getPingYin(name2));
			} else if (mSortType == ShelfBookStoreService.SORT_BY_DATE_TYPE) {

				String date1 = book1.getmPublishDate();
				String date2 = book2.getmPublishDate();
				compareTo = date2.compareTo(date1);
			}
			return compareTo;
		}
	}

	private ArrayList<ShelfBook> saveDownloadBookInfo(List<SingleBook> sBooks) {
		ArrayList<ShelfBook> tmpBookList = new ArrayList<ShelfBook>();
		int num = 0;
		for (SingleBook book : sBooks) {
			// Only bought books with no full-type row are processed; books already recorded are
			// skipped. Each gets a partial row and an UNSTART shelf entry, but key requests start
			// only for the first SYNCHRONIZED_NUM of them: with 25 missing books, all 25 are
			// recorded and 10 keys are requested.
			ShelfBookStore store = mBookStoreService.getBookByIdAndBookDownType(
					book.productId, 2);
			if (store == null) {
				mBookStoreService.deleteBookById(book.productId);
				String bookdir = DangdangFileManager.getFullProductDir(
						BookShelfActivity.this, book.productId, mAccountManager.getUsername());
				long downloadtime = new Date().getTime();
				boolean save = mBookStoreService
						.saveBookPart(getPartBookInfo(book.productId,
								getBookTypeByBookId(book.productId),
								mAccountManager.getUsername(), 2, bookdir, book.jsonStr, downloadtime));
				if (save) {
					ShelfBookStore tStore = new ShelfBookStore(book.productId,
							getBookTypeByBookId(book.productId), mAccountManager.getUsername(),
							0L, 0.0f, 2, 0, bookdir, book.cover, book.author,
							Utils.getPingYin(book.author), book.bookName,
							Utils.getPingYin(book.bookName), book.publishDate, book.jsonStr, downloadtime, 0L, 0L);
					ShelfBook sBook = DangdangFileManager.getShelfBookAfter(tStore, this);
					reShelfBook(sBook,Status.UNSTART,true);
					updateBookDownProgress(sBook);
					tmpBookList.add(0,sBook);
					putBookData(sBook);
				}
				if (num < SYNCHRONIZED_NUM) {
					getFullReadKeyBefore(book.getProductId(), book.getJsonStr());
					num ++;
				}
			}
		}
		return tmpBookList;
	}


	/**
	 * 获取已购书籍列表成功
	 *
	 * @param result
	 * @param object
	 */
	private void successCommandForGetBuyBookList(CommandResult result,
			Object object) {
		DataListHolder holder = (DataListHolder) object;
		// The whole sync runs inside the result callback, after which the flag is cleared and the
		// end is signalled.
		List<SingleBook> sBooks = (List<SingleBook>) holder.datas;
		saveDownloadBookInfo(sBooks);
		mClearAllOrSynchronize = false;
		mDownloadHandler.sendEmptyMessage(MSG_WHAT_SYNC_FINISH);
		sendMsg2Toast(R.string.sync_finish);
	}

	private ShelfBook reShelfBook(ShelfBook sBook,Status status,boolean isFull){
		if(sBook != null){
			// isFull is stored as the string "true" or "false", matching the string checks
			// elsewhere.
			sBook.setmStatus(status);
			sBook.setmIsBook(String.valueOf(isFull));
		}
		return sBook;
	}

	public int getTypeIdByTypeName(String typename) {
		// Returns 0 when no category has that name, which covers the all-books label and equals
		// the no-category id; the first match wins.
		int k=0;
		for (int i = 0; i < mContents.size(); i++) {
			Map<String, String> map = mContents.get(i);
			if (typename.equals(map.get(BookShelfActivity.BOOK_CATEGORY))){
				k = Integer
						.parseInt(map.get(BookShelfActivity.BOOK_CATEGORY_ID));
				break;
			}
		}
		return k;
	}

	/**
	 * Applies download updates on the UI thread; listener callbacks and command results send
	 * messages here instead of touching views.
	 */
	final Handler mDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_UPDATE_PROGRESS:
				// arg1 and arg2 are the byte counts cast to int by onDownloading.
				handleUpdateProgress(msg.obj, msg.arg1, msg.arg2);
				break;

			case MSG_WHAT_UPDATE_STATUS:
				// The status travels in obj and the product id in the data bundle.
				Status status = (Status) msg.obj;
				Bundle data = msg.getData();
				Object productId = data.get(MSG_KEY_PRODUCTID);
				updateDownloadBtnStatus(productId,status);
				break;
				case MSG_HIDE_RECOMMEND_LAYOUT:
					mRecommandLayout.setVisibility(View.GONE);
					break;
			case MSG_WHAT_ADDBOOK2LISTVIEW:
				addBook((ShelfBook)msg.obj);
				break;
			case MSG_WHAT_NOTIFY_ADAPTER:
				mBookShelfAdapter.notifyDataSetChanged();
				break;
			case MSG_WHAT_SYNC_FINISH://同步完成
				sendBroadcastToUnDownload();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * obtainMessage reuses a pooled Message; the id goes in its data bundle because obj holds the
	 * status.
	 */
	private void sendMsg2UpdateStatus(String productId, Status status) {
		Message msg = mDownloadHandler.obtainMessage();
		msg.what = MSG_WHAT_UPDATE_STATUS;
		msg.obj = status;
		msg.getData().putString(MSG_KEY_PRODUCTID, productId);
		mDownloadHandler.sendMessage(msg);
	}

	public boolean isCurrentUserEqualsBookUser(String bookid){
		boolean result = true;
		// Without a valid token every book passes. With one, a book stored under a different named
		// account is refused with a tip, while default-user books pass for anyone.
		if(mAccountManager.checkTokenValid()){
			ShelfBookStore store = mBookStoreService.getBookById(bookid);
			if(!store.getmUserId().equals(DANGDANG_DEFAULT_USER) && !mAccountManager.getUsername().equals(store.getmUserId())){
				result = false;
				SystemLib.showTip(getApplicationContext(), R.string.user_authority_error);
			}
		}
		return result;
	}
	/**
	 * 获取试读key
	 * @param result
	 * @param object
	 */
	private void successCommandForGetTryReadKey(CommandResult result,
			Object object) {
		// Parameter 0 is the product id that getTryReadKey passed first. Once the key is saved,
		// the download starts from 0 as UNSTART, so the switch starts it and returns a non-null
		// Download; the record is saved as PENDING before other screens are told.
		String productId = (String) result.getCommand().getParameters()[0];
		byte[] keydata = (byte[]) object;
		if(downloadHandle.saveBookKey(false, productId, keydata)){
			//保存keydata后，进入下载方法
			File bookDest = downloadHandle.getBookDest(false, String.valueOf(productId));
			long progress = 0;
			long totalSize=0;
			String bookJson = downloadHandle.getBookJson(bookDataMap,productId);
			Status status = Status.UNSTART;
			Download download = handleTryReadDownload(productId, status,
					progress, totalSize, bookDest);
			status = Status.PENDING;
			downloadService.saveDownload(productId, download.getUrl(), bookDest
					.getAbsolutePath(), progress, totalSize, status.getStatus(), bookJson,
					mAccountManager.getUsername(), DType.BOOK_FULL);
			printLog("            TryRead saveDownload productId="+productId);
			notifyAddDownloadSuccess(productId);
		}else{
			sendMsg2Toast(R.string.downloadfailed);
		}
	}

	/**
	 * 获取全本Key
	 *
	 * @param result
	 * @param object
	 */
	private void successCommandForGetFullReadKey(CommandResult result,
			Object object) {
		String productId = (String) result.getCommand().getParameters()[0];
		byte[] keydata = (byte[]) object;
		if(downloadHandle.saveBookKey(true, productId, keydata)){
			//保存keydata后，进入下载方法
			long progress = downloadHandle.getBookStartPosition(true,productId);
			long totalSize=0;
			ShelfDownload sDownload = downloadService.getDownload(productId);
			if(sDownload != null){
				totalSize = sDownload.totalSize;
			}
			File bookDest = downloadHandle.getBookDest(true, String.valueOf(productId));
			String bookJson = downloadHandle.getBookJson(bookDataMap,productId);
			Status status = Status.UNSTART;
			Download download = handleFullDownload(productId, status, progress,
					totalSize, bookDest);
			status = Status.PENDING;
			if(sDownload == null) {
				downloadService.saveDownload(productId, download.getUrl(), bookDest
						.getAbsolutePath(), progress, totalSize, status.getStatus(), bookJson,
						mAccountManager.getUsername(), DType.BOOK_FULL);
			}
			printLog("            Full saveDownload productId="+productId);
			notifyAddDownloadSuccess(productId);
		}else{
			sendMsg2Toast(R.string.downloadfailed);
		}
	}


	private void notifyAddDownloadSuccess(String productId) {
		// Tells other screens that a download was queued for this id.
		String action = "hd.dangdang.action.addDownload.success";
		String keyPid = "key_add_download_productid";
		Intent intent = new Intent(action);
		intent.putExtra(keyPid, productId);
		sendBroadcast(intent);
	}

	private void processClickForDownload(String productId,Status status,boolean hasFull){
		// For a full book whose stored status is unstarted, failed or paused, the saved key is
		// dropped so a fresh key is fetched before the download restarts.
		if(hasFull){
			ShelfDownload sDownload = downloadService.getDownload(productId);
			if(sDownload != null){
				status = DownloadManager.Status.convert(sDownload.status);
			}
			if (status == DownloadManager.Status.UNSTART
					|| status == DownloadManager.Status.FAILED
					|| status == DownloadManager.Status.PAUSE) {
				//下载失败，未开始下载或者暂停。删除book key
				downloadHandle.deleteBookKey(hasFull, productId);
			}
		}
		// 判断book key是否已经存在
		if (downloadHandle.checkBookKey(hasFull, productId)) {
			// With a key on disk, the stored status and size drive the start/pause switch; full
			// books also need a valid login.
			long progress = downloadHandle.getBookStartPosition(hasFull,
					productId);
			long totalSize = 0;
			ShelfDownload sDownload = downloadService.getDownload(productId);
			if(sDownload != null){
				totalSize = sDownload.totalSize;
				status = DownloadManager.Status.convert(sDownload.status);
				printLog("[mDownloadButtonOcl:status="+status+"]");
			}
			File bookDest = downloadHandle.getBookDest(hasFull, productId);
			if (hasFull) {
				if(!mAccountManager.checkTokenValid()){
					//无登录
					sendMsg2Toast(R.string.shelf_book_download_with_login);
					startLoginActivity("login");
				}else{
					handleFullDownload(productId, status, progress,
							totalSize, bookDest);
				}
			} else {
				handleTryReadDownload(productId, status, progress,
						totalSize, bookDest);
			}
		} else {
			// Without a key, the key request is sent and the cell shows WAIT; the download itself
			// starts in the success handler.
			String bookJson = downloadHandle.getBookJson(bookDataMap, productId);
			if (hasFull) {
				if(!mAccountManager.checkTokenValid()){
					//无登录
					sendMsg2Toast(R.string.shelf_book_download_with_login);
					startLoginActivity("login");
				}else{
					getFullReadKey(productId, bookJson);
					sendMsg2UpdateStatus(productId, Status.WAIT);
				}
			} else {
				getTryReadKey(productId, bookJson);
				sendMsg2UpdateStatus(productId, Status.WAIT);
			}
		}
	}


	private void switchStatusCode(int statusCode,String productName){
		// Defaults to the failure text with the product name; code 11 selects the no-network text
		// and 21 the write-error text.
		String res = getString(R.string.downloadfailed_info, productName);
		switch(statusCode){
		case 11:
			res = getString(R.string.personal_prompt_nonet);
			break;
		case 21:
			res = getString(R.string.writefile_error);
			break;
		}
		sendMsg2Toast(res);
	}


	private boolean isAlreadyDelete(String productId){
		return productId.equals(mAlreadyDeleteProductId);
	}

	/**
	 * 更新进度
	 * @param productId
	 * @param progress
	 * @param total
	 */
	private void handleUpdateProgress(Object productId, int progress, int total) {
		// Float division: 250 of 1000 bytes gives 0.25 and the view receives 25. A deleted id does
		// not touch the cached item, but a progress view still found by tag is updated.
		float mPrgs = progress*1.0f/total;
		if(!isAlreadyDelete(String.valueOf(productId))){
			handleUpdateDataProgress(String.valueOf(productId),mPrgs);
		}
		// The progress view is found by the id plus "#download#"; a cell that is not on screen is
		// only logged.
		DownLoadProgressView mDownLoadProgressView = (DownLoadProgressView) mBookListGridView.findViewWithTag(productId+"#download#");
		if(mDownLoadProgressView != null){
			mDownLoadProgressView.updateDownloadProgress(mPrgs*100);
		}else{
			printLog(" [handleUpdateProgress: productId="+productId+", status="+progress+"]");
		}
	}

	private void handleUpdateDataProgress(String productId,float progress){
		ShelfBook book = getItemDataForMap(productId);
		if(book != null){
			book.setmDownProgress(progress);
		}
	}

	private ShelfBook getItemDataForMap(String productId){
		ShelfBook itemmap = bookDataMap.get(productId);
		return itemmap;
	}

	private void updateItemDataStatus(Object productId,Status status){
		ShelfBook book = getItemDataForMap(String.valueOf(productId));
		if(book != null){
			book.setmStatus(status);
			// FINISH also forces progress to 1 so the book becomes readable.
			if(status == Status.FINISH){
				book.setmDownProgress(1.0f);
			}
		}else{
			printLog(" [updateItemDataStatus failed, productId="+productId+" ]");
		}
	}

	/**
	 * 根据status设置图标
	 *
	 * @param view
	 * @param status
	 */
	public static void setViewImgByStatus(ImageView view, Status status) {
		// Active downloads show the pause icon; queued, paused and finished ones the play icon;
		// failed and unstarted ones the not-downloaded icon. Other statuses leave the image
		// unchanged.
		switch (status) {
		case DOWNLOADING:
		case RESUME:
			view.setImageResource(R.drawable.shelf_download_pause);
			break;

		case PENDING:
		case PAUSE:
		case FINISH:
			view.setImageResource(R.drawable.shelf_download_play);
			break;

		case FAILED:
		case UNSTART:
			view.setImageResource(R.drawable.shelf_download_un);
			break;
		}
	}

	/**
	 * 根据status设置文字内容
	 *
	 * @param view
	 * @param status
	 */
	public static void setTextviewByStatus(TextView view, Status status) {
		// PENDING and UNSTART share the waiting text; a status without a case, such as WAIT,
		// leaves the text as it was.
		switch (status) {
		case DOWNLOADING:
		case RESUME:
			view.setText(R.string.downloadstatus_downloading);
			break;
		case PENDING:
		case UNSTART:
			view.setText(R.string.downloadstatus_wait);
			break;
		case FAILED:
			view.setText(R.string.downloadstatus_failed);
			break;
		case PAUSE:
			view.setText(R.string.downloadstatus_pause);
			break;
		case FINISH:
			view.setText(R.string.downloadstatus_finish);
			break;
		}
	}


	/**
	 * 根据status更新控件状态
	 * @param productId
	 * @param status
	 */
	private void updateDownloadBtnStatus(Object productId,Status status) {
		if(!isAlreadyDelete(String.valueOf(productId))){
			updateItemDataStatus(productId,status);
		}
		// The image is tagged with the bare id and the status text with the id plus
		// "#download_progress#".
		ImageView view = (ImageView) mBookListGridView.findViewWithTag(String.valueOf(productId));
		TextView tv = (TextView) mBookListGridView.findViewWithTag(productId+"#download_progress#");
		if (view != null) {
			setViewImgByStatus(view, status);
		} else {
			printLog(" [updateDownloadBtnStatus: productId="+productId+", status="+status+"]");
		}
		if (tv != null) {
			setTextviewByStatus(tv, status);
		}
	}

	/**
	 * 获取推荐书籍
	 */
	public void loadRecommendBook() {
			// With recommendations enabled, a request is sent only while the adapter is empty;
			// otherwise covers are refreshed after 3000 ms through mHandler.
			if(mConfigManager.isOpenBookRecommend()){//允许推荐
				mRecommandLayout.setVisibility(View.VISIBLE);
				if(mBookShelfRecommendAdapter.getCount()<=0){
					initRecommendBookList();
				}
				else{
					mHandler.sendEmptyMessageDelayed(MSG_UPDATE_RECOMMEND_BOOKLIST_COVER, 3000);
				}
			}
			else{
				mRecommandLayout.setVisibility(View.GONE);
			}

	}
	private void selectShelf(){
		mBookShelfBtn.setSelected(true);
		mPersonBtn.setSelected(false);
	}
	private void selectPerson(){
		mBookShelfBtn.setSelected(false);
		mPersonBtn.setSelected(true);
	}
	private void scrollListViewToTop(){
		// smoothScrollToPosition animates, while setSelection jumps straight to the first item.
		mBookListGridView.smoothScrollToPosition(0);
		mBookListGridView.setSelection(0);
	}
	@Override
	protected void onResume() {
		super.onResume();
		selectShelf();
		//获取推荐书籍
		loadRecommendBook();
		UmengStatistics.onResume(this);
		//注册广播
		registerReceiver(mDownbookOverReceiver,mDownbookOverFilter);
		// Reloads on every resume except during first-launch cleanup or a running sync or
		// delete-all, whose own completion refreshes the shelf.
		if(!sIsFirstLogin&&!mClearAllOrSynchronize){
			//直接加载数据
			loadDownBook();
			scrollListViewToTop();
		}
		mPause = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		UmengStatistics.onPause(this);
		mPause = true;
		// Pairs with the registration in onResume.
		unregisterReceiver(mDownbookOverReceiver);

	}

	private void handleDownloadStatus(){
		// Stored DOWNLOADING and PENDING records become PAUSE so they can be resumed later.
		String[] statuss = {Status.DOWNLOADING.getStatus(),Status.PENDING.getStatus()};
		downloadService.updateAllStatusToOther(statuss,Status.PAUSE.getStatus());
	}

	protected void moveDataFromPhoneToSdcard(){
		showMovingDialog();
		// Both paths end in the same ROOT_PATH suffix. The store rows are rewritten before the
		// files move, and the result is posted to mHandler because the work runs on a plain
		// thread.
		final String fromDir = getFilesDir().toString()+DangdangFileManager.ROOT_PATH;
		final String toDir = Environment.getExternalStorageDirectory().getAbsolutePath()+DangdangFileManager.ROOT_PATH;
		Thread loginThread = new Thread() {

				@Override
				public void run() {
					super.run();
					mBookStoreService.updateAllBooksUrl(fromDir,toDir);
					DangdangFileManager.moveAllFiles(fromDir, toDir);
					mHandler.sendEmptyMessage(MSG_ID_MOVE_DATA_SUCC);
				}

			};
		loginThread.start();
	}

	private void showMovingDialog(){
		if(movingDataDialog == null){
			movingDataDialog = new ProgressDialog(this);
			movingDataDialog.setTitle("移动中");
			movingDataDialog.setMessage("书籍数据移动中...请稍候！");
			movingDataDialog.setIndeterminate(true);
			movingDataDialog.setCancelable(false);
		}
		movingDataDialog.show();
	}

	private void dismissMovingDialog(){
		if(movingDataDialog != null){
			if(movingDataDialog.isShowing()){
				try{
					movingDataDialog.dismiss();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// When the panel is open, a new gesture starts from the fully open offset.
		if(BookShelfCenterView.mState){
			mDistanceNum = BookShelfCenterView.MOVE_DISTANCE;
		}
		return true;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {

	}
	@Override
	public void onShowPress(MotionEvent e) {

	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch(ev.getAction()){
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a release after a drag that moved the panel resets mDownInRange, updates the
			// icon and runs the settle animation.
			if(BookShelfCenterView.mState) {
				if (mDownInRange) {
					mDownInRange = false;
					setBookShelfCategoryViewSrc();
					mBookShelfCenterView.actionUpAnimation();
				}
			}
			break;
		}
		// Every event reaches the gesture detector and then normal dispatch, so the views still
		// receive touches.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if(BookShelfCenterView.mState) {
			// Drags that start within the panel's width are left to the views. Otherwise the
			// offset follows the finger, since distanceX is the reversed delta, and is clamped.
			if (e1.getX() > BookShelfCenterView.MOVE_DISTANCE) {
				mDownInRange = true;
				mDistanceNum = getMoveDistance(mDistanceNum, -distanceX);
				mBookShelfCenterView.moveAnimation(mDistanceNum);
			}
		}
		return false;
	}

	public int getMoveDistance(int distance,float shift){
		// result += shift narrows the float back to int, so 100 plus 2.7 gives 102; the result is
		// then clamped to 0..MOVE_DISTANCE, so 100 minus 150 gives 0.
		int result = distance;
		result += shift;
		if(result <= 0){
			result = 0;
		}else if(result >= BookShelfCenterView.MOVE_DISTANCE){
			result = BookShelfCenterView.MOVE_DISTANCE;
		}
		return  result;
	}

	@Override
	protected DownloadManagerFactory.DownloadModule initDownloadModule() {
		return DownloadModule.BOOK;
	}

	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back always opens the exit confirmation instead of closing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	onBackPressed();
            return true;  
        }  
        return super.onKeyDown(keyCode, event);  
    }

	@Override
	public void onBackPressed(){
		final CommonDialog enSureExitDialog = new CommonDialog(this, R.style.dialog_commonbg);
		enSureExitDialog.setTitleInfo(getString(R.string.shelf_friendly_tips));
		enSureExitDialog.setInfo(getString(R.string.shelf_quit_dangdang_reader));
		// The positive button only closes the dialog, while the button labelled exit runs exipApp.
		enSureExitDialog.setSureButtonText(getString(R.string.shelf_cancel));
		enSureExitDialog.setCancleButtonText(getString(R.string.jw_string_shelf_menu_exit));
		enSureExitDialog.setOnSureClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enSureExitDialog.dismiss();
			}
		});
		enSureExitDialog.setOnCancleClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exipApp();
				enSureExitDialog.dismiss();
			}
		});
		enSureExitDialog.show();
	}

	private void exipApp(){
		((DDAplication)getApplication()).eixtApp();
	}
	@Override
	protected void destoryImpl() {
		printLog(" onDestoryImpl() ");
		// Receivers registered in createImpl are removed here. The rest of the cleanup is wrapped,
		// so a failure in one step skips the remaining steps and is printed.
		unregisterReceiver(mDownloadAllBooksReceiver);
		try{
			unregisterReceiver(mNewBookNumReceiver);
			((DDAplication)getApplication()).removeActivity(this);
			mBookList.clear();
			bookDataMap.clear();
			unRegisterDownloadListener(mDModule);
			unregisterReceiver(mDownloadReceiver);
			handleDownloadStatus();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 网络连接提示框，勾选后不再提示
	 */
	private void netConnectWarringTip(){
		// The stored preference defaults to true, so the tip shows until a choice is saved with
		// the box ticked. The checkbox toggles mDialogTip, both buttons save it, and the dialog
		// cannot be cancelled.
		mDialogTip = getConnectTipState();
		if(mDialogTip){
			final CommonDialog tipDialog = new CommonDialog(this, R.style.dialog_commonbg);
			tipDialog.setTitleInfo(getString(R.string.shelf_must_tips));
			tipDialog.setInfo(getString(R.string.net_connect_tip));
			tipDialog.setSureButtonText(getString(R.string.Ensure));
			tipDialog.setCancleButtonText(getString(R.string.jw_string_shelf_menu_exit));
			tipDialog.setCheckViewVisibility(View.VISIBLE);
			tipDialog.setOnSureClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setConnectTipState(mDialogTip);
					tipDialog.dismiss();
				}
			});
			tipDialog.setCancelable(false);
			tipDialog.setCanceledOnTouchOutside(false);
			tipDialog.setOnCancleClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setConnectTipState(mDialogTip);
					exipApp();
					tipDialog.dismiss();
				}
			});
			tipDialog.setOnCheckboxClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mDialogTip){
						mDialogTip = false;
						tipDialog.setCheckViewImageResource(R.drawable.connect_tip_selet);
					}else{
						mDialogTip = true;
						tipDialog.setCheckViewImageResource(R.drawable.connect_tip_unselet);
					}
				}
			});
			tipDialog.show();
		}
	}

	private void setConnectTipState(boolean isShowTip){
		SharedPreferences tipPreferences = mConfigManager.getPreferences();
		Editor editor = tipPreferences.edit();
		editor.putBoolean("pref_connect_tip", isShowTip);
		editor.commit();
	}

	private boolean getConnectTipState(){
		return mConfigManager.getPreferences().getBoolean("pref_connect_tip", true);
	}

	final OnClickListener mDownloadButtonOcl=new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button tag is the product id. Status and full flag come from the first matching
			// list entry; with no entry, status stays null and the book is handled as try-read.
			String productId = (String) v.getTag();
			//判断此帐号上是否有这本书
			if(isCurrentUserEqualsBookUser(productId)){
				Status status = null;
				String isFull = null;
				for (int i = 0; i < mBookList.size(); i++) {
					ShelfBook book = mBookList.get(i);
					if (book.getmBookId().equals(productId)) {
						status = book.getmStatus();
						isFull = book.getmIsBook();
						break;
					}
				}
				boolean hasFull = "true".equals(isFull);
				processClickForDownload(productId,status,hasFull);
			}
		}
	};

	// ////////////////////具体下载状态监听///////////////////
	final IDownloadListener mDownloadListener = new IDownloadListener() {

		@Override
		public void onDownloading(DownloadInfo info) {
			// Parameter 0 of every download is the product id placed first in the request.
			String productId = (String) info.download.getParams()[0];
			long progress = info.progress.progress;
			long total = info.progress.total;
			if (!mPause) {
				Message msg = mDownloadHandler.obtainMessage();
				msg.what = MSG_WHAT_UPDATE_PROGRESS;
				msg.obj = productId;
				msg.arg1 = (int) progress;
				msg.arg2 = (int) total;
				mDownloadHandler.sendMessage(msg);
			}
			Status status = Status.DOWNLOADING;
			// The stored status is written only when it is not already DOWNLOADING, so repeated
			// progress callbacks do not rewrite it.
			if (status != DownloadManager.Status.convert(downloadService.getStatus(info.url))) {
				printLog("onDownloading["+info.download.getParams()[0] +"]{progress="+info.progress.progress+",total="+info.progress.total+"}");
				downloadService.updateStatusById(productId, status.getStatus());
				sendMsg2UpdateStatus(productId,status);
			}
		}

		@Override
		public void onPauseDownload(DownloadInfo info) {
			printLog("onPauseDownload["+info.download.getParams()[0] +"]{progress="+info.progress.progress+",total="+info.progress.total+", info="+info+"}");
			String productId = (String) info.download.getParams()[0];
			Status status = Status.PAUSE;
			sendMsg2UpdateStatus(productId,status);
			downloadService.updateStatusById(productId, status.getStatus());
			// Records the total size so progress can be computed after a restart.
			mBookStoreService.updateBookSizeById(productId,info.progress.total);
		}

		@Override
		public void onDownloadFinish(DownloadInfo info) {
			printLog("onDownloadFinish["+info.download.getParams()[0] +"]{progress="+info.progress.progress+",total="+info.progress.total+", info="+info+"}");
			String productId = (String) info.download.getParams()[0];
			// Marks the row finished with size and time, updates the status in memory and storage,
			// refreshes the grid, and registers the id with the preset-book record.
			mBookStoreService.updateBookFinishById(productId, info.progress.total,new Date().getTime(),1);
			// 修改下载状态
			Status status = Status.FINISH;
			sendMsg2UpdateStatus(productId,status);
			downloadService.updateStatusById(productId, status.getStatus());
			mDownloadHandler.sendEmptyMessage(MSG_WHAT_NOTIFY_ADAPTER);
			mPresetbook.addpresetbook(productId);
		}

		@Override
		public void onDownloadFailed(DownloadInfo info, DownloadExp exp) {
			printLog("onDownloadFailed["+info.download.getParams()[0] +"]{"+info+"}");
			String productId = (String) info.download.getParams()[0];
			Status status= Status.FAILED;
			sendMsg2UpdateStatus(productId,status);
			downloadService.updateStatusById(productId, status.getStatus());
			String productName = downloadService.getDownloadProductName(productId);
			expPrompt(exp, productName);
		}

		@Override
		public void onFileTotalSize(DownloadInfo info){
			printLog("onFileTotalSize["+info.download.getParams()[0] +"]{progress="+info.progress.progress+",Total="+info.progress.total+"}");
			long fileSize = info.progress.total;
			String productId = (String) info.download.getParams()[0];
			// A reference comparison of the action constant separates a full-book file from a
			// try-read file.
			boolean isFull = GET_BOOKFILE==info.download.getAction();
			downloadService.updateTotalSize(info.url, fileSize);
			mBookStoreService.updateBookSizeById(productId,fileSize);
			downloadHandle.setFileTotalSize(isFull,productId,fileSize);
		}

		private void expPrompt(DownloadExp exp,String productName){
			int statusCode = exp.statusCode;
			switchStatusCode(statusCode, productName);
		}
	};

	/**
	 * 删除所有图书
	 *
	 */
	class DeleteAllBook extends AsyncTask<String, Void, Void> {
		private ArrayList<ShelfBook> mDeleteList;

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Copies the shelf before clearing it, so the background work can delete every folder
			// while the grid already shows nothing; both flags block reading and further syncs
			// until onPostExecute.
			mDeleteList = new ArrayList<ShelfBook>(mBookList);
			mBookList.clear();
			mDeletingAll = true;
			mClearAllOrSynchronize = true;
			mProgressBarLayout.setVisibility(View.VISIBLE);
			mProgressBarTip.setText(getString(R.string.deleting_item_book_success));
		}

		@Override
		protected Void doInBackground(String... params) {
			mBookStoreService.deleteAllBook();
			deleteBookList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mDeletingAll = false;
			mClearAllOrSynchronize = false;
			mProgressBarLayout.setVisibility(View.GONE);
			showBookListofSpecialCategoryAndQuery();
			SystemLib.showTip(getApplicationContext(),R.string.clearall_success);
		}

		public void deleteBookList(){
			for (int i=0; i<mDeleteList.size();i++){
				deleteShortCutAndDownLoadTag(mDeleteList.get(i));
				deleteBook(mDeleteList.get(i).getmBookDir());
			}
			DangdangFileManager.deleteAllBookmark(getApplicationContext());
			mDeleteList.clear();
		}

		public void deleteShortCutAndDownLoadTag(ShelfBook book){
			delShortcut(book.getmTitle());
			mAlreadyDeleteProductId = book.getmBookId();
			// Each book in turn becomes mAlreadyDeleteProductId so its late callbacks skip the
			// cache; download records are deleted without the pause step.
			deleteDownloadShelf(true, false, mAlreadyDeleteProductId);
		}
	}

	/**
	 * 首次载入时删除所有缓存的数据
	 *
	 */
	class FirstDeleteAllBook extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			// Deletes everything under the internal root and, when mounted, the sdcard root, then
			// all store rows; onPostExecute then ends first-launch mode and inserts the help book.
			DangdangFileManager.recurrenceDeleteFile(DangdangFileManager.getRootDir(getApplicationContext()));
			if(DangdangFileManager.checkMounted()) {
				File sdcard = Environment.getExternalStorageDirectory();
				String rootPath = sdcard.getAbsolutePath()+DangdangFileManager.ROOT_PATH;
				final File sdpath = new File(rootPath);
				DangdangFileManager.recurrenceDeleteFile(sdpath);
			}
			mBookStoreService.deleteAllBook();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			sIsFirstLogin = false;
			//如果是首次,则添加“帮助”条目
			InbuildBooks  addHelpBook = new InbuildBooks(BookShelfActivity.this,mBookStoreService);
			addHelpBook.execute();
		}
	}




	/** 下载所有图书 */
	class DownloadAllBooksReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			downloadAllBookList();
		}
	}


	/**更新下载完成的图书*/
	class DownbookOverReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The unbinding action also resets the category label before the reload.
			if (BROADCAST_NOTIFY_REFRESH_BOOK_UNBINDING.equals(intent.getAction())){
				mCategoryShow.setText(getString(R.string.shelf_category_all));
			}
			loadDownBook();
		}
	}

	/**
	 * 消息提示receiver
	 *
	 *
	 */
	private class NewBookNumBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The new-book action reads the count from the application; the reset action only
			// clears the badge.
			if ("ddReaderHD.intent.action.newprompt".equals(action)) {
				DDAplication application = (DDAplication)getApplication();
				int num = application.getPromptNewBookNum();
				Message msg = mHandler.obtainMessage(MSG_SM_UPDATEMSG);
				msg.arg1 = num;
				mHandler.sendMessage(msg);
			}else if("ddReaderHD.intent.action.newprompt.reset".equals(action)){
				mHandler.sendEmptyMessage(MSG_SM_RESET_MSG);
			}
		}
	}


	private NewBookNumBroadcastReceiver mNewBookNumReceiver;
	////////////////////////////////界面事件处理///////////////////////////////////////////

	// view
	private BookShelfCenterView mBookShelfCenterView;
	private BookShelfContentView mContentView;

	/**
	 * 点击事件
	 */
	private OnClickListener mClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Sort buttons pass their own view id so the clicked label is highlighted.
			switch (v.getId()) {
				case R.id.bookshelf_undownload_viewbtn:
					toUndownloadBookActivity();
					break;

				case R.id.bookshelf_bottom_category_imageview:
					setBookShelfCategoryViewSrc();
					mBookShelfCenterView.openOrCloseMenuAnimation();
					break;

				case R.id.bookshelf_sort_default:
					sortBookList(ShelfBookStoreService.SORT_BY_DEFAULT_TYPE, v.getId());
					break;

				case R.id.bookshelf_sort_bytime:
					sortBookList(ShelfBookStoreService.SORT_BY_DATE_TYPE, v.getId());
					break;

				case R.id.bookshelf_sort_byname:
					sortBookList(ShelfBookStoreService.SORT_BY_BOOKNAME_TYPE, v.getId());
					break;

				case R.id.shelf_all_category_book:
					mCategoryShow.setText(getResources().getText(R.string.shelf_category_all));
					showBookListofSpecialCategoryAndQuery();
					scrollListViewToTop();
					break;

				case R.id.bookshelf_category_view_createbtn:
					openAddCategoryDialog(R.layout.hd_book_shelf_categoryview_create_dialog);
					break;

				case R.id.main_button_bookstore:
					openBookStore();
					break;

				case R.id.main_button_person:
					startLoginActivity(null);
					break;

				default:
					break;
			}
		}
	};
	/**
	 * 按键事件
	 */
	private OnKeyListener mOnKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = false;
			// Enter only hides the soft keyboard and is consumed; filtering is already done by the
			// text watcher.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				InputMethodManager imm = (InputMethodManager) v.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v
							.getApplicationWindowToken(), 0);
				}
				handled = true;
			}
			return handled;
		}
	};

	/**
	 * 搜索条件编辑框监听
	 */
	private TextWatcher mSearchWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Refilters on every change to the search box and scrolls back to the top.
			showBookListofSpecialCategoryAndQuery();
			scrollListViewToTop();
		}

	};
	/**
	 * @Description:查询listview的item点击事件
	 */
	private OnItemClickListener mItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (parent.getId()) {
			case R.id.bookshelf_category_view_listview:
				// Category rows are map items, so their text form is cut at the "=" separator to
				// get the shown name.
				String name = parent.getItemAtPosition(position).toString();
				mCategoryShow.setText(Utils.getSubStringSuffix(name, "=",
						(name.length() - 1)));
				showBookListofSpecialCategoryAndQuery();
				scrollListViewToTop();
				break;
			case R.id.bookshelf_content_gridview:
				clickBookonShelf(position);
				break;
			}
		}

	};
	/**
	 * @Description:查询listview的item长按事件
	 */
	private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			switch (parent.getId()) {
			case R.id.bookshelf_content_gridview:
				// A long press on a book opens the menu, and on a category row the rename/delete
				// dialog; the event is always consumed.
				gridViewMenuDialog(view);
				break;
			case R.id.bookshelf_category_view_listview:
					openModifyCategoryDialogEvent(position,parent.getItemAtPosition(position).toString(),"=");
				break;
			}
			return true;
		}

	};

	/**
	 * Working copy of the do-not-show choice while the network tip is open.
	 */
	private boolean mDialogTip = false;
}
