/*
 * Builds a horizontal row of sort tabs, one inflated item per string resource in menus. Each item
 * gets the view id INIT_ID plus its index and a tag holding its current Sort direction. A click on
 * another tab moves the selection and highlight. A click on the selected tab flips its direction
 * and arrow icon, unless that index was passed to onlySupportDefaultSort, in which case the click
 * does nothing. Otherwise the listener then receives the tab index and that tab's direction.
 */
package com.dangdang.ReaderHD.uiframework;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SortTab extends LinearLayout {

    public enum Sort {
        DESC("desc"), ASC("asc");
        /**
         * Enum constants are shared instances, so setName changes the name seen by every user of
         * that constant.
         */
        private String name;

        Sort(String sort) {
            this.name = sort;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    final View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Recovers the tab index from the id set in initTabView; the tag carries the direction
            // last used on this tab.
            int select = v.getId() - INIT_ID;
            Sort sort = (Sort) v.getTag();
            if (select == mSelectTab) {
                if (mOnlyDefaultSortTabs != null && mOnlyDefaultSortTabs.contains(select)) {
                    return;
                }
                ImageView img = (ImageView) v.findViewById(R.id.sort_imageview);
                int imgRes = R.drawable.books_sort_up_selector;
                // Flips the direction: descending becomes ascending with the up icon, ascending
                // becomes descending with the down icon.
                if (sort == Sort.DESC) {
                    sort = Sort.ASC;
                    imgRes = R.drawable.books_sort_up_selector;
                } else {
                    sort = Sort.DESC;
                    imgRes = R.drawable.books_sort_down_selector;
                }
                v.setTag(sort);
                img.setImageResource(imgRes);
            } else {
                // Order matters: setSelectedItem ignores its argument and highlights from
                // mSelectTab, so the index must be stored first.
                setSelectTab(select);
                setSelectedItem(select);
            }
            // 不判断是否自身的点击，重复点击同一tab也会回调
            if (mSelectTabListener != null) {
                mSelectTabListener.onSelectTab(select, sort);
            }
        }
    };

    private int mSelectTab;
    private int[] menus;
    private final static int INIT_ID = 100000;

    // 默认排序
    private final Sort mDefaultSort = Sort.DESC;

    private List<Integer> mOnlyDefaultSortTabs;

    private onSelectTabListener mSelectTabListener;

    public SortTab(Context context) {
        super(context);
        init();
    }

    public SortTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SortTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
        // The context must be an Activity because of this cast. Example: density 2 gives 10px
        // horizontal and 4px vertical padding.
        float density = Utils.getDensity((Activity) getContext());
        int padding = (int) (5 * density);
        int paddingByV = (int) (2 * density);
        setPadding(padding, paddingByV, padding, paddingByV);
        setTab(R.string.sales_value, R.string.time, R.string.grade, R.string.price);
        initTabView();
    }

    /**
     * Rebuilding the views also resets every tab's tag to the default descending sort.
     */
    public void reSet() {
        mSelectTab = 0;
        initTabView();
    }

    /**
     * Builds from menus and mSelectTab, so both must be set before it runs; earlier views and
     * their directions are discarded.
     */
    private void initTabView() {
        this.removeAllViews();
        LayoutInflater flater = LayoutInflater.from(getContext());
        View view = null;
        TextView tv = null;
        final int len = menus.length;
        for (int i = 0; i < len; ++i) {
            view = flater.inflate(R.layout.hd_book_sort_item, null);
            tv = ((TextView) view.findViewById(R.id.sort_textview));
            tv.setText(menus[i]);
            if (i == mSelectTab) {
                view.setSelected(true);
            }
            view.setId(INIT_ID + i);
            view.setTag(mDefaultSort);
            view.setOnClickListener(mClickListener);
            this.addView(view);
        }
    }

    /**
     * Appends indices to a list that is never cleared; repeated indices are kept as duplicates.
     */
    public void onlySupportDefaultSort(final int... t) {
        if (mOnlyDefaultSortTabs == null) {
            mOnlyDefaultSortTabs = new ArrayList<Integer>();
        }
        for (int i = 0, l = t.length; i < l; ++i) {
            mOnlyDefaultSortTabs.add(t[i]);
        }
    }

    private void setSelectedItem(final int index) {
        final int len = menus.length;
        View view = null;
        for (int i = 0; i < len; ++i) {
            view = findViewById(INIT_ID + i);
            view.setSelected((i == mSelectTab));
        }
    }

    /**
     * Only swaps the label array; the item views are rebuilt from it only by initTabView, as reSet
     * does. A null argument is ignored.
     */
    public void setTab(final int... ress) {
        if (ress != null) {
            menus = ress;
            invalidate();
        }
    }

    /**
     * Stores the index without changing the highlight or calling the listener.
     */
    public void setSelectTab(int select) {
        mSelectTab = select;
        invalidate();
    }

    public int getSelectTab() {
        return mSelectTab;
    }

    public void setOnSelectTabListener(onSelectTabListener l) {
        mSelectTabListener = l;
    }

    private void printLog(String msg) {
        LogM.d(getClass().getSimpleName(), msg);
    }

    public interface onSelectTabListener {

        void onSelectTab(int Tab, Sort value);
    }

}
