/*
 * Shows the store detail page for one book that may exist as an e-book, a paper book or both, and
 * lets the user switch editions, pick info tabs, add the book to favorites and start downloads.
 * onCreateImpl reads the product id and cover URL from the launching intent, picks the edition
 * with DROSUtility.checkEbook and shows the cover. onReady and onResume then call changeView,
 * which goes through pressEbook or pressPaperBook. Those reuse a cached response in mEbookObj or
 * mPaperObj, or send a request whose result onCommandResultMain posts to handler, whose
 * handleMessage caches the JSON and calls loadEBook or loadPaperBook to fill the header views and
 * mBookInfoDes and build the tab fragments. mFragmentId keeps the chosen tab across reloads, and
 * two broadcast receivers refresh the download button or reload the page after login or logout.
 */
package com.dangdang.ReaderHD.activity;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.BaseGroupActivity;
import com.dangdang.ReaderHD.BaseStoreActivity;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.database.CheckPresetBook;
import com.dangdang.ReaderHD.domain.BSEBookDetailOption;
import com.dangdang.ReaderHD.domain.BSPaperInfoOption;
import com.dangdang.ReaderHD.domain.UpgradeInfo;
import com.dangdang.ReaderHD.fragment.BookStoreDetailList;
import com.dangdang.ReaderHD.fragment.BookStoreDetailRelevantComment;
import com.dangdang.ReaderHD.fragment.BookStoreEbookDetailBasicInfo;
import com.dangdang.ReaderHD.fragment.BookStorePaperDetailBasicInfo;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.uiframework.CommonDialog;
import com.dangdang.ReaderHD.uiframework.StarRate;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DRUiUtility;
import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.dangdang.ReaderHD.utils.SystemLib;
import com.dangdang.ReaderHD.utils.UpgradeHandle;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both editions write into the same header views, so whichever of loadEBook or loadPaperBook ran
 * last decides what the title, author, prices and description show.
 */
public class BookStoreDetailActivity extends BaseStoreActivity {
    /**
     * Edition currently on screen. onCreateImpl sets it from the product id, pressEbook and
     * pressPaperBook switch it, and onReady, onResume and mUserStateReceiver read it to choose
     * which id to pass to changeView.
     */
    protected boolean mIsEBook = true;
    /**
     * True only while the paper "also buy more" tab builds its list: addPaperFrgmt resets it to
     * false on every call and sets it just before that case calls openRelated, which then tags the
     * list with RelevantPaperBook instead of OtherPaperBook.
     */
    protected boolean mIsRelevantBook = false;
    /**
     * Set when an e-book is opened without a cover URL. loadEBook then takes the cover from the
     * response, and the three list tabs skip the stack-depth check when building their continue
     * flag.
     */
    protected boolean mFromExternal = false;
    /**
     * Stays false until onReady runs (or onResume sees an EXTERNAL launch); onResume reloads the
     * page only once it is true.
     */
    protected boolean mFromTimes = false;
    protected boolean mIsPause = false;

    /**
     * Broadcast action that mAddDownloadReceiver listens for; the product id travels in the extra
     * named by KEY_ADD_DOWNLOAD_PID and is compared with mEBookPid.
     */
    public final static String ACTION_ADD_DOWNLOAD_SUCCESS = "hd.dangdang.action.addDownload.success";
    public final static String KEY_ADD_DOWNLOAD_PID = "key_add_download_productid";
    /**
     * Keys and values from here down to IS_RELEVANT_BOOK are the entries openRelated puts into the
     * map handed to BookStoreDetailList; BOOK_PRODUCTID is also the key onCreateImpl reads from
     * the intent map.
     */
    public final static String BOOK_PRODUCTID = "productId";    // 产品ID
    public final static String FROM_MOUDLE = "frommoudle";      // 来自的类型
    public final static String SEARCH_WORKS = "searchWords";    // 搜索词
    public final static String CATEGORY_CODE = "cateCode";      // 类别代码
    public final static String CATEGORY_NAME = "cateName";      // 类别名
    /**
     * RelevantPaperBook and OtherPaperBook are the two values stored under IS_RELEVANT_BOOK,
     * chosen from mIsEBook and mIsRelevantBook.
     */
    public final static String RelevantPaperBook = "relevantBook"; //相关纸书
    public final static String OtherPaperBook = "otherPaper"; // 更多同作者纸书
    public final static String IS_RELEVANT_BOOK = "Is_relevant_book";//相关纸书标识
    /**
     * Description map rebuilt by every loadEBook or loadPaperBook call (five e-book fields or the
     * paper field set). The basic-info fragments are handed this map only when they are first
     * created, in initEbookRelevantInfo or initPaperRelevantInfo.
     */
    protected HashMap<String, Object> mBookInfoDes = null;

    //////////////////////////////////////////////////////////////////////
    public static final String[] mSearchType = new String[]{"&key=", "&isbn="};

    ///////////////////////////////////////////////////////////////////////
    // Dialog索引
    public final static int DIALOG_TIP_DOWN_FULL = 8;
    /**
     * The three dialog ids are built alike by onCreateDialog; after the upgrade check, mHandler
     * starts a download only for DIALOG_TIP_DOWN_FULL and DIALOG_TIP_DOWN_SHIDU.
     */
    public final static int DIALOG_TIP_DOWN_SHIDU = 9;
    public final static int DIALOG_TIP_DOWN_BUYMODULE = 16;

    private final String TAG = "BookStoreDetailActivity";

    // 可直接调用的参数
    protected String mProductId = "";
    /**
     * Product ids of the two editions. One comes from the intent; the other is learned from the
     * loaded response (paperProductId or ebookProductId). While one stays null, the load methods
     * hide that edition's title image and the matching press method does nothing.
     */
    protected String mEBookPid = null;
    protected String mPaperPid = null;
    /**
     * Author strings from the last loaded response; openRelated turns them into the search key for
     * the "other works" and "also buy" lists.
     */
    protected String mAuthorFormat = null;
    protected String mAuthorName = null;
    /**
     * Author names split by openRelated. It is only ever overwritten, never cleared, so a load
     * whose author fields are missing keeps the previous array.
     */
    protected String[] mRelatedArray = null;

    // 全局变量
    private ResourceManager resourceM;

    // 图书详情操作对象
    protected BSEBookDetailOption mEBookOption = null;
    protected BSPaperInfoOption mPaperBookOption = null;
    /**
     * Message text passed to CommonDialog.setInfo in onCreateDialog.
     */
    public String mShowText;

    /**
     * Held by this activity but not called from its methods.
     */
    protected CheckPresetBook mPresetbook = CheckPresetBook.getInstance();
    /**
     * Cached raw responses. pressEbook and pressPaperBook render from these instead of sending a
     * new request; mUserStateReceiver clears both so that account-dependent data is fetched again
     * after login or logout.
     */
    protected JSONObject mEbookObj = null;
    protected JSONObject mPaperObj = null;
    /**
     * mCurrentDialogId is written by the dialog's confirm click so that mHandler, once the upgrade
     * check passes, knows which download to start.
     */
    private Dialog mCurrentDialog = null;
    private int mCurrentDialogId;
    /**
     * Either EXTERNAL or INSIDE after onCreateImpl, which turns any other value, null included,
     * into INSIDE. It decides how back works, which dialog context is used and whether onResume
     * reloads.
     */
    private DangdangConfig.FromStyle mFromStyle;

    // 升级相关变量
    private UpgradeHandle mUpgradeHandle = null;

    // 命令
    private final RequestConstant.DangDang_Method GetBookInfo = RequestConstant.DangDang_Method.GetBookInfo;
    private final RequestConstant.DangDang_Method MultiActionOfGetDetail = RequestConstant.DangDang_Method.MultiActionOfPublic;
    private final RequestConstant.DangDang_Method MultiActionOfAppendCart = RequestConstant.DangDang_Method.MultiActionOfPublic;
    private final RequestConstant.DangDang_Method AddFavoriteNew = RequestConstant.DangDang_Method.AddFavoriteNew;

    // fragment 变量
    private BookStoreDetailRelevantComment mEbookRelevantCommentFrgmt = null;
    private BookStoreEbookDetailBasicInfo mEbookDetailBasicInfoFrgmt = null;
    private BookStoreDetailList mEbookDetailListFrgmt = null;
    private BookStorePaperDetailBasicInfo mPaperDetailBasicInfoFrgmt = null;
    private BookStoreDetailRelevantComment mPaperRelevantCommentFrgmt = null;
    private BookStoreDetailList mPaperDetailListFrgmt = null;
    private BookStoreDetailList mPaperDetailRelevantListFrgmt = null;
    /**
     * Last selected tab image id, defaulting to the e-book comment tab. OnClickEvent updates it
     * and the init methods replay it, so a reload returns to the tab the user left.
     */
    private int mFragmentId = R.id.ebook_comment_new;


    /**
     * Reads the launch map, decides the edition and cover, then wires the title bar views and
     * registers the receivers. Data loading waits for onReady or onResume.
     */
    @Override
    protected void onCreateImpl(Bundle savedInstanceState) {
        UmengStatistics.onEvent(this, "bookinfo");
        // The launching intent must carry a BookInfoObject under "book_object"; its map gives the
        // from style ("fromModle"), the cover URL and the product id.
        Object tempObject = this.getIntent().getSerializableExtra("book_object");
        BookInfoObject moduleDetail = (BookInfoObject) tempObject;
        HashMap<String, Object> hashMap = moduleDetail.mHashMap;
        mFromStyle = (DangdangConfig.FromStyle) hashMap.get("fromModle");

        // An EXTERNAL launch gets the EXTERNAL_BACK title bar; every other value is normalised to
        // INSIDE with the detail-style back bar.
        if (mFromStyle == DangdangConfig.FromStyle.EXTERNAL) {
            createBSTileBar(R.layout.hd_book_store_product_detail, BaseActivity.TabStyle.EXTERNAL_BACK);
        } else {
            mFromStyle = DangdangConfig.FromStyle.INSIDE;
            createBSTileBar(R.layout.hd_book_store_product_detail, BaseActivity.TabStyle.EXTERNAL_BACK_DETAIL);
        }

        resourceM = ResourceManager.getManager();
        String imageUrl = (String) hashMap.get("cover");//封面图片URL
        String bookId = (String) moduleDetail.mHashMap.get(BookStoreDetailActivity.BOOK_PRODUCTID);//电子书或纸书ProductId

        // A missing or empty BOOK_PRODUCTID falls back to the "pid" entry used for paper books.
        if (bookId == null || bookId.equals("")) {
            bookId = (String) moduleDetail.mHashMap.get("pid");  //纸书PaperpId
        }

        // With no id at all, only a tip is shown. No listeners are wired and no receivers are
        // registered, so the unregister calls in onDestroyImpl throw and are caught there.
        if (bookId == null || bookId.equals("")) {
            SystemLib.showTip(this, this.getString(R.string.bs_detail_fail_tip));
        } else {
            mIsEBook = DROSUtility.checkEbook(bookId);

            // An e-book with a cover URL shows it now. Without one, mFromExternal makes loadEBook
            // fetch the cover named in the response.
            if (mIsEBook == true) {
                if (imageUrl != null && !imageUrl.equals("")) {
                    obtainBookImage(imageUrl);
                } else {
                    mFromExternal = true;
                }
                mEBookPid = bookId;
            } else {
                mPaperPid = bookId;
                // Only a null cover URL is derived from the paper id through
                // DROSUtility.getPicUrl; an empty string is passed on unchanged.
                if (imageUrl == null) {
                    imageUrl = DROSUtility.getPicUrl(mPaperPid, imageUrl);
                }
                obtainBookImage(imageUrl);
            }

            // Listeners and receivers are set up only after the edition ids are known, because
            // both receivers and the title clicks read mEBookPid and mPaperPid.
            initContentView();
            registerAllReceiver();
        }
    }

    /**
     * Only logs and does not call super, so no view or fragment state is written to the bundle;
     * after recreation the page reloads from the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        printLog(" onSaveInstanceState outState = " + outState);
    }

    public DangdangConfig.FromStyle getFromStyle() {
        return mFromStyle;
    }

    /**
     * Serializable wrapper that lets a HashMap travel as the "book_object" intent extra. Every
     * value put in the map has to be Serializable too.
     */
    public static class BookInfoObject implements Serializable {
        public HashMap<String, Object> mHashMap;
    }

    /**
     * Shows the e-book tab container and hides the paper one. It creates the comment and
     * basic-info fragments together on the first call (both hang on the comment fragment's null
     * check), adds whichever is not yet attached to R.id.ebook_datail, and then selects a tab.
     */
    private void initEbookRelevantInfo(String productid) {
        ((LinearLayout) findViewById(R.id.ebook_datail_relevant)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.paper_datail_relevant)).setVisibility(View.GONE);
        if (mEbookRelevantCommentFrgmt == null) {
            mEbookRelevantCommentFrgmt = new BookStoreDetailRelevantComment();
            mEbookRelevantCommentFrgmt.setProductObj(productid);
            mEbookDetailBasicInfoFrgmt = new BookStoreEbookDetailBasicInfo();
            mEbookDetailBasicInfoFrgmt.setProductObj(mBookInfoDes);
        }
        if (!mEbookRelevantCommentFrgmt.isAdded()) {
            LogM.e("TAG", "mEbookRelevantCommentFrgmt.isAdded()=Adding");
            addFragment(mEbookRelevantCommentFrgmt, R.id.ebook_datail, "ebookDatailRelevant");
        }
        if (!mEbookDetailBasicInfoFrgmt.isAdded()) {
            addFragment(mEbookDetailBasicInfoFrgmt, R.id.ebook_datail, "ebookDatailBasicInfo");
        }
        initEbookOtherDetail();
    }


    /**
     * Trims a single author entry. Each check searches the original src, and a later match
     * replaces an earlier result: full-width space, space and double space keep the text before
     * the character, while ')', full-width ')' and ']' keep the text after it. A match at index 0
     * is ignored. Example: "[X]Ann Lee" first becomes "[X]Ann" at the space, then "Ann Lee" at the
     * ']' found at index 2. Null in gives null out.
     */
    protected String formatAuthorName(String src) {
        String s = src;
        if (src == null) {
            s = null;
        } else {
            int subindex0 = -1;
            subindex0 = src.indexOf("　");
            if (subindex0 > 0) {
                s = src.substring(0, subindex0);
            }
            int subindex1 = -1;
            subindex1 = src.indexOf(" ");
            if (subindex1 > 0) {
                s = src.substring(0, subindex1);
            }
            int subindex2 = -1;
            subindex2 = src.indexOf("  ");
            if (subindex2 > 0) {
                s = src.substring(0, subindex2);
            }
            int subindex3 = -1;
            subindex3 = src.indexOf(")");
            if (subindex3 > 0) {
                s = src.substring(subindex3 + 1);
            }
            int subindex4 = -1;
            subindex4 = src.indexOf("）");
            if (subindex4 > 0) {
                s = src.substring(subindex4 + 1);
            }
            int subindex5 = -1;
            subindex5 = src.indexOf("]");
            if (subindex5 > 0) {
                s = src.substring(subindex5 + 1);
            }
        }
        return s;
    }

    // 生成相关作者列表的参数（其中包括相关图书或作者其他图书）
    protected HashMap<String, Object> openRelated() {
        // The authorformat field wins: the text before its first "$$" is split on ';'. If it holds
        // no "$$", mRelatedArray is left as it was.
        if (mAuthorFormat != null) {
            int subindex = mAuthorFormat.indexOf("$$");
            String sub = null;
            if (subindex != -1) {
                sub = mAuthorFormat.substring(0, subindex); // just
                // take
                // the
                // first
                // author
                // name
                // if
                // multiple
                // names.
            }
            if (sub != null) {
                mRelatedArray = sub.split(";");
            }
        } else if (mAuthorName != null) {
            // Without authorformat, the author string is split on ASCII commas, then on full-width
            // commas if that gave one piece, and each piece goes through formatAuthorName.
            // Example: "Ann,Bob" gives ["Ann","Bob"] and the key becomes "Ann".
            String[] sl = mAuthorName.split(",");
            if (sl != null) {
                if (sl.length <= 1) {
                    sl = mAuthorName.split("，");
                }
            }
            mRelatedArray = new String[sl.length];
            for (int i = 0; i < sl.length; i++) {
                mRelatedArray[i] = formatAuthorName(sl[i]);
            }
        }

        // Only the first author is used, both as search words and as category name. The product id
        // and relevance tag follow the shown edition; the result is null when no author data was
        // ever found.
        if (mRelatedArray != null) {
            String key = mRelatedArray[0];
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put(SEARCH_WORKS, key);
            hashMap.put(CATEGORY_NAME, key);
            hashMap.put(FROM_MOUDLE, mFromStyle);
            if (mIsEBook) {
                hashMap.put(IS_RELEVANT_BOOK, OtherPaperBook);
                hashMap.put(BOOK_PRODUCTID, mEBookPid);
            } else {
                if (mIsRelevantBook) {
                    hashMap.put(IS_RELEVANT_BOOK, RelevantPaperBook);
                    hashMap.put(BOOK_PRODUCTID, mPaperPid);
                } else {
                    hashMap.put(IS_RELEVANT_BOOK, OtherPaperBook);
                    hashMap.put(BOOK_PRODUCTID, mPaperPid);
                }
            }
            return hashMap;
        }
        return null;
    }

    //初始化纸书相关信息
    private void initPaperRelevantInfo(String productid) {
        ((LinearLayout) findViewById(R.id.ebook_datail_relevant)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.paper_datail_relevant)).setVisibility(View.VISIBLE);
        // Paper counterpart of initEbookRelevantInfo: it swaps container visibility, creates the
        // comment and paper basic-info fragments once under R.id.paper_datail, and then selects a
        // tab through initPaperOtherDetail.
        if (mPaperRelevantCommentFrgmt == null) {
            mPaperRelevantCommentFrgmt = new BookStoreDetailRelevantComment();
            mPaperRelevantCommentFrgmt.setProductObj(productid);
            mPaperDetailBasicInfoFrgmt = new BookStorePaperDetailBasicInfo();
            mPaperDetailBasicInfoFrgmt.setProductObj(mBookInfoDes);
        }
        if (!mPaperRelevantCommentFrgmt.isAdded()) {
            LogM.e("TAG", "mPaperRelevantCommentFrgmt.isAdded()");
            addFragment(mPaperRelevantCommentFrgmt, R.id.paper_datail, "paperDatailRelevant");
        }
        if (!mPaperDetailBasicInfoFrgmt.isAdded()) {
            addFragment(mPaperDetailBasicInfoFrgmt, R.id.paper_datail, "paperDatailBasicInfo");
        }
        initPaperOtherDetail();
    }

    /**
     * Gives the focused drawable to the tapped e-book tab and the plain drawable to the other two;
     * an id outside the three leaves the images as they are.
     */
    protected void ebookDetailInfoFoucs(int imageid) {
        ImageView ebook_comment = (ImageView) findViewById(R.id.ebook_comment_new);
        ImageView ebook_info = (ImageView) findViewById(R.id.ebook_book_info);
        ImageView ebook_other_works = (ImageView) findViewById(R.id.ebook_other_works);
        switch (imageid) {
            case R.id.ebook_comment_new:
                ebook_comment.setImageResource(R.drawable.uncomment_new_focus);
                ebook_info.setImageResource(R.drawable.unmore_book_info);
                ebook_other_works.setImageResource(R.drawable.unautor_other_works);
                break;
            case R.id.ebook_book_info:
                ebook_comment.setImageResource(R.drawable.uncomment_new);
                ebook_info.setImageResource(R.drawable.unmore_book_info_focus);
                ebook_other_works.setImageResource(R.drawable.unautor_other_works);
                break;
            case R.id.ebook_other_works:
                ebook_comment.setImageResource(R.drawable.uncomment_new);
                ebook_info.setImageResource(R.drawable.unmore_book_info);
                ebook_other_works.setImageResource(R.drawable.unautor_other_works_focus);
                break;
        }
    }

    /**
     * Switches the visible e-book tab in one transaction. It needs initEbookRelevantInfo to have
     * created the comment and basic-info fragments, which holds because tab listeners are wired
     * only in initEbookOtherDetail, after that creation.
     */
    private void addEbookFrgmt(int imageid) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        switch (imageid) {
            // In the comment case the hides are committed only when the comment fragment is
            // already attached, since the commit sits inside that check.
            case R.id.ebook_comment_new:
                if (mEbookDetailBasicInfoFrgmt.isAdded()) {
                    ft.hide(mEbookDetailBasicInfoFrgmt);
                }
                if (mEbookDetailListFrgmt != null && mEbookDetailListFrgmt.isAdded()) {
                    ft.hide(mEbookDetailListFrgmt);
                }
                if (mEbookRelevantCommentFrgmt.isAdded()) {
                    ft.show(mEbookRelevantCommentFrgmt);
                    ft.commitAllowingStateLoss();
                }
                break;
            case R.id.ebook_book_info:
                if (mEbookRelevantCommentFrgmt.isAdded()) {
                    ft.hide(mEbookRelevantCommentFrgmt);
                }
                if (mEbookDetailBasicInfoFrgmt.isAdded()) {
                    ft.show(mEbookDetailBasicInfoFrgmt);
                }
                if (mEbookDetailListFrgmt != null && mEbookDetailListFrgmt.isAdded()) {
                    ft.hide(mEbookDetailListFrgmt);
                }
                ft.commitAllowingStateLoss();
                break;
            case R.id.ebook_other_works:
                if (mEbookRelevantCommentFrgmt.isAdded()) {
                    ft.hide(mEbookRelevantCommentFrgmt);
                }
                if (mEbookDetailBasicInfoFrgmt.isAdded()) {
                    ft.hide(mEbookDetailBasicInfoFrgmt);
                }
                // The list is built on the first visit, from openRelated's map. Its continue flag
                // turns false for inside launches once getCurrentStackSize exceeds 5; the show
                // call applies only if isAdded already reports true.
                if (mEbookDetailListFrgmt == null) {
                    HashMap<String, Object> hashMap = openRelated();
                    boolean continueFlag = true;
                    if (!mFromExternal) { // Check is from recommend or
                        // category.
                        if (getCurrentStackSize() > 5) {
                            continueFlag = false;
                        }
                    }
                    mEbookDetailListFrgmt = new BookStoreDetailList();
                    mEbookDetailListFrgmt.setProductObj(hashMap, continueFlag);
                    addFragment(mEbookDetailListFrgmt, R.id.ebook_datail, "ebookDetailListFrgmt");
                }
                if (mEbookDetailListFrgmt.isAdded()) {
                    ft.show(mEbookDetailListFrgmt);
                }
                ft.commitAllowingStateLoss();
                break;
        }
    }

    /**
     * Paper version of the focus switch, with four tab images; an unknown id changes nothing.
     */
    protected void paperDetailInfoFoucs(int imageid) {
        ImageView comment_new = (ImageView) findViewById(R.id.paper_comment_new);
        ImageView book_info = (ImageView) findViewById(R.id.paper_book_info);
        ImageView other_works = (ImageView) findViewById(R.id.paper_other_works);
        ImageView also_buy_more = (ImageView) findViewById(R.id.paper_also_buy_more);
        switch (imageid) {
            case R.id.paper_comment_new:
                comment_new.setImageResource(R.drawable.uncomment_new_focus);
                book_info.setImageResource(R.drawable.unmore_book_info);
                other_works.setImageResource(R.drawable.unautor_other_works);
                also_buy_more.setImageResource(R.drawable.unalso_buy_more);
                break;
            case R.id.paper_book_info:
                comment_new.setImageResource(R.drawable.uncomment_new);
                book_info.setImageResource(R.drawable.unmore_book_info_focus);
                other_works.setImageResource(R.drawable.unautor_other_works);
                also_buy_more.setImageResource(R.drawable.unalso_buy_more);
                break;
            case R.id.paper_other_works:
                comment_new.setImageResource(R.drawable.uncomment_new);
                book_info.setImageResource(R.drawable.unmore_book_info);
                other_works.setImageResource(R.drawable.unautor_other_works_focus);
                also_buy_more.setImageResource(R.drawable.unalso_buy_more);
                break;
            case R.id.paper_also_buy_more:
                comment_new.setImageResource(R.drawable.uncomment_new);
                book_info.setImageResource(R.drawable.unmore_book_info);
                other_works.setImageResource(R.drawable.unautor_other_works);
                also_buy_more.setImageResource(R.drawable.unalso_buy_more_focus);
                break;
        }
    }

    /**
     * Shows one of the four paper tabs in a single transaction. mIsRelevantBook is reset first so
     * that only the "also buy more" case passes RelevantPaperBook through openRelated; the other
     * list cases get OtherPaperBook.
     */
    private void addPaperFrgmt(int imageid) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        mIsRelevantBook = false;
        switch (imageid) {
            case R.id.paper_comment_new:
                if (mPaperDetailBasicInfoFrgmt != null && mPaperDetailBasicInfoFrgmt.isAdded()) {
                    ft.hide(mPaperDetailBasicInfoFrgmt);
                }
                if (mPaperDetailListFrgmt != null && mPaperDetailListFrgmt.isAdded()) {
                    ft.hide(mPaperDetailListFrgmt);
                }
                if (mPaperDetailRelevantListFrgmt != null && mPaperDetailRelevantListFrgmt.isAdded()) {
                    ft.hide(mPaperDetailRelevantListFrgmt);
                }
                if (mPaperRelevantCommentFrgmt.isAdded()) {
                    ft.show(mPaperRelevantCommentFrgmt);
                    ft.commitAllowingStateLoss();
                }
                break;
            case R.id.paper_book_info:
                if (mPaperRelevantCommentFrgmt.isAdded()) {
                    ft.hide(mPaperRelevantCommentFrgmt);
                }
                if (mPaperDetailBasicInfoFrgmt != null && mPaperDetailBasicInfoFrgmt.isAdded()) {
                    ft.show(mPaperDetailBasicInfoFrgmt);
                }
                if (mPaperDetailListFrgmt != null && mPaperDetailListFrgmt.isAdded()) {
                    ft.hide(mPaperDetailListFrgmt);
                }
                if (mPaperDetailRelevantListFrgmt != null && mPaperDetailRelevantListFrgmt.isAdded()) {
                    ft.hide(mPaperDetailRelevantListFrgmt);
                }
                ft.commitAllowingStateLoss();
                break;
            case R.id.paper_other_works:
                if (mPaperRelevantCommentFrgmt.isAdded()) {
                    ft.hide(mPaperRelevantCommentFrgmt);
                }
                if (mPaperDetailBasicInfoFrgmt != null && mPaperDetailBasicInfoFrgmt.isAdded()) {
                    ft.hide(mPaperDetailBasicInfoFrgmt);
                }
                // The "other works" and "also buy more" lists are separate fragments, each built
                // once with the relevance flag in force at that moment, then only shown or hidden.
                if (mPaperDetailListFrgmt == null) {
                    HashMap<String, Object> hashMap = openRelated();
                    boolean continueFlag = true;
                    if (!mFromExternal) { // Check is from recommend or
                        // category.
                        if (getCurrentStackSize() > 5) {
                            continueFlag = false;
                        }
                    }
                    mPaperDetailListFrgmt = new BookStoreDetailList();
                    mPaperDetailListFrgmt.setProductObj(hashMap, continueFlag);
                    addFragment(mPaperDetailListFrgmt, R.id.paper_datail, "paperDetailList");
                }
                if (mPaperDetailListFrgmt != null && mPaperDetailListFrgmt.isAdded()) {
                    ft.show(mPaperDetailListFrgmt);
                }
                if (mPaperDetailRelevantListFrgmt != null && mPaperDetailRelevantListFrgmt.isAdded()) {
                    ft.hide(mPaperDetailRelevantListFrgmt);
                }
                ft.commitAllowingStateLoss();
                break;
            case R.id.paper_also_buy_more:
                mIsRelevantBook = true;
                if (mPaperRelevantCommentFrgmt.isAdded()) {
                    ft.hide(mPaperRelevantCommentFrgmt);
                }
                if (mPaperDetailBasicInfoFrgmt != null && mPaperDetailBasicInfoFrgmt.isAdded()) {
                    ft.hide(mPaperDetailBasicInfoFrgmt);
                }
                if (mPaperDetailListFrgmt != null && mPaperDetailListFrgmt.isAdded()) {
                    ft.hide(mPaperDetailListFrgmt);
                }
                if (mPaperDetailRelevantListFrgmt == null) {
                    HashMap<String, Object> hashMap = openRelated();
                    boolean continueFlag = true;
                    if (!mFromExternal) { // Check is from recommend or
                        // category.
                        if (getCurrentStackSize() > 5) {
                            continueFlag = false;
                        }
                    }
                    mPaperDetailRelevantListFrgmt = new BookStoreDetailList();
                    mPaperDetailRelevantListFrgmt.setProductObj(hashMap, continueFlag);
                    addFragment(mPaperDetailRelevantListFrgmt, R.id.paper_datail, "paperDetailRelevantList");
                }
                if (mPaperDetailRelevantListFrgmt != null && mPaperDetailRelevantListFrgmt.isAdded()) {
                    ft.show(mPaperDetailRelevantListFrgmt);
                }
                ft.commitAllowingStateLoss();
                break;
        }
    }

    /**
     * Wires the back button and the two edition title images; tab images are wired later by the
     * init methods once the fragments exist.
     */
    public void initContentView() {
        ImageView leftClick = (ImageView) findViewById(R.id.btn_action_bar_back);
        leftClick.setOnClickListener(mClickListener);
        ImageView ebooktitle = (ImageView) findViewById(R.id.bs_bookinfo_ebook_title);
        ebooktitle.setOnClickListener(mClickListener);
        ImageView papertitle = (ImageView) findViewById(R.id.bs_bookinfo_paper_title);
        papertitle.setOnClickListener(mClickListener);
    }

    /**
     * Reloads the page for an id: the favorites button is wired on every call, then the id is
     * routed to pressEbook, or stored as mPaperPid and routed to pressPaperBook, depending on
     * DROSUtility.checkEbook.
     */
    public void changeView(String id) {
        LinearLayout mAddFavorites = (LinearLayout) findViewById(R.id.add_favorites_btn);
        mAddFavorites.setOnClickListener(mClickListener);
        if (DROSUtility.checkEbook(id)) {
            pressEbook();
        } else {
            mPaperPid = id;
            pressPaperBook();
        }
    }

    /**
     * The cover view's tag is set to the URL before loading, because MSG_WHAT_SETIMAGE compares a
     * delivered image URL with this tag to choose between the cover and the promotion flag. A
     * cache hit shows at once; otherwise the default cover stays until mDrawableL reports back.
     */
    public void obtainBookImage(String imageUrl) {
        ImageView coverView = (ImageView) findViewById(R.id.book_datail_cover);
        coverView.setTag(imageUrl);
        Drawable drawable = resourceM.getImageFromCache(imageUrl, "150*150");
        if (drawable != null) {
            coverView.setImageDrawable(drawable);
        } else {
            coverView.setImageResource(R.drawable.default_cover);
            resourceM.getImageFromAsyc(imageUrl, mDrawableL);
        }
    }

    /**
     * Sets the paper comment tab as the default focus. If mFragmentId names a paper tab from an
     * earlier visit, OnClickEvent reselects it; when it still holds an e-book id, for example the
     * default on the first paper load, the paper comment tab is shown.
     */
    public void initPaperOtherDetail() {
        paperDetailInfoFoucs(R.id.paper_comment_new);
        if (!isEbookEfagmentId(mFragmentId)) {
            OnClickEvent(mFragmentId);
            addEbookFrgmt(mFragmentId);
        } else {
            addPaperFrgmt(R.id.paper_comment_new);
        }
        // Tab clicks are enabled only after the paper fragments exist, which is what addPaperFrgmt
        // relies on.
        ImageView comment_new = (ImageView) findViewById(R.id.paper_comment_new);
        comment_new.setOnClickListener(mClickListener);
        ImageView book_info = (ImageView) findViewById(R.id.paper_book_info);
        book_info.setOnClickListener(mClickListener);
        ImageView other_works = (ImageView) findViewById(R.id.paper_other_works);
        other_works.setOnClickListener(mClickListener);
        ImageView also_buy_more = (ImageView) findViewById(R.id.paper_also_buy_more);
        also_buy_more.setOnClickListener(mClickListener);
    }

    /**
     * Returns true only for the three e-book tab ids; paper ids and any other id return false.
     */
    public boolean isEbookEfagmentId(int fragmentId) {
        boolean isEbook = false;
        switch (fragmentId) {
            case R.id.ebook_comment_new:
            case R.id.ebook_book_info:
            case R.id.ebook_other_works:
                isEbook = true;
                ;
                break;
            case R.id.paper_comment_new:
            case R.id.paper_book_info:
            case R.id.paper_other_works:
            case R.id.paper_also_buy_more:
                isEbook = false;
                ;
                break;
        }
        return isEbook;
    }

    /**
     * Mirror of initPaperOtherDetail: a remembered e-book tab is replayed, while a remembered
     * paper tab falls back to the e-book comment tab. The comment focus is set first so that the
     * replay can move it.
     */
    public void initEbookOtherDetail() {
        ebookDetailInfoFoucs(R.id.ebook_comment_new);
        if (isEbookEfagmentId(mFragmentId)) {
            OnClickEvent(mFragmentId);
            addEbookFrgmt(mFragmentId);
        } else {
            addEbookFrgmt(R.id.ebook_comment_new);
        }

        ImageView ebook_comment = (ImageView) findViewById(R.id.ebook_comment_new);
        ImageView ebook_info = (ImageView) findViewById(R.id.ebook_book_info);
        ImageView ebook_other_works = (ImageView) findViewById(R.id.ebook_other_works);
        ebook_comment.setOnClickListener(mClickListener);
        ebook_info.setOnClickListener(mClickListener);
        ebook_other_works.setOnClickListener(mClickListener);
    }

    /**
     * One listener serves every clickable view on the page; OnClickEvent dispatches by view id.
     */
    final View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            OnClickEvent(v.getId());
        }
    };

    /**
     * isWhole picks between the "data loading" text used for page loads and the short "please
     * wait" text used for adding favorites. The overlay stays up until hideloading runs from
     * handler, onPause or the back key.
     */
    private void showloading(boolean isWhole) {
        FrameLayout mLoading = (FrameLayout) findViewById(R.id.whole_progressbar_frameLayout);
        TextView progress_text = (TextView) mLoading.findViewById(R.id.progress_text);
        if (!isWhole) {
            progress_text.setText("请稍后...");
        } else {
            progress_text.setText("数据加载中...");
        }
        mLoading.setVisibility(View.VISIBLE);
    }

    private void hideloading() {
        ((FrameLayout) findViewById(R.id.whole_progressbar_frameLayout)).setVisibility(View.GONE);
    }

    /**
     * postData is a getPaperMultiUrl string. "tag_detail" goes last among the command parameters,
     * which is where onCommandResultMain reads its tag.
     */
    private void handleOptionMultiActionOfGetDetail(String postData) {
        this.showloading(true);
        sendCommand(MultiActionOfGetDetail, postData, "tag_detail");
    }

    /**
     * The parameters are the product id, the channel id and "109"; that last value becomes
     * tag_flag in onCommandResultMain, where the GetBookInfo branch does not check it.
     */
    private void handleOptionOfGetEbookInfo(String productId) {
        this.showloading(true);
        sendCommand(GetBookInfo, productId, mConfigManager.getChannelId(), "109");
    }

    /**
     * Without a valid token, the login page opens and no request is sent. mProductId is set only
     * by pressEbook and pressPaperBook, so the favorite targets the edition on screen; when it is
     * empty an invalid-info tip is posted instead.
     */
    private void handleOptionAddFavoriteNew() {
        if (mAccountManager.checkTokenValid() == false) {
            Intent intent = new Intent(getApplicationContext(), BookPersonalActivity.class);
            intent.putExtra("key_personal", "login");
            startActivity(intent);
        } else if (mProductId == null || mProductId.equals("")) {
            handler.sendEmptyMessage(MSG_WHAT_ADD_INVALID);
        } else {
            this.showloading(false);
            sendCommand(AddFavoriteNew, mProductId);
        }
    }

    /**
     * Central click dispatcher, also called directly by the init methods to replay mFragmentId.
     */
    protected void OnClickEvent(int click_id) {
        switch (click_id) {
            // Back closes this activity for EXTERNAL launches and otherwise asks the parent group
            // activity, if there is one, to step back.
            case R.id.btn_action_bar_back: {
                if (mFromStyle == DangdangConfig.FromStyle.EXTERNAL) {
                    finish();
                } else {
                    BaseGroupActivity bAct = getParentActivity();
                    if (bAct != null) {
                        bAct.back();
                    }
                    ;
                }
            }
            break;
            case R.id.bs_bookinfo_ebook_title: {
                pressEbook();
            }
            break;
            case R.id.bs_bookinfo_paper_title: {
                pressPaperBook();
            }
            break;
            case R.id.add_favorites_btn: {
                handleOptionAddFavoriteNew();
            }
            break;
            // Tab clicks first record mFragmentId so that a later reload returns to this tab, then
            // move the focus and swap fragments.
            case R.id.ebook_comment_new:
            case R.id.ebook_book_info:
            case R.id.ebook_other_works: {
                mFragmentId = click_id;
                ebookDetailInfoFoucs(click_id);
                addEbookFrgmt(click_id);
            }
            break;
            case R.id.paper_comment_new:
            case R.id.paper_book_info:
            case R.id.paper_other_works:
            case R.id.paper_also_buy_more: {
                mFragmentId = click_id;
                paperDetailInfoFoucs(click_id);
                addPaperFrgmt(click_id);
            }
            break;
        }
    }

    /**
     * Does nothing until an e-book id is known. Otherwise it makes the e-book the current edition,
     * highlights its title, and renders from mEbookObj or requests the book info.
     */
    protected void pressEbook() {
        if (mEBookPid != null) {
            mIsEBook = true;
            mProductId = mEBookPid;

            ImageView ebooktitle = (ImageView) findViewById(R.id.bs_bookinfo_ebook_title);
            ebooktitle.setImageResource(R.drawable.bookstore_ebook_focus_btn);
            ImageView papertitle = (ImageView) findViewById(R.id.bs_bookinfo_paper_title);
            papertitle.setImageResource(R.drawable.bookstore_paper_default_btn);

            if (mEbookObj != null) {
                loadEBook(mEbookObj);
            } else {
                handleOptionOfGetEbookInfo(mEBookPid);
            }
        }
    }

    /**
     * Builds a two-part "field" parameter in which a1 and a2 each ask for appendCart, one for
     * mEBookPid and one for mPaperPid. Parts are joined with "@@@", each part begins with an
     * encoded "<<<" (%3C%3C%3C), names and values are joined with ",," and pairs with ";;". A
     * non-null cartId adds a cartId pair to both parts.
     */
    public String getBookMultiUrl(String cartId) {
        String url;

        if (cartId == null) {
            url = "&field=a1"
                    + URLEncoder.encode("<<<")
                    + "action,,appendCart;;productIds,,"
                    + mEBookPid
                    + ";;orderSource,,"
                    + mConfigManager.getChannelId()
                    + ";;from_url,,109;;permanentId,,"
                    + DROSUtility.getPermanentId()
                    + "@@@a2"
                    + URLEncoder.encode("<<<")
                    + "action,,appendCart;;productIds,,"
                    + mPaperPid
                    + ";;orderSource,,"
                    + mConfigManager.getChannelId()
                    + ";;from_url,,109;;permanentId,,"
                    + DROSUtility.getPermanentId();
        } else {
            url = "&field=a1"
                    + URLEncoder.encode("<<<")
                    + "action,,appendCart;;productIds,,"
                    + mEBookPid
                    + ";;orderSource,,"
                    + mConfigManager.getChannelId()
                    + ";;from_url,,109;;permanentId,,"
                    + DROSUtility.getPermanentId()
                    + ";;cartId,,"
                    + cartId
                    + "@@@a2"
                    + URLEncoder.encode("<<<")
                    + "action,,appendCart;;productIds,,"
                    + mPaperPid
                    + ";;orderSource,,"
                    + mConfigManager.getChannelId()
                    + ";;from_url,,109;;permanentId,,"
                    + DROSUtility.getPermanentId()
                    + ";;cartId,,"
                    + cartId;
        }
        return url;
    }

    /**
     * Returns the product API address ending in "productId=", so the caller appends the id.
     */
    public static String getPaperInfoUrl() {
        String url = DangdangConfig.getAppHost() + "/mobile/api.do?action=productApi&productId=";
        return url;
    }

    public static String getPaperMultiUrl(String id) {
        String url = "&field=a1"
                + URLEncoder.encode("<<<")
                + "action,,productApi;;productId,,"
                + id
                + "@@@a2"
                + URLEncoder.encode("<<<")
                + "action,,getProductTextInfo;;productId,," + id;
        return url;
    }

    /**
     * Makes the paper edition current. The promotion layout and flag are hidden because only
     * loadEBook shows them. Renders from mPaperObj, or requests the two-part detail.
     */
    protected void pressPaperBook() {
        if (mPaperPid != null) {
            mIsEBook = false;
            mProductId = mPaperPid;
            LinearLayout promotLayout = (LinearLayout) findViewById(R.id.promotions_Layout);
            if (promotLayout.getVisibility() == View.VISIBLE) {
                promotLayout.setVisibility(View.GONE);
            }
            ImageView promotionView = (ImageView) findViewById(R.id.img_promotion_flag);
            if (promotionView.getVisibility() == View.VISIBLE) {
                promotionView.setVisibility(View.GONE);
            }
            ImageView ebooktitle = (ImageView) findViewById(R.id.bs_bookinfo_ebook_title);
            ebooktitle.setImageResource(R.drawable.bookstore_ebook_default_btn);
            ImageView papertitle = (ImageView) findViewById(R.id.bs_bookinfo_paper_title);
            papertitle.setImageResource(R.drawable.bookstore_paper_focus_btn);

            if (mPaperObj != null) {
                loadPaperBook(mPaperObj);
            } else {
                String multUrl = getPaperMultiUrl(mPaperPid);
                handleOptionMultiActionOfGetDetail(multUrl);
            }
        }
    }

    /**
     * Renders the e-book response: header texts, prices and savings, description, stars, size, the
     * download button state, promotion text and image, and then mBookInfoDes and the tab
     * fragments.
     */
    protected void loadEBook(JSONObject lobject) {
        if (lobject == null) {
            LogM.w("BookStoreDetailActivity", "loadEBook lobject==null");
            return;
        } else {
            String PromotionString = "";
            String enddate = "";
            boolean isPromot = false;
            // The book sits under "ebook". Without it a not-found toast is shown and nothing on
            // the page changes.
            JSONObject object = lobject.optJSONObject("ebook");
            if (object == null) {
                LogM.w("BookStoreDetailActivity", "loadEBook JSONObject==null");
                Toast toast = Toast.makeText(this, this.getString(R.string.cannot_find_this_book), Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            // A promotion counts only when firstPromoModel is present and is not the text "null";
            // the same string is parsed later as JSON for end_date.
            PromotionString = object.optString("firstPromoModel", "");
            if (PromotionString == null || PromotionString.equals("") || PromotionString.equals("null")) {
                isPromot = false;
            } else {
                isPromot = true;
            }
            boolean isFree = object.optBoolean("freeBook", false);

            // The paper id is taken from the response only when none is known yet and
            // DROSUtility.checkEbook rejects it as an e-book id.
            if (mPaperPid == null && object.optString("paperProductId", null) != null && !(DROSUtility.checkEbook(object.optString("paperProductId", null)))) {
                mPaperPid = object.optString("paperProductId", null);
            }

            // With no paper edition, the e-book title uses the "only" drawable and the paper title
            // is hidden, so the user cannot switch.
            if (mPaperPid == null) {
                ImageView ebooktitle = (ImageView) findViewById(R.id.bs_bookinfo_ebook_title);
                ebooktitle.setImageResource(R.drawable.bookstore_ebook_only_btn);
                ImageView papertitle = (ImageView) findViewById(R.id.bs_bookinfo_paper_title);
                papertitle.setVisibility(View.GONE);
            }

            // BookName
            TextView titleView = (TextView) findViewById(R.id.item_book_name);
            String tempBookName = object.optString("bookName", "");
            final String bookName;
            // Cuts the name at the last "(电子书)" marker. Example: "Foo(电子书)" is shown as "Foo".
            int pos = tempBookName.lastIndexOf("(电子书)");
            if (pos != -1) {
                bookName = tempBookName.substring(0, pos);
            } else {
                bookName = tempBookName;
            }
            titleView.setText(bookName);
            if (titleView.getLineCount() > 2) {
                titleView.setLines(2);
            }

            //Author
            this.mAuthorFormat = object.optString("authorformat", null);
            this.mAuthorName = object.optString("author", null);
            TextView authorView = (TextView) findViewById(R.id.item_book_author);
            authorView.setText("作者：" + object.optString("author", ""));
            if (authorView.getLineCount() > 2) {
                authorView.setLines(2);
            }

            //Publisher
            TextView publisher = (TextView) findViewById(R.id.item_book_publisher);
            publisher.setText("出版社：" + object.optString("publisher", ""));
            // The publisher line is clamped once it reaches two lines; the other header lines are
            // clamped only above two.
            if (publisher.getLineCount() >= 2) {
                publisher.setLines(2);
            }

            //Publisher-time
            TextView publisher_time = (TextView) findViewById(R.id.item_book_publish_time);
            publisher_time.setText("出版时间：" + object.optString("publishDate", ""));
            if (publisher_time.getLineCount() > 2) {
                publisher_time.setLines(2);
            }

            TextView bookIsbn = (TextView) findViewById(R.id.item_book_ISBN);
            bookIsbn.setText("ISBN：" + object.optString("isbn", ""));
            if (bookIsbn.getLineCount() > 2) {
                bookIsbn.setLines(2);
            }

            TextView paperTipView = (TextView) findViewById(R.id.item_book_paper_price);
            paperTipView.setText(R.string.book_item_paper_price);
            TextView paperView = (TextView) findViewById(R.id.item_paper_price);
            // The paper price is shown struck through as a reference next to the e-book price.
            paperView.setText("¥" + DROSUtility.getPrice(object.optString("paperBookPrice", "")));
            paperView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

            TextView price_tip = (TextView) findViewById(R.id.item_ebook_price_tip);
            price_tip.setText(R.string.jw_string_book_price_tip);

            // Price
            TextView price = (TextView) findViewById(R.id.item_ebook_price);

            String eBookPrice;
            price.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            // With a promotion the shown price comes from salePrice and is struck through;
            // otherwise it comes from price. A free book shows the free text instead of any price.
            if (isPromot) {
                eBookPrice = DROSUtility.getPrice(object.optString("salePrice", ""));
            } else {
                eBookPrice = DROSUtility.getPrice(object.optString("price", ""));
            }
            if (isFree) {
                price.setText("免费");
            } else {
                price.setText("¥" + eBookPrice);
                if (isPromot) {
                    price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                }
            }


            TextView free = (TextView) findViewById(R.id.item_book_free_price);
            // The saving is the whole paperBookPrice for a free book, else paperBookPrice minus
            // price, both read as ints and formatted by getPrice. Example: 3000 and 1200 give
            // getPrice("1800"). The promotional salePrice is not part of this sum.
            final int iEbookPrice = object.optInt("price", 0);
            int ebookPrice;
            if (isFree) {
                ebookPrice = object.optInt("paperBookPrice");
            } else {
                ebookPrice = object.optInt("paperBookPrice") - iEbookPrice;
            }
            free.setText("为您节省：¥" + DROSUtility.getPrice(Integer.toString(ebookPrice)));

            // BookSize
            TextView size = (TextView) findViewById(R.id.item_book_size);
            String desStr = object.optString("desc", "");

            RelativeLayout datailLayout = (RelativeLayout) findViewById(R.id.book_info_datail);

            // A description shorter than two characters shows the no-content text; otherwise it is
            // rendered as HTML and the detail layout is made visible.
            if (desStr == null || desStr.length() < 2) {
                TextView describe_no = (TextView) findViewById(R.id.item_book_no_content_describe);
                describe_no.setVisibility(View.VISIBLE);
                TextView describe = (TextView) findViewById(R.id.item_book_describe);
                describe.setVisibility(View.GONE);
            } else {
                datailLayout.setVisibility(View.VISIBLE);
                TextView describe_no = (TextView) findViewById(R.id.item_book_no_content_describe);
                describe_no.setVisibility(View.GONE);
                TextView describe = (TextView) findViewById(R.id.item_book_describe);
                describe.setVisibility(View.VISIBLE);
                describe.setText(Html.fromHtml(desStr));
            }

            if (isPromot) {
                LinearLayout promotLayout = (LinearLayout) findViewById(R.id.promotions_Layout);
                promotLayout.setVisibility(View.VISIBLE);
            }

            //Stars
            String honor = object.optString("honor", "4");
            StarRate sr = (StarRate) findViewById(R.id.book_datail_stars);
            if (sr != null) {
                sr.setStar(SystemLib.stringToInt(honor));
            }
            String productId = object.optString(BOOK_PRODUCTID);

            size.setText("图书大小：" + BSEBookDetailOption.getMBSize(object.optInt("fullEpubSize", 0)) + "MB");
            // A new option object is built on every load. The button style depends on freeBook and
            // on whether the top-level isBuy, read as text, equals "1", so both a number 1 and the
            // string "1" count as bought.
            this.mEBookOption = new BSEBookDetailOption(this, productId, mFromStyle, object);
            mEBookOption.updateStatus(mEBookOption.getBtStyle(isFree, "1".equals(String.valueOf(lobject.opt("isBuy")))));
            // Promotion text needs currentDate, end_date from firstPromoModel and price all
            // non-empty. A firstPromoModel that fails to parse leaves enddate empty, which skips
            // the text.
            if (isPromot) {
                String currentdate = lobject.optString("currentDate");
                try {
                    enddate = new JSONObject(PromotionString).optString("end_date");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String promotionsPrice = object.optString("price", "");
                if (!currentdate.equals("") && !enddate.equals("") && !promotionsPrice.equals("")) {
                    mEBookOption.updatePromotionsText(DROSUtility.getPrice(promotionsPrice), currentdate, enddate);
                }
            }

            // Only an e-book opened without a cover URL loads its cover here, through getPicUrl on
            // the response's cover field.
            if (mFromExternal) {
                //coverImageUrl
                String imageUrl = DROSUtility.getPicUrl(productId, object.optString("cover", null));//封面图片URL
                obtainBookImage(imageUrl);
            }

            // promotionsPicImg
            String imgWh = (75.0f - 1.0f) * DRUiUtility.getDensity() + "*" + (75.0f - 1.0f) * DRUiUtility.getDensity();
            // The promotion URL is stored in the flag's tag. A cached image is shown now;
            // otherwise the image is fetched through mDrawableL and arrives as MSG_WHAT_SETIMAGE,
            // which routes any URL other than the cover tag to this view.
            if (!PromotionString.equals("")) {
                ImageView promotionView = (ImageView) findViewById(R.id.img_promotion_flag);
                String promotUrl = object.optString("promoPicUrl", "");//促销图片URL
                promotionView.setTag(promotUrl);
                Drawable drawable = resourceM.getImageFromCache(promotUrl);
                if (drawable != null) {
                    promotionView.setVisibility(View.VISIBLE);
                    promotionView.setImageDrawable(drawable);
                } else {
                    resourceM.getImageFromNet(promotUrl, imgWh, 0, null, mDrawableL);
                }
            }

            // Replaced rather than cleared, so a fragment created earlier keeps the object it was
            // given.
            mBookInfoDes = null;
            mBookInfoDes = new HashMap<String, Object>(5);
            mBookInfoDes.put("author", Html.fromHtml(object.optString("author", "")));
            mBookInfoDes.put("publisher", object.optString("publisher", ""));
            mBookInfoDes.put("price", object.optString("price", ""));
            mBookInfoDes.put("paperBookPrice", object.optString("paperBookPrice", ""));
            mBookInfoDes.put("ISBN", object.optString("isbn", ""));

            // Fragments are set up last because the basic-info fragment is handed mBookInfoDes
            // when it is created.
            initEbookRelevantInfo(mEBookPid);
        }
    }

    /**
     * Returns the a1 part of a multi-action response parsed as JSON. Null comes back when the
     * response is null, its errorCode is 200 (optInt gives 0 when the field is absent), "result"
     * is missing, or a1 is missing or not valid JSON.
     */
    protected JSONObject parsePaperInfo(JSONObject lobject) {
        JSONObject nameobject = null;
        if (lobject == null || lobject.optInt("errorCode") == 200) {
            LogM.w("BookStoreDetailActivity", "loadEBook lobject==null");
        } else {
            JSONObject result = lobject.optJSONObject("result");
            if (result == null) {
                return nameobject;
            }
            try {
                String temp = result.getString("a1");
                nameobject = new JSONObject(temp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return nameobject;
    }

    /**
     * Only the first stocks entry is checked: a stockstatus of "1" or "2" means in stock. No
     * array, an empty array (get(0) throws) or any other status gives false. The argument must not
     * be null.
     */
    protected boolean parseStocks(JSONObject nameobject) {
        boolean inStock = false;

        JSONArray stockArray = nameobject.optJSONArray("stocks");
        if (stockArray != null) {
            JSONObject object = null;
            try {
                object = (JSONObject) stockArray.get(0);
            } catch (JSONException e) {
                e.printStackTrace();
                return inStock;
            }
            if (object.optString("stockstatus", null) != null && (object.optString("stockstatus", null).equals("2") || object.optString("stockstatus", null).equals("1"))) {
                inStock = true;
            }
        }
        return inStock;
    }

    /**
     * Returns the a2 part, or null when it is absent or not valid JSON. loadPaperBook calls it
     * only after parsePaperInfo found a "result" object in the same response.
     */
    protected JSONObject parseProductInfo(JSONObject lobject) {
        JSONObject nameobject = null;
        if (lobject == null) {
            LogM.w("BookStoreDetailActivity", "loadEBook lobject==null");
        } else {
            JSONObject result = lobject.optJSONObject("result");
            try {
                String temp = result.getString("a2");
                nameobject = new JSONObject(temp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return nameobject;
    }

    /**
     * Renders the paper response. The a1 part must hold a "result" array whose element 0 is the
     * product and element 1 the detail object; a2 supplies the descriptions. The header, prices,
     * stock, mBookInfoDes and tab fragments are filled from these.
     */
    protected void loadPaperBook(JSONObject lobject) {
        JSONObject result = parsePaperInfo(lobject);
        if (result != null) {
            // The e-book id is learned only while unknown and only if checkEbook accepts it;
            // otherwise the e-book title is hidden and the paper title gets its "only" drawable.
            if (mEBookPid == null && result.optString("ebookProductId", null) != null && DROSUtility.checkEbook(result.optString("ebookProductId", null))) {
                mEBookPid = result.optString("ebookProductId", null);
            }

            if (mEBookPid == null) {
                ImageView ebooktitle = (ImageView) findViewById(R.id.bs_bookinfo_ebook_title);
                ebooktitle.setVisibility(View.GONE);
                ImageView papertitle = (ImageView) findViewById(R.id.bs_bookinfo_paper_title);
                papertitle.setImageResource(R.drawable.bookstore_paper_only_btn);
            }


            if (result == null || lobject.optInt("errorCode") == 200) {
                return;
            }

            // If reading either element throws, both are cleared and nothing is drawn. Reaching
            // the else branch therefore means both elements were read, which the later unguarded
            // nameobject reads depend on.
            JSONArray array = result.optJSONArray("result");
            if (array != null) {
                JSONObject object = null;
                JSONObject nameobject = null;
                try {
                    object = (JSONObject) array.get(0);
                    nameobject = (JSONObject) array.get(1);
                } catch (JSONException e) {
                    object = null;
                    nameobject = null;
                    e.printStackTrace();
                }
                if (object == null) {
                    LogM.w("BookStoreDetailActivity", "loadPaperBook JSONObject==null");
                } else {
                    mBookInfoDes = null;
                    mBookInfoDes = new HashMap<String, Object>(15);

                    if (nameobject != null) {
                        mAuthorName = nameobject.optString("authorname", null);
                        mAuthorFormat = nameobject.optString("authorformat", null);
                    }

                    String desStr = null;
                    // Descriptive texts come from the a2 part; when it cannot be parsed the
                    // description stays null and the no-content text is shown.
                    JSONObject desObject = parseProductInfo(lobject);
                    if (desObject != null) {
                        desStr = desObject.optString("descn", null);
                        mBookInfoDes.put("massmediaRecommend", desObject.optString("massmediaRecommend", null));
                        mBookInfoDes.put("editorRecommend", desObject.optString("editorRecommend", null));
                        mBookInfoDes.put("authorIntroduce", desObject.optString("authorIntroduce", null));
                        mBookInfoDes.put("catalog", desObject.optString("catalog", ""));
                    }
                    String productId = object.optString("productid", null);

                    // BookName
                    TextView titleView = (TextView) findViewById(R.id.item_book_name);
                    String bookName = object.optString("productname", "");
                    titleView.setText(bookName);
                    if (titleView.getLineCount() > 2) {
                        titleView.setLines(2);
                    }
                    //Author
                    TextView authorView = (TextView) findViewById(R.id.item_book_author);
                    // An empty author keeps Html.fromHtml from receiving null, both here and when
                    // the map entry is filled below.
                    if (mAuthorName == null) {
                        mAuthorName = "";
                    }
                    authorView.setText("作者：" + Html.fromHtml(mAuthorName));
                    if (authorView.getLineCount() > 1) {
                        authorView.setLines(2);
                    }

                    //Publisher
                    TextView publisher = (TextView) findViewById(R.id.item_book_publisher);
                    publisher.setText("出版社：" + nameobject.optString("publisher", ""));
                    if (publisher.getLineCount() > 2) {
                        publisher.setLines(2);
                    }

                    //Publisher-time
                    TextView publisher_time = (TextView) findViewById(R.id.item_book_publish_time);
                    // printdate is preferred. Otherwise publishdate is cut at its first space, so
                    // a "<day> <time>" value keeps only the day part.
                    String paper_publish_time = nameobject.optString("printdate", "");
                    if (paper_publish_time.equals("")) {
                        paper_publish_time = nameobject.optString("publishdate", "");
                        String[] timeArray = paper_publish_time.split(" ");
                        if (timeArray.length > 0) {
                            paper_publish_time = timeArray[0];
                        }
                    }
                    publisher_time.setText("出版时间：" + paper_publish_time);
                    if (publisher_time.getLineCount() > 2) {
                        publisher_time.setLines(2);
                    }

                    //ISBN
                    TextView bookIsbn = (TextView) findViewById(R.id.item_book_ISBN);
                    bookIsbn.setText("ISBN：" + nameobject.optString("standardid", ""));
                    if (bookIsbn.getLineCount() > 2) {
                        bookIsbn.setLines(2);
                    }

                    TextView paperTipView = (TextView) findViewById(R.id.item_book_paper_price);
                    paperTipView.setText(R.string.book_item_paper_price);
                    TextView paperView = (TextView) findViewById(R.id.item_paper_price);
                    paperView.setText("¥" + object.optString("originalprice", ""));
                    paperView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

                    TextView price_tip = (TextView) findViewById(R.id.item_ebook_price_tip);
                    price_tip.setText("当当纸书价：");


                    // Price
                    TextView price = (TextView) findViewById(R.id.item_ebook_price);
                    price.setText("¥" + object.optString("saleprice", ""));
                    price.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);


                    TextView free = (TextView) findViewById(R.id.item_book_free_price);
                    // The saving is originalprice minus saleprice taken as doubles, cast to float
                    // and cut to five characters. Example: 200.0 and 76.55 give "123.45", shown as
                    // "123.4". A missing price makes optDouble return NaN, and the text reads
                    // "NaN".
                    float ebookPrice = (float) (object.optDouble("originalprice") - object.optDouble("saleprice"));
                    StringBuilder builder = new StringBuilder(Float.toString(ebookPrice));
                    if (builder.length() > 5) {
                        builder.setLength(5);
                    }
                    free.setText("为您节省：¥" + builder.toString());


                    // VIP价格
                    TextView vip = (TextView) findViewById(R.id.item_book_size);
                    // In the paper layout the size row holds the VIP price instead.
                    vip.setText("VIP价格：¥" + object.optString("vipprice1", ""));

                    TextView describe = (TextView) findViewById(R.id.item_book_describe);
                    TextView describe_no = (TextView) findViewById(R.id.item_book_no_content_describe);
                    RelativeLayout datailLayout = (RelativeLayout) findViewById(R.id.book_info_datail);
                    if (desStr == null || desStr.length() < 2) {
                        describe_no.setVisibility(View.VISIBLE);
                        describe.setVisibility(View.GONE);
                    } else {
                        if (desStr != null) {
                            describe_no.setVisibility(View.GONE);
                            describe.setVisibility(View.VISIBLE);
                            describe.setText(Html.fromHtml(desStr));
                            datailLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    //Stars
                    String honor = object.optString("productpoints", "4");
                    StarRate sr = (StarRate) findViewById(R.id.book_datail_stars);
                    if (sr != null) {
                        sr.setStar(SystemLib.stringToInt(honor));
                    }

                    // Stock is read from the a1 object itself, not from the product element, and
                    // goes with the presale flag into the new BSPaperInfoOption.
                    boolean have = parseStocks(result);
                    mPaperBookOption = new BSPaperInfoOption(this, have, object.optInt("presale"), productId, mFromStyle);
                    mBookInfoDes.put("author", Html.fromHtml(mAuthorName));
                    mBookInfoDes.put("originalprice", object.optString("originalprice", ""));
                    mBookInfoDes.put("price", object.optString("saleprice", ""));
                    mBookInfoDes.put("publisher", nameobject.optString("publisher", ""));
                    mBookInfoDes.put("paperquality", nameobject.optString("paperquality", ""));
                    mBookInfoDes.put("numberofpages", nameobject.optString("numberofpages", ""));
                    mBookInfoDes.put("productsize", nameobject.optString("productsize", ""));
                    mBookInfoDes.put("binding", nameobject.optString("binding", ""));
                    mBookInfoDes.put("versionnum", nameobject.optString("versionnum", ""));
                    mBookInfoDes.put("numberofwords", nameobject.optString("numberofwords", ""));
                    mBookInfoDes.put("isbn", nameobject.optString("standardid", ""));
                    mBookInfoDes.put("printdate", nameobject.optString("printdate", ""));
                    mBookInfoDes.put("printcopy", nameobject.optString("printcopy", ""));
                    // Fragments are created after mBookInfoDes is complete, since the basic-info
                    // fragment receives the map when it is built.
                    initPaperRelevantInfo(mPaperPid);
                }
            }
        }
    }


    /**
     * Turns each finished command into a handler message. A success whose status is false posts a
     * failure tip, or for favorites the errorCode text; a failed command posts the no-network tip.
     * A multi-action result that is not valid JSON, or one whose tag matches nothing, posts no
     * message, so the loading overlay stays up.
     */
    @Override
    public void onCommandResultMain(Command.CommandResult result) {
        RequestConstant.DangDang_Method action = result.getCommand().getAction();
        Object[] params = result.getCommand().getParameters();
        String tag_flag = "";
        if (params.length > 0) {
            // The tag is the last command parameter and is cast to String, so every command sent
            // here has to end with a string.
            tag_flag = (String) params[params.length - 1];
        }

        if (result.getResultType() == Command.CommandResult.ResultType.Success) {
            Command.ResultExpCode resultCode = result.getResultCode();
            if (resultCode.getResultStatus()) {
                if (action == GetBookInfo) {
                    JSONObject jsonObj = (JSONObject) result.getResult();
                    postGetSuccess(jsonObj);
                } else if (action == AddFavoriteNew) {
                    handler.sendEmptyMessage(MSG_WHAT_ADD_SUCCESS);
                } else if (action == MultiActionOfAppendCart && tag_flag.equals("tag_cart")) {
                    String muResult = (String) result.getResult();
                    try {
                        JSONObject jsObject_result = new JSONObject(muResult);
                        postMultiAddSuccess(jsObject_result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (action == MultiActionOfGetDetail && tag_flag.equals("tag_detail")) {
                    String muResult = (String) result.getResult();
                    try {
                        JSONObject jsObject_result = new JSONObject(muResult);
                        postMultiGetSuccess(jsObject_result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (action == GetBookInfo) {
                    handler.sendEmptyMessage(MSG_WHAT_MULTI_ADD_FALIED);
                } else if (action == AddFavoriteNew) {
                    JSONObject jsonObj = (JSONObject) result.getResult();
                    sendMsgToast(jsonObj);
                } else if (action == MultiActionOfAppendCart && tag_flag.equals("tag_cart")) {
                    handler.sendEmptyMessage(MSG_WHAT_MULTI_ADD_FALIED);
                } else if (action == MultiActionOfGetDetail && tag_flag.equals("tag_detail")) {
                    handler.sendEmptyMessage(MSG_WHAT_MULTI_ADD_FALIED);
                }
            }
        } else {
            if (action == GetBookInfo) {
                handler.sendEmptyMessage(MSG_WHAT_GET_FAILED);
            } else if (action == AddFavoriteNew) {
                handler.sendEmptyMessage(MSG_WHAT_GET_FAILED);
            } else if (action == MultiActionOfGetDetail && tag_flag.equals("tag_detail")) {
                handler.sendEmptyMessage(MSG_WHAT_GET_FAILED);
            } else if (action == MultiActionOfAppendCart && tag_flag.equals("tag_cart")) {
                handler.sendEmptyMessage(MSG_WHAT_GET_FAILED);
            }
        }
    }

    /**
     * The post helpers hand results to handler, which was created on the activity's thread, so all
     * view updates run there.
     */
    protected void postGetSuccess(JSONObject jsObject) {
        Message msg = handler.obtainMessage(MSG_WHAT_GET_SUCCESS);
        msg.obj = jsObject;
        handler.sendMessage(msg);
    }

    /**
     * Maps the favorites errorCode to a tip: 10 gives the "already in my favorites" text, 100
     * gives "update favorites failed", and anything else or a null object gives the generic
     * failure text.
     */
    protected void sendMsgToast(JSONObject jsObject) {
        String sendText = "收藏失败";
        Message msg = handler.obtainMessage(MSG_WHAT_ADD_FALIED);
        if (jsObject != null) {
            if (jsObject.optInt("errorCode") == 10) {
                sendText = "我的收藏中已经有相同商品";
            } else if (jsObject.optInt("errorCode") == 100) {
                sendText = "更新收藏失败";
            } else {
                sendText = "收藏失败";
            }
        }
        msg.obj = sendText;
        handler.sendMessage(msg);
    }

    protected void postMultiAddSuccess(JSONObject jsObject) {
        Message msg = handler.obtainMessage(MSG_WHAT_MULTI_ADD_SUCCESS);
        msg.obj = jsObject;
        handler.sendMessage(msg);
    }

    protected void postMultiGetSuccess(JSONObject jsObject) {
        Message msg = handler.obtainMessage(MSG_WHAT_MULTI_GET_SUCCESS);
        msg.obj = jsObject;
        handler.sendMessage(msg);
    }

    // 定义、处理消息
    private final int MSG_WHAT_ADD_SUCCESS = 0;
    private final int MSG_WHAT_ADD_FALIED = 1;
    private final int MSG_WHAT_MULTI_ADD_SUCCESS = 2;
    private final int MSG_WHAT_MULTI_GET_SUCCESS = 3;
    private final int MSG_WHAT_MULTI_ADD_FALIED = 4;
    private final int MSG_WHAT_GET_SUCCESS = 5;
    private final int MSG_WHAT_GET_FAILED = 6;
    private final int MSG_WHAT_SETIMAGE = 7;
    private final int MSG_WHAT_UPDATESTATUS = 17;
    private final int MSG_WHAT_ADD_INVALID = 18;

    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String messageText;
            // Every message except MSG_WHAT_SETIMAGE hides the loading overlay first, so a cover or
            // promotion image arriving while a request is in flight leaves the spinner on.
            if (msg.what != MSG_WHAT_SETIMAGE) {
                hideloading();
            }
            switch (msg.what) {
                // A cart success needs no further UI work beyond hiding the overlay.
                case MSG_WHAT_MULTI_ADD_SUCCESS:
                    break;
                case MSG_WHAT_MULTI_ADD_FALIED:
                    messageText = getString(R.string.personal_failed);
                    SystemLib.showTip(getApplicationContext(), messageText);
                    break;

                case MSG_WHAT_ADD_SUCCESS:
                    messageText = "收藏成功";
                    SystemLib.showTip(getApplicationContext(), messageText);
                    break;
                case MSG_WHAT_ADD_FALIED:
                    messageText = (String) msg.obj;
                    SystemLib.showTip(getApplicationContext(), messageText);
                    break;
                case MSG_WHAT_MULTI_GET_SUCCESS:
                    // The paper response is cached before it is rendered, so later edition
                    // switches skip the request.
                    mPaperObj = (JSONObject) msg.obj;
                    if (mPaperObj != null) {
                        loadPaperBook(mPaperObj);
                    } else {
                        SystemLib.showTip(getApplicationContext(), getString(R.string.bs_detail_fail_tip));
                    }
                    break;
                case MSG_WHAT_GET_SUCCESS:
                    // Cached even when null; loadEBook then only logs, and the next pressEbook
                    // requests again.
                    mEbookObj = (JSONObject) msg.obj;
                    loadEBook(mEbookObj);
                    break;
                case MSG_WHAT_GET_FAILED:
                    messageText = getString(R.string.personal_prompt_nonet);
                    SystemLib.showTip(getApplicationContext(), messageText);
                    break;
                case MSG_WHAT_SETIMAGE:
                    // The delivered URL is compared with the cover's tag; any other URL is treated
                    // as the promotion image.
                    BookStoreShopCartActivity.ImageHolder holder = (BookStoreShopCartActivity.ImageHolder) msg.obj;
                    ImageView datailCover = (ImageView) findViewById(R.id.book_datail_cover);
                    String datailUrl = (String) datailCover.getTag();

                    final ImageView promotionCover = (ImageView) findViewById(R.id.img_promotion_flag);
                    if (datailUrl.equals(holder.url)) {
                        datailCover.setImageDrawable(holder.drawable);
                        datailCover.setContentDescription(holder.url);
                    } else {
                        promotionCover.setImageDrawable(holder.drawable);
                        promotionCover.setContentDescription(holder.url);
                    }
                    break;
                case MSG_WHAT_ADD_INVALID:
                    messageText = "该书信息无效，请重试！";
                    SystemLib.showTip(getApplicationContext(), messageText);
                    break;
            }
        }
    };

    /**
     * Runs the first load and sets mFromTimes, so later resumes reload through the cached
     * responses.
     */
    @Override
    public void onReady() {
        if (mIsEBook) {
            changeView(mEBookPid);
        } else {
            changeView(mPaperPid);
        }
        mFromTimes = true;
    }

    /**
     * Cancels pending commands and drops the overlay so that a paused page does not keep the
     * spinner.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cancelCommanding();
        hideloading();
        UmengStatistics.onPause(this);
    }

    /**
     * EXTERNAL launches reload on every resume, including the first; inside launches reload only
     * after onReady. changeView renders from cache when a response is held, so a resume usually
     * needs no network.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UmengStatistics.onResume(this);
        if (mFromStyle == DangdangConfig.FromStyle.EXTERNAL) {
            mFromTimes = true;
        }
        if (mFromTimes) {
            if (mIsEBook) {
                changeView(mEBookPid);
            } else {
                changeView(mPaperPid);
            }
        }
    }

    @Override
    protected void onDestroyImpl() {
        // Deal with custom data
        if (mEBookOption != null) {
            // The e-book option object may have its own requests running; they are cancelled
            // before the receivers go away.
            mEBookOption.cancelCommanding();
        }

        // If onCreateImpl stopped before registering, unregisterReceiver throws
        // IllegalArgumentException, and unregisterAllReceiver catches it.
        unregisterAllReceiver();
    }

    /**
     * Image callback for the cover and the promotion flag. It ignores null drawables, pauses 30 ms
     * on the calling thread, and posts MSG_WHAT_SETIMAGE instead of touching views itself.
     */
    final ResourceManager.DrawableListener mDrawableL = new ResourceManager.DrawableListener() {
        public void onFinish(String url, Drawable drawable) {
            if (drawable != null) {
                try {
                    Thread.sleep(30);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                refreshImage(url, drawable);
            }
        }

        private void refreshImage(String url, Drawable drawable) {
            BookStoreShopCartActivity.ImageHolder holder = new BookStoreShopCartActivity.ImageHolder();
            holder.url = url;
            holder.drawable = drawable;
            Message msg = handler.obtainMessage(MSG_WHAT_SETIMAGE);
            msg.obj = holder;
            handler.sendMessage(msg);
        }
    };

    /**
     * Handles download follow-ups. Case 1 arrives after a passed upgrade check and starts a full
     * or a read download according to mCurrentDialogId; DIALOG_TIP_DOWN_BUYMODULE starts nothing.
     * MSG_WHAT_UPDATESTATUS recomputes the download button.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 升级检查通过
                    switch (mCurrentDialogId) {
                        case BookStoreDetailActivity.DIALOG_TIP_DOWN_FULL:
                            if (mEBookOption != null) {
                                mEBookOption.downFullbook();
                            }
                            break;
                        case BookStoreDetailActivity.DIALOG_TIP_DOWN_SHIDU:
                            if (mEBookOption != null) {
                                mEBookOption.downReadbook();
                            }
                            break;
                    }
                    break;
                case MSG_WHAT_UPDATESTATUS:
                    if (mEBookOption != null) {
                        mEBookOption.updateStatus(mEBookOption.getBtStyle());
                    }
                    break;
            }
        }
    };

    /**
     * Reacts only to downloads of this page's e-book, by comparing the broadcast product id with
     * mEBookPid.
     */
    protected final BroadcastReceiver mAddDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_ADD_DOWNLOAD_SUCCESS.equals(action)) {
                String productId = intent.getStringExtra(KEY_ADD_DOWNLOAD_PID);
                if (mEBookPid != null && mEBookPid.equals(productId)) {
                    mHandler.sendEmptyMessage(MSG_WHAT_UPDATESTATUS);
                }
            }
        }
    };

    /**
     * After login or logout, both cached responses are dropped so that changeView fetches fresh
     * data, including the account-dependent isBuy state.
     */
    protected final BroadcastReceiver mUserStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context content, Intent intent) {
            String action = intent.getAction();
            if ("dangdangHD.action.personal.login".equals(action) || "dangdangHD.action.personal.logout".equals(action)) {
                mEbookObj = null;
                mPaperObj = null;
                if (mIsEBook) {
                    changeView(mEBookPid);
                } else {
                    changeView(mPaperPid);
                }
            }
        }
    };

    /**
     * removeDialog drops the managed dialog, so the next showDialog with that id builds it again
     * in onCreateDialog with the current mShowText.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_TIP_DOWN_FULL:
            case DIALOG_TIP_DOWN_BUYMODULE:
                this.removeDialog(id);
                break;
            case DIALOG_TIP_DOWN_SHIDU:
                this.removeDialog(DIALOG_TIP_DOWN_SHIDU);
                break;
        }
    }

    /**
     * The three download dialogs share one layout. Confirming records the id, runs the upgrade
     * check through a lazily created UpgradeHandle and closes the dialog; a null upgrade result
     * shows the no-network tip, and a passed one posts case 1 to mHandler.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TIP_DOWN_FULL:
            case DIALOG_TIP_DOWN_SHIDU:
            case DIALOG_TIP_DOWN_BUYMODULE:
                final int did = id;
                Context context;
                // Inside launches build the dialog on getMainActivity() rather than on this
                // activity.
                if (mFromStyle == DangdangConfig.FromStyle.EXTERNAL) {
                    context = this;
                } else {
                    context = getMainActivity();
                }
                final CommonDialog builder = new CommonDialog(context, R.style.dialog_commonbg);
                ;
                builder.setInfo(mShowText);
                builder.setSureButtonText(getString(R.string.jw_string_dialog_download));
                builder.setOnSureClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCurrentDialogId = did;
                        if (mUpgradeHandle == null) {
                            mUpgradeHandle = new UpgradeHandle(getApplicationContext(), UpgradeHandle.Entry.Detail);
                        }
                        mUpgradeHandle.checkUpgrade(true);
                        mUpgradeHandle.setOnUpgradeListener(new UpgradeHandle.onUpgradeListener() {
                            @Override
                            public void onUpgrade(UpgradeInfo uInfo) {
                                if (uInfo == null) {
                                    SystemLib.showTip(getApplicationContext(), getString(R.string.personal_prompt_nonet));
                                } else {
                                    if (uInfo.isUpgradeStatus()) {
                                        mHandler.sendEmptyMessage(1);
                                    }
                                }
                            }
                        });
                        builder.dismiss();
                    }
                });
                builder.setOnCancleClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                    }
                });

                mCurrentDialog = builder;
                return mCurrentDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Both receivers are registered together; any exception is only printed, so the page works on
     * without broadcast updates.
     */
    private void registerAllReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_ADD_DOWNLOAD_SUCCESS);
            registerReceiver(mAddDownloadReceiver, filter);

            IntentFilter userfilter = new IntentFilter();
            userfilter.addAction("dangdangHD.action.personal.logout");
            userfilter.addAction("dangdangHD.action.personal.login");
            registerReceiver(mUserStateReceiver, userfilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterAllReceiver() {
        try {
            unregisterReceiver(mAddDownloadReceiver);
            unregisterReceiver(mUserStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back hides the loading overlay first. An EXTERNAL launch finishes and returns false;
     * otherwise the parent group steps back and the key counts as handled. Other keys go to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        printLog("[onKeyDown keyCode=" + keyCode + " ]");
        boolean handled = false;
        FrameLayout progressLoading = (FrameLayout) findViewById(R.id.whole_progressbar_frameLayout);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {

                if (progressLoading.getVisibility() == View.VISIBLE) {
                    progressLoading.setVisibility(View.GONE);
                }
                if (mFromStyle == DangdangConfig.FromStyle.EXTERNAL) {
                    finish();
                } else {
                    BaseGroupActivity bAct = getParentActivity();
                    if (bAct != null) {
                        bAct.back();
                    }
                    handled = true;
                }
            }
            ;
            break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }
}
