/*
 * Shows a product's comments in a paged list, requesting eight at a time. init picks the ebook or
 * paper-book comment request through DROSUtility.checkEbook, shows the progress layout through the
 * handler, and moves mStartIndex forward before any reply arrives. onCommandResultMain hides the
 * progress layout, then either moves the index back on failure or fills or extends the adapter on
 * success. The adapter is given this fragment as its LoadMoreListener, and onLoadMore sends the
 * next page. setProductObj has to be called before the view is created, because init reads
 * mProductId.
 */
package com.dangdang.ReaderHD.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dangdang.ReaderHD.BaseFragment;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookStoreDetailActivity;
import com.dangdang.ReaderHD.adapter.BSDetailCommentListAdapter;
import com.dangdang.ReaderHD.adapter.LoadingAdapter;
import com.dangdang.ReaderHD.domain.DataListHolder;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.network.DangDangParams;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.command.Command;
import com.dangdang.ReaderHD.uiframework.BookStoreAdInfoDialog;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.dangdang.ReaderHD.utils.SystemLib;

import java.util.List;

public class BookStoreDetailRelevantComment extends BaseFragment implements LoadingAdapter.LoadMoreListener {
    protected final String URL_ENCODING = "utf-8";
    protected final RequestConstant.DangDang_Method GetCommentList = RequestConstant.DangDang_Method.GetBookComments;
    protected final RequestConstant.DangDang_Method GetPaperBookComments = RequestConstant.DangDang_Method.GetPaperBookComments;
    private BSDetailCommentListAdapter mCommentListAdapter;
    protected View mContentview;
    /**
     * Total comment count from the last successful reply. It is compared with mStartIndex to
     * decide whether another page exists.
     */
    private int mListCount;
    /**
     * Start of the next page to request. It moves forward by mSize as soon as a request is sent,
     * so it runs one page ahead of the adapter's data until the reply lands.
     */
    protected int mStartIndex = 0;
    protected int mSize = 8;
    protected String mProductId;

    private final int MSG_SHOW_LOADING = 0;
    private final int MSG_HIDE_LOADING = 1;
    private final int MSG_SHOW_NO_DATA = 2;
    private final int MSG_WHAT_GET_DATA_NULL = 3;

    @Override
    public View onCreateViewImpl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentview = inflater.inflate(R.layout.hd_book_store_detail_comment, container, false);
        init();
        return mContentview;
    }

    /**
     * Casts to String, so any other type throws ClassCastException. A null argument keeps the
     * previous id.
     */
    public void setProductObj(Object obj) {
        String id = (String) obj;
        if (id != null) {
            this.mProductId = (String) id;
        }
    }

    protected void init() {
        ListView listview = (ListView) mContentview.findViewById(R.id.comment_listview);
        mCommentListAdapter = new BSDetailCommentListAdapter(getActivity(), this, listview);
        mCommentListAdapter.setLoadingStatus(true);
        listview.setAdapter(mCommentListAdapter);
        listview.setOnItemClickListener(mOnItemClickListener);
        // Ebook ids and paper-book ids use different request actions. Both ask for the range
        // [mStartIndex, mStartIndex + mSize), which is 0 to 8 on the first call.
        if (DROSUtility.checkEbook(mProductId)) {
            handler.sendEmptyMessage(MSG_SHOW_LOADING);
            sendCommand(GetCommentList, mProductId, mStartIndex, mStartIndex + mSize);
        } else {
            handler.sendEmptyMessage(MSG_SHOW_LOADING);
            sendCommand(GetPaperBookComments, mProductId, mStartIndex, mStartIndex + mSize);
        }
        // This advance happens before the reply arrives, so onCommandResultMain subtracts mSize
        // again if the request fails.
        mStartIndex += mSize;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCommandResultMain(Command.CommandResult result) {
        RequestConstant.DangDang_Method action = result.getCommand().getAction();
        if (result.getResultType() != Command.CommandResult.ResultType.Success) {
            // 失败场景
            handler.sendEmptyMessage(MSG_HIDE_LOADING);
            if (GetCommentList.equals(action) || GetPaperBookComments.equals(action)) {
                // Undoes the advance made when the request was sent, so the same page is requested
                // again next time. Any other failed action leaves the index alone.
                mStartIndex -= mSize;
            }
            showToast(R.string.personal_failed);
        } else {
            if (GetCommentList.equals(action) || GetPaperBookComments.equals(action)) {
                handler.sendEmptyMessage(MSG_HIDE_LOADING);
                DataListHolder list = (DataListHolder) result.getResult();
                // A successful result with no holder is reported as a no-network tip, and the list
                // is left unchanged.
                if (list == null) {
                    handler.sendEmptyMessage(MSG_WHAT_GET_DATA_NULL);
                    return;
                }
                mListCount = list.dataCount;
                if (mListCount == 0) {
                    handler.sendEmptyMessage(MSG_SHOW_NO_DATA);
                } else {
                    List<SingleBook> dataList = (List<SingleBook>) list.datas;
                    // mStartIndex already points past the page just received. With 20 comments,
                    // pages end at 8, 16 and 24. Only at 24 does 20 <= 24 hold, and then the
                    // loading footer is turned off.
                    if (mListCount <= mStartIndex) {
                        //把loading botton 去掉
                        mCommentListAdapter.setLoadingStatus(false);
                    }
                    // The first page replaces the adapter's data, and later pages are appended
                    // after it.
                    if (mCommentListAdapter.getData() == null || mCommentListAdapter.getData().size() == 0) {
                        mCommentListAdapter.setData(dataList);
                    } else {
                        mCommentListAdapter.appendData(dataList);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyImpl() {
    }

    public static String getEbookUrl(String productId) {
        return "action=getBookComments&deviceType=androidpad&productId=" + productId;
    }

    public static String getPaperUrl(String paperId) {
        return "action=getPaperBookComments&deviceType=androidpad&returnType=json&paperId=" + paperId;
    }

    public String appendBasic(String url) {
        StringBuffer payload = new StringBuffer(url);
        payload.append(DangDangParams.getPublicParams());
        return payload.toString();
    }

    protected AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            BSDetailCommentListAdapter categoryAdapter = (BSDetailCommentListAdapter) parent.getAdapter();
            // Positions at or past the data size are ignored. This covers any row the adapter adds
            // after the data.
            if (categoryAdapter.getData().size() > position) {
                List<SingleBook> list = categoryAdapter.getData();
                SingleBook book = list.get(position);
                if (book != null) {
                    showCommentInfo(book.desc);
                }
            }
        }
    };

    protected void showCommentInfo(String content) {
        Context context = getActivity();
        // Needs the host to be a BookStoreDetailActivity. When the screen was opened with
        // FromStyle.INSIDE, the dialog is built on the main activity's context instead.
        if (((BookStoreDetailActivity) getActivity()).getFromStyle() == DangdangConfig.FromStyle.INSIDE) {
            context = ((BookStoreDetailActivity) getActivity()).getMainActivity();
        }
        BookStoreAdInfoDialog mAdInfoDialog = new BookStoreAdInfoDialog(
                context, R.style.dialog_transbg);
        mAdInfoDialog.getTextView().setText(content);
        mAdInfoDialog.show();
    }

    /**
     * Every view change caused by a request goes through this handler. Its messages run on the
     * looper of the thread that built the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_LOADING:
                    mContentview.findViewById(R.id.progressbar_layout).setVisibility(View.VISIBLE);
                    break;
                case MSG_HIDE_LOADING:
                    mContentview.findViewById(R.id.progressbar_layout).setVisibility(View.GONE);
                    break;
                case MSG_SHOW_NO_DATA:
                    mContentview.findViewById(R.id.book_list_undata).setVisibility(View.VISIBLE);
                    break;
                case MSG_WHAT_GET_DATA_NULL:
                    // Uses the application context for the tip, so it does not depend on the
                    // fragment's own view.
                    SystemLib.showTip(getActivity().getApplicationContext(), getString(R.string.personal_prompt_nonet));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onLoadMore() {
        // start2Index is the start of the page still in flight or last received, so start2Index +
        // mSize equals mStartIndex.
        int start2Index = mStartIndex - mSize;
        // The second test blocks a duplicate request while a page is still pending. At index 16
        // with only 8 rows loaded, nothing is sent. At index 16 with 16 rows and 20 comments in
        // total, rows 16 to 24 are requested.
        if (mListCount > start2Index + mSize && mCommentListAdapter.getData().size() >= mStartIndex) {
            if (DROSUtility.checkEbook(mProductId)) {
                sendCommand(GetCommentList, mProductId, mStartIndex, mStartIndex + mSize);
            } else {
                sendCommand(GetPaperBookComments, mProductId, mStartIndex, mStartIndex + mSize);
            }
            mStartIndex += mSize;
        }
    }
}
