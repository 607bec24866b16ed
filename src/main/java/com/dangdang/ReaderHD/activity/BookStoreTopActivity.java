/*
 * Shows two paged book lists, e-books and paper books, each with a second row of tabs that picks
 * which list request to send. Tab listeners, load-more listeners and refresh all end in a
 * getTopAs* method that calls sendCommand with the current page number for its group.
 * onCommandResult routes each response by its request method, appends it to the matching fragment
 * and advances that group's page number. Choosing a new second tab or refreshing resets the page
 * to 1 and clears the fragment before the request goes out, while load-more keeps both. The
 * loading indicator belongs to the parent BookStoreTopGroupActivity.
 */
package com.dangdang.ReaderHD.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.dangdang.ReaderHD.BaseActivity;
import com.dangdang.ReaderHD.BaseStoreActivity;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.adapter.BookPaperGridAdapter;
import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.fragment.BookListFragment;
import com.dangdang.ReaderHD.fragment.BookPaperListFragment;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.uiframework.MGridView;
import com.dangdang.ReaderHD.uiframework.TopFirstTab;
import com.dangdang.ReaderHD.uiframework.TopSecondTab;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.Utils;

/**
 * 类介绍：排行榜 =（子Activity）
 */
public class BookStoreTopActivity extends BaseStoreActivity {
    /**
     * These constants serve both as request actions for sendCommand and as keys that
     * onCommandResult compares against getAction() to decide which fragment receives a result.
     */
    private static final RequestConstant.DangDang_Method UniqueBookList = RequestConstant.DangDang_Method.UniqueBookList;// 唯一电子书
    private static final RequestConstant.DangDang_Method RangeBookList = RequestConstant.DangDang_Method.RangeBookList;// 电子书排行榜
    private static final RequestConstant.DangDang_Method PaperBestSell = RequestConstant.DangDang_Method.PaperBestSell;// 纸质畅销书
    private static final RequestConstant.DangDang_Method PaperStarRanking = RequestConstant.DangDang_Method.PaperStartRanking;// 纸质好评榜
    private static final RequestConstant.DangDang_Method PaperNewHotSell = RequestConstant.DangDang_Method.PaperNewHotSell;// 纸质新书热卖

    private TopFirstTab mFirstTabView;// 第一行（电子书和纸质书）
    private TopSecondTab mSecondTabEBookView;// 电子书第二行
    private TopSecondTab mSecondTabPaperBookView;// 纸质书第二行
    private BookListFragment mEBooksFrgmt;// 电子书列表
    private BookPaperListFragment mPaperBooksFrgmt;// 纸质书列表

    /**
     * The first-row listener acts only on positions 0 and 1; refresh reads this field to decide
     * which group to reload.
     */
    private int mFirstSelectTab = 0;// 0电子书tab 1纸质书tab 控制第一行选中的tab,默认电子
    private int mSecondSelectEbookTab = 0;// 电子书第二行，默认关注
    private int mSecondSelectPaperTab = 0;// 纸质书第二行，默认畅销
    /**
     * Each request asks for 20 items; with page numbers starting at 1, page 3 asks for items 41 to
     * 60.
     */
    private final int mPageSize = 20;// 每页的数据条数
    private int mEBookPageNum = 1;// 电子书请求页码
    private int mPaperBookPageNum = 1;// 纸质书请求页码
    /**
     * Overwritten with the holder's dataCount after each successful page. A value of 0 means no
     * successful load yet, and the first-row listener then triggers a first load when switching to
     * that group.
     */
    private int mEBookDataCount = 0;// 电子书总数据条数
    private int mPaperBookDataCount = 0;// 纸质书总数据条数

    /**
     * Sent as the extra column argument of RangeBookList requests, one per e-book tab other than
     * attention.
     */
    public final String CLOUMNID_SALE = "187";// 销售排行榜
    public final String CLOUMNID_DOWNLOAD = "185";// 下载排行榜
    public final String CLOUMNID_COMMENT = "186";// 评论排行榜

    /**
     * Compared against the position passed to the e-book second-row listener and against
     * mSecondSelectEbookTab.
     */
    public final int TAB_EBOOK_ATTENTION = 0;// 电子书-关注
    public final int TAB_EBOOK_SALE = 1;// 销售榜单
    public final int TAB_EBOOK_DOWNLOAD = 2;// 下载榜单
    public final int TAB_EBOOK_COMMENT = 3;// 评论榜单

    /**
     * Compared against the position passed to the paper second-row listener and against
     * mSecondSelectPaperTab.
     */
    public final int TAB_PAPERBOOK_SALE = 0;// 纸质-畅销榜单
    public final int TAB_PAPERBOOK_STAR = 1;// 好评榜单
    public final int TAB_PAPERBOOK_NEWBOOK = 2;// 新书热卖榜单

    @Override
    protected void onCreateImpl(Bundle savedInstanceState) {
        createBSTileBar(R.layout.hd_book_store_top, BaseActivity.TabStyle.REFRESH_SEARCH);
        // init must run before the first request, because onCommandResult writes into the
        // fragments it creates.
        init();
        // First load for the default selection, e-book attention, page 1, with the loading
        // indicator shown.
        getTopAsEbookAttention(true);
    }

    private void init() {
        // Both fragments share one container and are switched by hide/show, so each keeps its own
        // list and page state while the other group is shown.
        mEBooksFrgmt = new BookListFragment(mEBookLoadMoreListener, false);
        mPaperBooksFrgmt = new BookPaperListFragment(mPaperBookLoadMoreListener);
        addFragment(mEBooksFrgmt, R.id.top_list_container, "eBooksFrgmt");
        addFragment(mPaperBooksFrgmt, R.id.top_list_container, "paperBooksFrgmt");
        // 先隐藏
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The e-book fragment stays visible at start, to match mFirstSelectTab = 0.
        ft.hide(mPaperBooksFrgmt);
        // commitAllowingStateLoss commits even after the activity's state has been saved, at the
        // cost of losing this change if that state is restored.
        ft.commitAllowingStateLoss();

        mFirstTabView = (TopFirstTab) findViewById(R.id.top_first_tab);
        mSecondTabEBookView = (TopSecondTab) findViewById(R.id.top_second_tab_ebook);
        mSecondTabPaperBookView = (TopSecondTab) findViewById(R.id.top_second_tab_paper);

        initSecondEbookTab();// 初始化电子书第二行
        initSecondPaperBookTab();// 初始化纸质书第二行
        mFirstTabView.setSelectTab(this.mFirstSelectTab);
        mSecondTabEBookView.setSelectTab(this.mSecondSelectEbookTab);
        mSecondTabPaperBookView.setSelectTab(this.mSecondSelectPaperTab);
        mFirstTabView.setOnSelectTabListener(firstTabListener);
        mSecondTabEBookView.setOnSelectTabListener(eBookSecondTabListener);
        mSecondTabPaperBookView.setOnSelectTabListener(paperBookSecondTabListener);
    }

    /**
     * Selecting the tab already shown does nothing. Otherwise it swaps the visible second row and
     * fragment, and requests data only for a group that has never loaded.
     */
    final TopFirstTab.onSelectTabListener firstTabListener = new TopFirstTab.onSelectTabListener() {

        @Override
        public void onSelectTab(int pos) {
            printLog("[ TopFirstTab = " + pos + " ]");
            if (mFirstSelectTab == pos) {
                return;
            }
            if (pos == 0) { // 电子书
                mSecondTabEBookView.setVisibility(View.VISIBLE);
                mSecondTabPaperBookView.setVisibility(View.GONE);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.hide(mPaperBooksFrgmt);// 隐藏纸质
                ft.show(mEBooksFrgmt);
                ft.commitAllowingStateLoss();
                if (mEBookDataCount == 0) {
                    getTopAsEbookAttention(true);// 切换到电子书时，没数据才加载，
                }
            } else if (1 == pos) { // 纸质书
                mSecondTabPaperBookView.setVisibility(View.VISIBLE);
                mSecondTabEBookView.setVisibility(View.GONE);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.hide(mEBooksFrgmt);// 隐藏电子
                ft.show(mPaperBooksFrgmt);
                ft.commitAllowingStateLoss();
                if (mPaperBookDataCount == 0) {
                    getTopAsPaperBookSale(true);// 切换到纸质书时，没数据才加载，
                }
            }
            // Stored after the switch so the guard above always compares against the group that
            // was shown before this call.
            mFirstSelectTab = pos;
        }
    };

    /**
     * Builds the four e-book tabs in the order attention, boom, download, comment; each tab uses
     * the default image while pressed.
     */
    private void initSecondEbookTab() {
        TopSecondTab.TabOne attention = new TopSecondTab.TabOne();
        attention.resOfDefault = R.drawable.top_attention_default;
        attention.resOfPress = R.drawable.top_attention_default;
        attention.resOfSelected = R.drawable.top_attention_selected;

        TopSecondTab.TabOne boom = new TopSecondTab.TabOne();
        boom.resOfDefault = R.drawable.top_boom_default;
        boom.resOfPress = R.drawable.top_boom_default;
        boom.resOfSelected = R.drawable.top_boom_selected;

        TopSecondTab.TabOne download = new TopSecondTab.TabOne();
        download.resOfDefault = R.drawable.top_download_default;
        download.resOfPress = R.drawable.top_download_default;
        download.resOfSelected = R.drawable.top_download_fause;

        TopSecondTab.TabOne comment = new TopSecondTab.TabOne();
        comment.resOfDefault = R.drawable.top_comment_default;
        comment.resOfPress = R.drawable.top_comment_default;
        comment.resOfSelected = R.drawable.top_comment_fouse;

        mSecondTabEBookView.initTabOne(attention, boom, download, comment);
    }

    /**
     * Ignores a tap on the current tab; otherwise switchEbookSecondTab clears the list and loads
     * page 1, and then the new position is stored for load-more and refresh.
     */
    final TopSecondTab.onSelectTabListener eBookSecondTabListener = new TopSecondTab.onSelectTabListener() {

        @Override
        public void onSelectTab(int pos) {
            printLog("[ TopSecondTab = " + pos + " ]");
            if (mSecondSelectEbookTab == pos) {
                return;
            }
            switchEbookSecondTab(pos);
            mSecondSelectEbookTab = pos;
        }
    };

    /**
     * Builds the three paper-book tabs in the order boom, star, newBook.
     */
    private void initSecondPaperBookTab() {
        TopSecondTab.TabOne boom = new TopSecondTab.TabOne();
        boom.resOfDefault = R.drawable.top_boom_default;
        boom.resOfPress = R.drawable.top_boom_default;
        boom.resOfSelected = R.drawable.top_boom_selected;

        TopSecondTab.TabOne star = new TopSecondTab.TabOne();
        star.resOfDefault = R.drawable.top_star_default;
        star.resOfPress = R.drawable.top_star_default;
        star.resOfSelected = R.drawable.top_star_selected;

        TopSecondTab.TabOne newBook = new TopSecondTab.TabOne();
        newBook.resOfDefault = R.drawable.top_newbook_default;
        newBook.resOfPress = R.drawable.top_newbook_default;
        newBook.resOfSelected = R.drawable.top_newbook_selected;

        mSecondTabPaperBookView.initTabOne(boom, star, newBook);
    }

    /**
     * Same pattern as the e-book listener, using switchPaperBookSecondTab and
     * mSecondSelectPaperTab.
     */
    final TopSecondTab.onSelectTabListener paperBookSecondTabListener = new TopSecondTab.onSelectTabListener() {

        @Override
        public void onSelectTab(int pos) {
            printLog("[ TopSecondTab = " + pos + " ]");
            if (mSecondSelectPaperTab == pos) {
                return;
            }
            switchPaperBookSecondTab(pos);
            mSecondSelectPaperTab = pos;
        }
    };

    private void getTopAsEbookAttention(boolean showLoading) {
        // Load-more passes false here, so only fresh loads show the indicator.
        if (showLoading) {
            showLoading();
        }
        sendCommand(UniqueBookList, mEBookPageNum, mPageSize);
    }

    /**
     * @param columnId 传入column 榜单id
     */
    private void getTopAsEbookTops(boolean showLoading, String columnId) {
        if (showLoading) {
            showLoading();
        }
        // The page number is read when the request is sent, so callers that want page 1 must reset
        // it first.
        sendCommand(RangeBookList, mEBookPageNum, mPageSize, columnId);
    }

    private void getTopAsPaperBookSale(boolean showLoading) {
        if (showLoading) {
            showLoading();
        }
        // Only the year changes between calls; the remaining arguments are fixed literals apart
        // from page and size.
        String year = String.valueOf(Utils.getCurrentYear());
        // 周畅销,本年度
        sendCommand(PaperBestSell, "week", "0", "01.00.00", year, 0, "1", mPaperBookPageNum, mPageSize);
    }

    private void getTopAsPaperBookStar(boolean showLoading) {
        if (showLoading) {
            showLoading();
        }
        // 历史排行Number=all，商品属性Number=01.00.00.00.00.00
        sendCommand(PaperStarRanking, "all", "01.00.00.00.00.00", mPaperBookPageNum, mPageSize);
    }

    private void getTopAsPaperBookNew(boolean showLoading) {
        if (showLoading) {
            showLoading();
        }
        // 商品属性Number=01.00.00.00.00
        sendCommand(PaperNewHotSell, "01.00.00.00.00", mPaperBookPageNum, mPageSize);
    }

    private void initEBookPageNum() {
        mEBookPageNum = 1;
    }

    private void initPaperBookPageNum() {
        mPaperBookPageNum = 1;
    }

    /**
     * Sends the request for the selected e-book tab with the current page number and no reset, so
     * results append to the list. Example: after two successful sale pages mEBookPageNum is 3, so
     * RangeBookList goes out with page 3, size 20 and CLOUMNID_SALE.
     */
    final MGridView.onLoadMoreListener mEBookLoadMoreListener = new MGridView.onLoadMoreListener() {

        @Override
        public void loadMore() {
            printLog("[ eBookLoadMore loadMore() ]");
            if (mSecondSelectEbookTab == TAB_EBOOK_ATTENTION) {
                getTopAsEbookAttention(false);
            } else if (TAB_EBOOK_SALE == mSecondSelectEbookTab) {
                getTopAsEbookTops(false, CLOUMNID_SALE);
            } else if (TAB_EBOOK_DOWNLOAD == mSecondSelectEbookTab) {
                getTopAsEbookTops(false, CLOUMNID_DOWNLOAD);
            } else if (TAB_EBOOK_COMMENT == mSecondSelectEbookTab) {
                getTopAsEbookTops(false, CLOUMNID_COMMENT);
            }
        }
    };

    /**
     * Paper counterpart of the e-book load-more listener; an unknown tab value sends nothing.
     */
    final MGridView.onLoadMoreListener mPaperBookLoadMoreListener = new MGridView.onLoadMoreListener() {

        @Override
        public void loadMore() {
            printLog("[ paperBookLoadMore loadMore() ]");
            if (mSecondSelectPaperTab == TAB_PAPERBOOK_SALE) {
                getTopAsPaperBookSale(false);
            } else if (TAB_PAPERBOOK_STAR == mSecondSelectPaperTab) {
                getTopAsPaperBookStar(false);
            } else if (TAB_PAPERBOOK_NEWBOOK == mSecondSelectPaperTab) {
                getTopAsPaperBookNew(false);
            }
        }
    };

    /**
     * eBookTabId 0/关注,1/销售榜,2/下载榜,3/评论榜
     * 
     * @param eBookTabId 电子书列表Tab页ID
     */
    private void switchEbookSecondTab(int eBookTabId) {
        // Page number reset and list cleared before the request, so page 1 results replace the old
        // tab's rows instead of being appended after them.
        initEBookPageNum();// 先初始化页码
        mEBooksFrgmt.clearData();
        if (eBookTabId == TAB_EBOOK_ATTENTION) {
            getTopAsEbookAttention(true);
        } else if (TAB_EBOOK_SALE == eBookTabId) {
            getTopAsEbookTops(true, CLOUMNID_SALE);
        } else if (TAB_EBOOK_DOWNLOAD == eBookTabId) {
            getTopAsEbookTops(true, CLOUMNID_DOWNLOAD);
        } else if (TAB_EBOOK_COMMENT == eBookTabId) {
            getTopAsEbookTops(true, CLOUMNID_COMMENT);
        }
    }

    /**
     * paperBookTabId 0/畅销（默认），1/好评排行榜 ，2/新书热卖
     * 
     * @param paperBookTabId 纸质书Tab页ID
     */
    private void switchPaperBookSecondTab(int paperBookTabId) {
        initPaperBookPageNum();// 先初始化页码
        mPaperBooksFrgmt.clearData();
        // Stays null if paperBookTabId matches no constant, in which case no request is sent and
        // setType receives null.
        BookPaperGridAdapter.PaperType paperType = null;
        if (paperBookTabId == TAB_PAPERBOOK_SALE) {
            getTopAsPaperBookSale(true);
            paperType = BookPaperGridAdapter.PaperType.BestSell;
        } else if (TAB_PAPERBOOK_STAR == paperBookTabId) {
            getTopAsPaperBookStar(true);
            paperType = BookPaperGridAdapter.PaperType.Star;
        } else if (TAB_PAPERBOOK_NEWBOOK == paperBookTabId) {
            getTopAsPaperBookNew(true);
            paperType = BookPaperGridAdapter.PaperType.NewBook;
        }
        mPaperBooksFrgmt.setType(paperType);
    }

    @Override
    public void onCommandResult(Command.CommandResult commandResult) {
        printLog("[ onCommandResult " + commandResult + " ]");
        RequestConstant.DangDang_Method method = commandResult.getCommand().getAction();
        if (commandResult.getResultType() == Command.CommandResult.ResultType.Success) {
            Command.ResultExpCode resultCode = commandResult.getResultCode();// 业务成功与否
            if (resultCode.getResultStatus()) {
                if (UniqueBookList.equals(method) || RangeBookList.equals(method)) {// 电子书列表
                    DataListHolder holder0 = (DataListHolder) commandResult.getResult();
                    // The total reported by the response replaces the earlier value on every page.
                    mEBookDataCount = holder0.dataCount;
                    mEBooksFrgmt.addData(holder0);
                    // Advanced only after a successful page; page 1 succeeding makes the next
                    // load-more request page 2.
                    mEBookPageNum++;
                } else if (PaperBestSell.equals(method) || PaperStarRanking.equals(method)
                        || PaperNewHotSell.equals(method)) { // 纸质书列表
                    DataListHolder holder = (DataListHolder) commandResult.getResult();
                    mPaperBookDataCount = holder.dataCount;
                    mPaperBooksFrgmt.addData(holder);
                    mPaperBookPageNum++;
                }
            } else {
                sendMsg2Toast(R.string.personal_failed);
            }
        } else {
            sendMsg2Toast(R.string.personal_failed);
        }
        // Runs on every path, including results for load-more requests that never showed the
        // indicator.
        hideLoading();
    }

    @Override
    protected void onDestroyImpl() {

    }

    @Override
    public void onRefreshEvent(View refreshView) {
        int firSelectTab = mFirstSelectTab;
        if (firSelectTab == 0) {
            switchEbookSecondTab(mSecondSelectEbookTab);
        } else if (1 == firSelectTab) {
            switchPaperBookSecondTab(mSecondSelectPaperTab);
        }
    }

    @Override
    public void showLoading() {
        // The cast requires the parent activity to be a BookStoreTopGroupActivity; any other
        // parent throws ClassCastException.
        BookStoreTopGroupActivity groupAct = (BookStoreTopGroupActivity) getParentActivity();
        groupAct.showLoading();

    }

    @Override
    public void hideLoading() {
        BookStoreTopGroupActivity groupAct = (BookStoreTopGroupActivity) getParentActivity();
        groupAct.hideLoading();
    }

    @Override
    protected void onPause() {
        super.onPause();
        printLog(" onPause() ");
        // Paired with UmengStatistics.onResume in onResume so each visible period is reported as a
        // session.
        UmengStatistics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        printLog(" onResume() ");
        UmengStatistics.onResume(this);
    }

}
