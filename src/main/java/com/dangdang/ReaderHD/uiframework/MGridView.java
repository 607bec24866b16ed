/*
 * A grid view that acts as its own scroll listener and, when a scroll comes to rest with the final
 * item on screen, asks a registered listener to load more data. The caller keeps mDataCount up to
 * date through setDataCount, and that count gates the request: below 10 items, or with no listener
 * set, nothing is asked for.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

import com.dangdang.ReaderHD.log.LogM;

public class MGridView extends GridView implements AbsListView.OnScrollListener {
    private static final LogM logger = LogM.getLog(MGridView.class);
    private int mDataCount;

    public MGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MGridView(Context context) {
        super(context);
        init();
    }

    /**
     * The view registers itself as the scroll listener, so a later setOnScrollListener call from
     * outside replaces it and turns off the load-more check.
     */
    private void init() {
        setOnScrollListener(this);
    }

    private onLoadMoreListener mLoadMoreListener;

    public void setLoadMoreListener(onLoadMoreListener l) {
        mLoadMoreListener = l;
    }

    public int getDataCount() {
        return mDataCount;
    }

    public void setDataCount(int dataCount) {
        this.mDataCount = dataCount;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        printLog("[ onScrollStateChanged scrollState= " + scrollState + ",firstVsbItem=" + getFirstVisiblePosition() + ",lastVsbItem=" + getLastVisiblePosition() + ",count=" + getCount() + "]");
        if (scrollState == SCROLL_STATE_IDLE) {
            int lastVsbPosition = getLastVisiblePosition();
            int count = getCount();
            // All three checks must pass. With 20 items and mDataCount 20, the last visible
            // position 19 equals 20 - 1, 18 < 20 and 20 >= 10, so loadMore runs. With mDataCount 8
            // it does not.
            if (mLoadMoreListener != null && lastVsbPosition == count - 1 && count - 2 < mDataCount && mDataCount >= 10) {
                if (mLoadMoreListener != null) {
                    mLoadMoreListener.loadMore();
                }
            }
        }
    }

    public interface onLoadMoreListener {
        void loadMore();
    }

    public void printLog(String log) {
        logger.i(false, "[" + getClass().getSimpleName() + "]" + log);
    }
}
