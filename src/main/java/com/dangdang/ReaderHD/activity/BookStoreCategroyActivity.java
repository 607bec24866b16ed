/*
 * Runs a bookstore category screen that switches between a category fragment and a paged book-list
 * fragment, both placed in the same container, and fetches their data through sendCommand. At
 * startup it requests recommended categories. Picking an entry in the category popup shows the
 * list and requests page 1 of either e-books or paper books, sorted by sales in descending order.
 * Sort-tab changes and load-more callbacks resend the saved query for the active book kind. Each
 * successful list result appends data, advances mPageNum and queues a title update on the handler.
 * Loading indicators are delegated to the parent BookStoreCategroyGroupActivity.
 */
package com.dangdang.ReaderHD.activity;

import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.BaseStoreActivity;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.SingleCategory;
import com.dangdang.ReaderHD.fragment.BookCategoryListFragment;
import com.dangdang.ReaderHD.fragment.BookListFragment;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.uiframework.CategoryTypesWindow;
import com.dangdang.ReaderHD.uiframework.MGridView;
import com.dangdang.ReaderHD.uiframework.SortTab;
import com.dangdang.ReaderHD.umeng.UmengStatistics;

public class BookStoreCategroyActivity extends BaseStoreActivity {

    /**
     * Aliases of the request actions, used both when sending commands and when matching results in
     * onCommandResult.
     */
    private static final RequestConstant.DangDang_Method GetRecommandCategorys = RequestConstant.DangDang_Method.GetRecommandCategorys;
    private static final RequestConstant.DangDang_Method GetBookListOfCategory = RequestConstant.DangDang_Method.GetBookListOfCategory;
    private static final RequestConstant.DangDang_Method GetPaperBookListOfCategory = RequestConstant.DangDang_Method.GetPaperBookListOfCategory;

    private BookCategoryListFragment mBookCategoryFrgmt;
    private BookListFragment mBookListFrgmt;

    /**
     * Tab indices reported by SortTab; onSelectTab maps each one to an order key below.
     */
    private final int Tab_Sort_Sale = 0;
    private final int Tab_Sort_Time = 1;
    private final int Tab_Sort_Grade = 2;
    private final int Tab_Sort_Price = 3;

    /**
     * Order keys sent as displayOrder; the sales key is also the default when a category is first
     * opened or a tab is not recognised.
     */
    private final String Display_Order_Sale = "saled";
    private final String Display_Order_Time = "pubdate";
    private final String Display_Order_Grade = "total_review_count";
    private final String Display_Order_Price = "price";

    /**
     * mPageNum is 1-based: initPageNum resets it for a new category or sort, and each successful
     * list result increments it, so after the first 20-item page the next load-more asks for page
     * 2.
     */
    private final int mPageSize = 20;
    private int mPageNum = 1;
    /**
     * Overwritten by every successful result's dataCount and shown in the title.
     */
    private int mDataCount = 0;
    private TextView mTitleView;

    /**
     * Added to the button's bottom edge so the category popup opens below the top menu.
     */
    private int mTopMenuHeight = 0;

    private SortTab mSortTab;


    private CategoryTypesWindow mTypeWindow;

    /**
     * Each book kind keeps its own last query, saved on every request, so load-more and sort
     * changes can resend it with only the page or order changed.
     */
    private SingleCategory mCurrentEbookScategory;
    private String mCurrentEbookOrder;
    private String mCurrentEBbookSortType;

    private SingleCategory mCurrentPaperBookScategory;
    private String mCurrentPaperBookOrder;
    private String mCurrentPaperBookSortType;


    /**
     * True while the list was opened from a recommendation; isPaperCategory then returns false and
     * the title leaves out the popup's type name.
     */
    private boolean mRecommandCategory = false;

    @Override
    protected void onCreateImpl(Bundle savedInstanceState) {
        createBSTileBar(R.layout.hd_book_store_category, BaseActivity.TabStyle.CATEGORY_SEARCH);
        init();
        // true shows the loading indicator before the first request.
        getRecommendCategorys(true);
    }


    private void init() {
        mTitleView = (TextView) findViewById(R.id.books_title_desc);

        mSortTab = (SortTab) findViewById(R.id.books_sorttab);
        mSortTab.onlySupportDefaultSort(Tab_Sort_Sale, Tab_Sort_Time, Tab_Sort_Grade);
        mSortTab.setOnSelectTabListener(mSelectTabListener);

        Drawable drawable = getResources().getDrawable(R.drawable.menu_background_top);
        mTopMenuHeight = drawable.getMinimumHeight();

        mBookListFrgmt = new BookListFragment(mLoadMoreListener, true);
        mBookCategoryFrgmt = new BookCategoryListFragment(null);
        mBookCategoryFrgmt.setOnCategoryItemListener(mCategoryItemListener);


        // Both fragments share one container; addCategoryFrgmt then hides the list, so the
        // category view shows first.
        addFragment(mBookCategoryFrgmt, R.id.category_view_container_s, "bookCategoryFrgmt");
        addFragment(mBookListFrgmt, R.id.category_view_container_s, "bookListFrgmt");
        addCategoryFrgmt();

    }


    private void setTitleLayoutVisible(int visibility) {
        findViewById(R.id.books_titlelayout).setVisibility(visibility);
    }

    private void setEbookFlagVisible(int visibility) {
        findViewById(R.id.books_ebook_flag).setVisibility(visibility);
    }


    /**
     * The title is built in the handler from mDataCount at the time the message is handled.
     */
    private void changeTitle() {
        handler.sendEmptyMessage(Msg_SetTitle_Info);
    }

    private void setTitle(String s) {
        mTitleView.setText(s);
    }


    /**
     * commitAllowingStateLoss lets the swap go through even after the activity state has been
     * saved; the title bar and e-book flag belong only to the list view.
     */
    private void addCategoryFrgmt() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.show(mBookCategoryFrgmt);
        ft.hide(mBookListFrgmt);
        ft.commitAllowingStateLoss();
        setTitleLayoutVisible(View.GONE);
        setEbookFlagVisible(View.GONE);
    }


    private void addBookListFrgmt() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.show(mBookListFrgmt);
        ft.hide(mBookCategoryFrgmt);
        ft.commitAllowingStateLoss();
        setTitleLayoutVisible(View.VISIBLE);
    }


    /**
     * Returns false when the list came from a recommendation or the popup was never created, so
     * those cases take the e-book path.
     */
    private boolean isPaperCategory() {
        if (!mRecommandCategory && null != mTypeWindow) {
            // first-level position 2 of the category window holds the paper books
            return mTypeWindow.getFirstLevelPosition() == 2;
        }
        return false;
    }


    private void getRecommendCategorys(boolean loading) {
        if (loading) {
            showLoading();
        }
        sendCommand(GetRecommandCategorys, "iPadV2Rcategory");
    }


    /**
     * The query is saved before sending so later sort and load-more calls can reuse it; sc must be
     * non-null because sc.code is read.
     */
    private void getEBookListCategory(boolean loading, SingleCategory sc, String displayOrder, String displayType) {
        if (loading) {
            showLoading();
        }

        mCurrentEbookScategory = sc;
        mCurrentEbookOrder = displayOrder;
        mCurrentEBbookSortType = displayType;

        sendCommand(GetBookListOfCategory, sc.code, mPageNum, mPageSize, displayOrder, displayType);
    }


    /**
     * Same flow as the e-book request, but it uses the paper-book action and the paper-book saved
     * state.
     */
    private void getPaperBookListCategory(boolean loading, SingleCategory sc, String displayOrder, String displayType) {
        if (loading) {
            showLoading();
        }

        mCurrentPaperBookScategory = sc;
        mCurrentPaperBookOrder = displayOrder;
        mCurrentPaperBookSortType = displayType;

        sendCommand(GetPaperBookListOfCategory, sc.code, mPageNum, mPageSize, displayOrder, displayType);
    }


    private void initPageNum() {
        mPageNum = 1;
    }


    /**
     * Uses the tab index for the order key and the Sort's name for the sort type. For example, tab
     * 1 with DESC sends "pubdate" with DESC's name.
     */
    final SortTab.onSelectTabListener mSelectTabListener = new SortTab.onSelectTabListener() {

        @Override
        public void onSelectTab(int tab, SortTab.Sort sort) {
            printLog("[mSortTab tab=" + tab + ",sort=" + sort.getName() + " ]");
            String displayOrder = Display_Order_Sale;
            String displayType = sort.getName();

            if (tab == Tab_Sort_Sale) {
                displayOrder = Display_Order_Sale;
            } else if (Tab_Sort_Time == tab) {
                displayOrder = Display_Order_Time;
            } else if (Tab_Sort_Grade == tab) {
                displayOrder = Display_Order_Grade;
            } else if (Tab_Sort_Price == tab) {
                displayOrder = Display_Order_Price;
            }

            // Resetting the page and clearing the list makes the new sort replace the shown items
            // instead of adding to them.
            initPageNum();
            mBookListFrgmt.clearData();

            if (isPaperCategory()) {
                SingleCategory sc = mCurrentPaperBookScategory;
                getPaperBookListCategory(true, sc, displayOrder, displayType);
            } else {
                SingleCategory sc = mCurrentEbookScategory;
                getEBookListCategory(true, sc, displayOrder, displayType);
            }

        }
    };


    /**
     * Requests the next page with the saved query and no loading indicator; mPageNum already
     * points past the last page received.
     */
    final MGridView.onLoadMoreListener mLoadMoreListener = new MGridView.onLoadMoreListener() {

        @Override
        public void loadMore() {
            printLog("[ onLoadMoreListener loadMore() ]");
            if (isPaperCategory()) {
                SingleCategory sc = mCurrentPaperBookScategory;
                String displayOrder = mCurrentPaperBookOrder;
                String displayType = mCurrentPaperBookSortType;
                getPaperBookListCategory(false, sc, displayOrder, displayType);
            } else {
                SingleCategory sc = mCurrentEbookScategory;
                String displayOrder = mCurrentEbookOrder;
                String displayType = mCurrentEBbookSortType;
                getEBookListCategory(false, sc, displayOrder, displayType);
            }
        }
    };


    final CategoryTypesWindow.onCategoryItemListener mCategoryItemListener = new CategoryTypesWindow.onCategoryItemListener() {

        // Returns to the category view without a new request; the loaded category data stays in
        // place.
        @Override
        public void onRecommandCategory(SingleCategory sc) {
            printLog(" onRecommandCategory ");
            dismissCategoryType();
            addCategoryFrgmt();
        }

        @Override
        public void onPaperBookList(SingleCategory sc) {
            printLog(" onPaperBookList ");
            dismissCategoryType();
            setEbookFlagVisible(View.GONE);
            addBookListFrgmt();
            reSet(sc);
            mRecommandCategory = false;
            String displayType = SortTab.Sort.DESC.getName();
            getPaperBookListCategory(true, sc, Display_Order_Sale, displayType);
        }

        @Override
        public void onEBookList(SingleCategory sc) {
            printLog(" onEBookList ");
            dismissCategoryType();
            setEbookFlagVisible(View.VISIBLE);
            addBookListFrgmt();
            reSet(sc);
            mRecommandCategory = false;
            String displayType = SortTab.Sort.DESC.getName();
            getEBookListCategory(true, sc, Display_Order_Sale, displayType);
        }

        @Override
        public void onEBookListFromRecommand(SingleCategory sc) {
            onEBookList(sc);
            setTitle("");
            mRecommandCategory = true;
        }

        // Sets the title to the popup's type name, or to an empty string if the popup was never
        // created.
        private void reSet(SingleCategory sc) {
            initPageNum();
            setTitle(null == mTypeWindow ? "" : mTypeWindow.getTypeName());
            mSortTab.reSet();
            mBookListFrgmt.clearData();
        }
    };


    @Override
    public void onCommandResult(Command.CommandResult result) {
        printLog("[ onCommandResult " + result + " ]");
        RequestConstant.DangDang_Method action = result.getCommand().getAction();
        DataListHolder holder;
        if (result.getResultType() == Command.CommandResult.ResultType.Success) {
            Command.ResultExpCode expCode = result.getResultCode();
            if (expCode.getResultStatus()) {
                if (GetRecommandCategorys.equals(action)) {
                    holder = (DataListHolder) result.getResult();
                    mDataCount = holder.dataCount;
                    mBookCategoryFrgmt.addData(holder);
                } else if (GetBookListOfCategory.equals(action) || GetPaperBookListOfCategory.equals(action)) {
                    holder = (DataListHolder) result.getResult();
                    mDataCount = holder.dataCount;
                    mBookListFrgmt.addData(holder);
                    // Advanced only on success, so a failed page is asked for again by the next
                    // load-more.
                    mPageNum++;
                    changeTitle();
                }
            } else {
                sendMsg2Toast(R.string.personal_failed);
            }
        } else {
            sendMsg2Toast(R.string.personal_failed);
        }
        hideLoading();
    }


    @Override
    public void onCategoryBtEvent(View v) {
        LogM.e("", "onCategoryBtEvent");
        showCategoryTypes(v);
    }


    /**
     * Toggles the popup: a second tap while it is showing just dismisses it. The window is created
     * once on demand. For example, a button at x=100, y=10 with height 40 and a menu height of 30
     * opens it at (115, 80).
     */
    protected void showCategoryTypes(View v) {
        if (null != mTypeWindow && mTypeWindow.isShowing()) {
            mTypeWindow.dismissWindow();
            return;
        }
        int x = (int) v.getX() + 15;
        int y = (int) v.getY() + v.getHeight() + mTopMenuHeight;
        if (null == mTypeWindow) {
            View parent = findViewById(R.id.category_view_container);
            mTypeWindow = new CategoryTypesWindow(parent, this);
            mTypeWindow.setOnCategoryItemListener(mCategoryItemListener);
        }
        mTypeWindow.showWindow(x, y);
    }


    private void dismissCategoryType() {
        if (null != mTypeWindow) {
            mTypeWindow.dismissWindow();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        printLog(" onPause() ");
        UmengStatistics.onPause(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        printLog(" onResume() ");
        UmengStatistics.onResume(this);
    }


    /**
     * Back from the list returns to the categories. Back from the categories opens the bookshelf
     * when hasPrev() is false. Otherwise it returns false without calling super. Other keys go to
     * the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        printLog("[onKeyDown keyCode=" + keyCode + " ]");

        boolean b = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mBookCategoryFrgmt.isHidden()) {
                addCategoryFrgmt();
            } else if (!hasPrev()) {
                startBookShelf();
            } else {
                b = false;
            }
            return b;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onStop() {
        super.onStop();
        printLog("[ onStop() ]");
    }

    @Override
    protected void onDestroyImpl() {
        // Errors while clearing the popup are caught and printed so destroy still finishes.
        try{
            if (null != mTypeWindow){
                mTypeWindow.clear();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Message code for the title update; the handler text is "<type name>" followed by the
     * total-count string, with no prefix for recommendations or when there is no popup.
     */
    private final int Msg_SetTitle_Info = 0;
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Msg_SetTitle_Info:
                    String tInfo = getString(R.string.total_data, String.valueOf(mDataCount));
                    String typeName = "";
                    if (!mRecommandCategory && null != mTypeWindow) {
                        typeName = mTypeWindow.getTypeName();
                    }

                    if (!TextUtils.isEmpty(typeName)) {
                        String tmp = "<" + typeName + ">";
                        tmp += tInfo;
                        tInfo = tmp;
                    }
                    setTitle(tInfo);
                    break;
            }
        }
    };


    @Override
    public void showLoading() {
        // Casts the parent activity, so this screen must be hosted by
        // BookStoreCategroyGroupActivity or the cast throws.
        BookStoreCategroyGroupActivity groupAct = ((BookStoreCategroyGroupActivity) getParentActivity());
        groupAct.showLoading();
    }


    @Override
    public void hideLoading() {
        BookStoreCategroyGroupActivity groupAct = ((BookStoreCategroyGroupActivity) getParentActivity());
        groupAct.hideLoading();
    }

}
