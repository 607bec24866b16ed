/*
 * Draws a row of text tabs on one View. The selected tab uses mBmpAsSelect with white text, and
 * the others use the default bitmap with black text, offset by the difference in bitmap heights.
 * setResource loads the label strings, measures them with the font paint and lays out one
 * background rectangle and one text origin per tab; onDraw and onTouchEvent then read those
 * arrays. A touch released inside a tab selects it and reports it to the callback. setSelection
 * changes the selection from code without a callback, and both paths record the previous position.
 */
package com.dangdang.ReaderHD.uiframework;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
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
import com.dangdang.ReaderHD.utils.Utils;

// --- 普通tab风格
public class TabView extends View {

    private final static LogM logger = LogM.getLog(TabView.class);

    private Bitmap mBmpAsDefault;
    private Bitmap mBmpLeftAsSelect;
    private Bitmap mBmpMidAsSelect;
    private Bitmap mBmpRightAsSelect;

    private Bitmap mBmpAsSelect;
    private Paint mPaint, mPaintFont, mPaintFontAsSelected;

    /**
     * Filled by initRects, one entry per tab: background bounds and, for text, only left and top,
     * the top serving as the baseline offset.
     */
    private Rect[] mBgRects;
    private Rect[] mFontRects;

    public final int initTabHeight = 60;
    public final int initFontSize = 18;
    /**
     * Pixel text size: initFontSize times the density, e.g. 18 at density 1.5 gives 27.
     */
    private float mFontSize;
    private float mDensity = 1f;

    /**
     * Tab height comes from the middle selected bitmap; mWidth is the first value from Utils.getWH
     * and is the row width used for spacing.
     */
    private int mTabHeight;
    private int mWidth;

    private String[] mTexts;
    private float[] mTextWidth;

    private int mCount = 0;
    private int mSelectPos = 0, mPrevSelectPos = 0;

    private ISelectCallback mSelectCallback;

    public interface ISelectCallback {

        void onPreSelect(int prevPos, int newPos);

        void onSelect(int newPos);
    }

    public TabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // initRes must run first: it sets mFontSize, which initPaint copies into the font paints.
        initRes();
        initPaint();
    }

    private void initRes() {
        mBmpAsDefault = BitmapFactory.decodeResource(getResources(), R.drawable.font_menu_default);
        mBmpLeftAsSelect = BitmapFactory.decodeResource(getResources(), R.drawable.font_menu_left_selected);
        mBmpMidAsSelect = BitmapFactory.decodeResource(getResources(), R.drawable.font_menu_mid_selected);
        mBmpRightAsSelect = BitmapFactory.decodeResource(getResources(), R.drawable.font_menu_right_selected);
        mBmpAsSelect = mBmpLeftAsSelect;

        // Requires an Activity context because of this cast.
        mDensity = Utils.getDensity((Activity) getContext());
        mWidth = Utils.getWH(getContext())[0];

        mTabHeight = mBmpMidAsSelect.getHeight();
        mFontSize = initFontSize * mDensity;
    }

    private void initRects() {
        mBgRects = new Rect[mCount];
        mFontRects = new Rect[mCount];
        final int count = mCount;
        final int oneWidth = mBmpAsDefault.getWidth();
        // --计算每个间隙的距离
        final int gapWidth = mWidth - oneWidth * count - getPaddingLeft() - getPaddingRight();
        // Spreads the tabs across mWidth with equal gaps. Example: width 1280, tab 300, 4 tabs,
        // padding 10 each side gives gap 60 and lineWidth 20, so the lefts are 10, 330, 650 and
        // 970, the last ending at 1270. With a single tab count - 1 is zero and the integer
        // division throws.
        final int lineWidth = gapWidth / (count - 1);
        // 计算字体的居中top
        int fontTop = (int) ((mTabHeight - mFontSize) / 2);
        int bottom = mTabHeight;
        Rect preRt = new Rect();
        preRt.right = 0;
        // --Bg rect
        Rect rt = null;
        for (int i = 0; i < mCount; ++i) {
            rt = new Rect();
            rt.left = (i == 0) ? getPaddingLeft() : preRt.right + lineWidth;
            rt.top = 0;
            rt.right = rt.left + oneWidth;
            rt.bottom = bottom;
            mBgRects[i] = rt;

            Rect fontRt = new Rect();
            // Centres the label horizontally within its tab using the width measured in
            // setResource.
            fontRt.left = rt.left + (int) ((rt.right - rt.left - mTextWidth[i]) / 2);
            fontRt.top = fontTop;
            mFontRects[i] = fontRt;

            preRt = rt;
        }
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // 默认字体
        mPaintFont = new Paint(mPaint);
        mPaintFont.setTextSize(mFontSize);
        mPaintFont.setColor(0xff000000);
        // 选中则为白色
        mPaintFontAsSelected = new Paint(mPaintFont);
        mPaintFontAsSelected.setColor(0xffffffff);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float desity = (mDensity < 2) ? 1 : mDensity;
        final int len = mCount;
        int top = 0, fontTop = 0;
        boolean isCurrentSelected = false;
        for (int i = 0; i < len; ++i) {
            // -- bg RES.
            isCurrentSelected = (mSelectPos == i) ? true : false;
            if (isCurrentSelected) {
                top = mBgRects[i].top;
                fontTop = (int) (mFontRects[i].top + getY());
                canvas.drawBitmap(mBmpAsSelect, mBgRects[i].left, top, mPaint);
                // --font
                canvas.drawText(mTexts[i], mFontRects[i].left, fontTop, mPaintFontAsSelected);
            } else {
                // 未选中项按选中背景与默认背景的高度差下移
                top = mBgRects[i].top + (mBmpMidAsSelect.getHeight() - mBmpAsDefault.getHeight());
                // The text is shifted by the same height difference so it stays aligned with its
                // moved background; getY(), the view's position in its parent, is added to the
                // baseline too.
                fontTop = (int) (mFontRects[i].top + (mBmpMidAsSelect.getHeight() - mBmpAsDefault.getHeight()) + getY());
                canvas.drawBitmap(mBmpAsDefault, mBgRects[i].left, top, mPaint);
                // --font
                canvas.drawText(mTexts[i], mFontRects[i].left, fontTop, mPaintFont);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Only the up event selects; the first tab rectangle containing the point wins and
                // the loop stops.
                for (int i = 0; i < mCount; ++i) {
                    if (mBgRects[i].contains(x, y)) {
                        printLog("[  " + i + "  ]");
                        setSelection(i);
                        if (mSelectCallback != null) {
                            mSelectCallback.onSelect(mSelectPos);
                        }
                        break;
                    }
                }
                break;
        }
        // Returning true claims the down event, which is needed for the up to arrive here.
        return true;
    }

    /**
     * @param texts 文字资源id
     */
    public void setResource(final int... texts) {
        // Must be called before the view is drawn or touched: it fills mTexts, mTextWidth and the
        // rectangles that both read, with widths measured by mPaintFont at the current font size.
        mCount = texts.length;
        mTexts = new String[mCount];
        mTextWidth = new float[mCount];
        Resources ress = getResources();
        final int len = mCount;
        for (int i = 0; i < len; i++) {
            mTexts[i] = ress.getString(texts[i]);
            mTextWidth[i] = mPaintFont.measureText(mTexts[i]);
        }
        initRects();
        invalidate();
    }

    // --状态切换
    public void setSelection(final int position) {
        // Out-of-range positions are logged and ignored, leaving both the current and previous
        // positions unchanged.
        if (position < 0 || position >= mCount) {
            printLog("[ position illegality... ]");
            return;
        }
        mPrevSelectPos = mSelectPos;
        mSelectPos = position;
        invalidate();
    }

    /**
     * Replaces the bitmap drawn behind the selected tab, which starts as the left selected bitmap.
     */
    public void setBmpSelect(Bitmap bmp) {
        mBmpAsSelect = bmp;
        invalidate();
    }

    public int getSelectPos() {
        return mSelectPos;
    }

    public int getPrevSelectPos() {
        return mPrevSelectPos;
    }

    public int getCount() {
        return mCount;
    }

    public Bitmap getBgSelectByLeft() {
        return mBmpLeftAsSelect;
    }

    public Bitmap getBgSelectByMid() {
        return mBmpMidAsSelect;
    }

    public Bitmap getBgSelectByRight() {
        return mBmpRightAsSelect;
    }

    public void setSelectCallback(ISelectCallback l) {
        mSelectCallback = l;
    }

    /*--------------绘制分为measure和layout，measure主要是测量高宽值，而layout则是设置View的位置,
    只有measure是不能绘制出来的，还是需要layout来设置--*/
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    private void printLog(String log) {
        logger.w(false, log);
    }
}
