/*
 * Draws two overlapping tab images, one for each TAB_ constant, and tracks which one is selected.
 * onDraw paints the unselected image first and the selected one over it, so the selected tab
 * appears in front where they overlap. Touches are hit-tested against two fixed rectangles built
 * in init. A release inside either one selects that tab and notifies the listener, while
 * setSelectTab changes the selection from code without notifying.
 */
package com.dangdang.ReaderHD.uiframework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.utils.DRUiUtility;
import com.dangdang.ReaderHD.utils.Utils;

// 电子书,纸质图书tab切换
public class TopFirstTab extends View {

    private Bitmap mEbookDefault, mEbookSelected;
    private Bitmap mPaperDefault, mPaperSelected;
    private Rect mEbookRect, mPaperRect;
    private Paint mPaint;
    /**
     * Holds TAB_EBOOK or TAB_PAPER; setSelectTab stores any int without checking, and any value
     * other than TAB_EBOOK draws as the second tab.
     */
    private int mSelectTab = 0;

    private float mDesity = 1f;

    // 0选中左边
    public final static int TAB_EBOOK = 0, TAB_PAPER = 1;

    public TopFirstTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TopFirstTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopFirstTab(Context context) {
        super(context);
        init();
    }

    private void init() {
        mEbookDefault = BitmapFactory.decodeResource(getResources(), R.drawable.top_ebook_default);
        mEbookSelected = BitmapFactory.decodeResource(getResources(), R.drawable.top_ebook_selected);

        mPaperDefault = BitmapFactory.decodeResource(getResources(), R.drawable.top_paperbook_default);
        mPaperSelected = BitmapFactory.decodeResource(getResources(), R.drawable.top_paperbook_selected);

        mEbookRect = new Rect();
        mEbookRect.left = 0;
        mEbookRect.top = 0;
        mEbookRect.right = mEbookDefault.getWidth();
        mEbookRect.bottom = mEbookDefault.getHeight();

        mPaperRect = new Rect();
        // 制造个重叠的感觉
        mPaperRect.left = (mPaperDefault.getWidth() / 5) * 4;
        mPaperRect.top = 0;
        // Right edge is twice the image width, e.g. 200 for a 100-wide image.
        mPaperRect.right = mPaperDefault.getWidth() + mPaperDefault.getWidth();
        mPaperRect.bottom = mPaperDefault.getHeight();

        // Requires an Activity context because of this cast.
        mDesity = Utils.getDensity((Activity) getContext());

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSelectTab == TAB_EBOOK) {
            canvas.drawBitmap(mPaperDefault, mPaperRect.left, 0, mPaint);
            canvas.drawBitmap(mEbookSelected, 0, 0, mPaint);
        } else {
            canvas.drawBitmap(mEbookDefault, 0, 0, mPaint);
            canvas.drawBitmap(mPaperSelected, mPaperRect.left, 0, mPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is twice the first image width; height trims a density-scaled amount from its
        // bottom, 6 on large pad screens and 5 otherwise, e.g. 80 - 6 * 1.5 = 71.
        int width = mEbookDefault.getWidth() * 2;
        int experienceValue = 6;
        if (!DRUiUtility.getPadScreenIsLarge()) {
            experienceValue = 5;
        }
        int height = (int) (mEbookDefault.getHeight() - experienceValue * mDesity);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        printLog("[onTouchEvent x=" + event.getX() + ",y=" + event.getY() + ",action=" + event.getAction() + "]");
        boolean isConsumption = false;
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming the down only inside a tab rectangle makes the view receive the
                // matching up; downs elsewhere pass on.
                if (mEbookRect.contains(x, y)) {
                    isConsumption = true;
                } else if (mPaperRect.contains(x, y)) {
                    isConsumption = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // The first tab is tested first, so a release in the shared strip selects it even
                // though the second image is drawn on top there when selected.
                if (mEbookRect.contains(x, y)) { // 在电子书区域
                    setSelectTab(TAB_EBOOK);
                    // The listener fires on every release inside a tab, including one on the tab
                    // already selected.
                    if (mSelectTabListener != null) {
                        mSelectTabListener.onSelectTab(TAB_EBOOK);
                    }
                    isConsumption = true;
                } else if (mPaperRect.contains(x, y)) { // paper区域
                    setSelectTab(TAB_PAPER);
                    if (mSelectTabListener != null) {
                        mSelectTabListener.onSelectTab(TAB_PAPER);
                    }
                    isConsumption = true;
                }
                break;
        }
        return isConsumption;
    }

    public onSelectTabListener mSelectTabListener;

    public void setOnSelectTabListener(onSelectTabListener l) {
        mSelectTabListener = l;
    }

    public void setSelectTab(int state) {
        mSelectTab = state;
        invalidate();
    }

    public int getSelectTab() {
        return mSelectTab;
    }

    private void printLog(String msg) {
        LogM.d(getClass().getSimpleName(), msg);
    }

    public interface onSelectTabListener {

        void onSelectTab(int tab);
    }

}
