/*
 * A three-segment selector drawn on an ImageButton, using a background and one highlight bitmap
 * per segment laid side by side from the left. A touch-down hit-tests the segment rectangles,
 * stores the chosen index in mChange and reports it to the OnChangedBuListener. onDraw then paints
 * the selected segment's bitmap and label in the select colour and the other two labels in the
 * default colour. Index 2 means the left segment, 1 the middle and 0 the right, matching ENUM_BIG,
 * ENUM_MIDDLE and ENUM_SMALL. One of the init methods must run before the first draw, since the
 * bitmaps start null.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.utils.DRUiUtility;

public class SlipMButton extends ImageButton implements View.OnTouchListener {

    /**
     * Names the three positions; the view itself stores and reports them as the int constants
     * below.
     */
    public enum sizechange {
        ENUM_SMALL,
        ENUM_MIDDLE,
        ENUM_BIG
    }

    public static final int ENUM_SMALL = 0;
    public static final int ENUM_MIDDLE = 1;
    public static final int ENUM_BIG = 2;

    private Bitmap mBackground;
    private Bitmap mSelectLeftBmp;
    private Bitmap mSelectMidBmp;
    private Bitmap mSelectRightBmp;

    /**
     * Index of the selected segment. The initial 0 selects the right segment until a touch or
     * SetDefaultPosition changes it.
     */
    private int mChange = 0;
    private int mDefaultTextColor = 0xff000000;//黑色
    private int mSelectTextColor = 0xffffffff;//白色
    /**
     * Text size in pixels: 20 scaled by screen density, so 40 px at density 2.
     */
    private int mTextSize = (int) (20.0f * DRUiUtility.getDensity());

    private int xLeft = 0;
    private int xMid = 0;
    private int xRight = 0;
    private int y = 0;

    private String mLeftText;
    private String mMidText;
    private String mRightText;

    private Rect mSlipLeftRect = new Rect();
    private Rect mSlipMidRect = new Rect();
    private Rect mSlipRightRect = new Rect();

    private OnChangedBuListener mChgLsn = null;


    public SlipMButton(Context context) {
        super(context);
    }

    public SlipMButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlipMButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets up bitmaps and hit rectangles without labels. With the labels left null, onDraw draws
     * only the highlight bitmap.
     */
    public void init(int bg_id, int btn1_id, int btn2_id, int btn3_id) {
        mBackground = BitmapFactory.decodeResource(getResources(), bg_id);

        mSelectLeftBmp = BitmapFactory.decodeResource(getResources(), btn1_id);
        // Segments sit edge to edge: widths 100, 80 and 100 give left 0-100, middle 100-180 and
        // right 180-280, each as tall as its own bitmap.
        mSlipLeftRect.set(0, 0, mSelectLeftBmp.getWidth(), mSelectLeftBmp.getHeight());

        mSelectMidBmp = BitmapFactory.decodeResource(getResources(), btn2_id);
        mSlipMidRect.set(mSelectLeftBmp.getWidth(), 0, mSelectLeftBmp.getWidth() + mSelectMidBmp.getWidth(), mSelectMidBmp.getHeight());

        mSelectRightBmp = BitmapFactory.decodeResource(getResources(), btn3_id);
        mSlipRightRect.set(mSelectLeftBmp.getWidth() + mSelectMidBmp.getWidth(), 0, mSelectRightBmp.getWidth() + mSelectLeftBmp.getWidth()
                + mSelectMidBmp.getWidth(), mSelectRightBmp.getHeight());

        setBackgroundResource(bg_id);

        setOnTouchListener(this);
    }

    public void init(int background, int[] selectBg, int[] texts) {
        mBackground = BitmapFactory.decodeResource(getResources(), background);

        mSelectLeftBmp = BitmapFactory.decodeResource(getResources(), selectBg[0]);
        mSelectMidBmp = BitmapFactory.decodeResource(getResources(), selectBg[1]);
        mSelectRightBmp = BitmapFactory.decodeResource(getResources(), selectBg[2]);

        mSlipLeftRect.set(0, 0, mSelectLeftBmp.getWidth(), mSelectLeftBmp.getHeight());
        mSlipMidRect.set(mSelectLeftBmp.getWidth(), 0, mSelectLeftBmp.getWidth() + mSelectMidBmp.getWidth(), mSelectMidBmp.getHeight());
        mSlipRightRect.set(mSelectLeftBmp.getWidth() + mSelectMidBmp.getWidth(), 0, mSelectRightBmp.getWidth() + mSelectLeftBmp.getWidth()
                + mSelectMidBmp.getWidth(), mSelectRightBmp.getHeight());

        mLeftText = getResources().getString(texts[0]);
        mMidText = getResources().getString(texts[1]);
        mRightText = getResources().getString(texts[2]);

        mSelectTextColor = getResources().getColor(R.color.read_set_select);
        mDefaultTextColor = getResources().getColor(R.color.read_set_unselect);

        // Centres each label by estimating its width as character count times text size: a
        // 2-character label at size 40 in a 100 px segment starts 10 px in.
        xLeft = mSlipLeftRect.left + (mSelectLeftBmp.getWidth() - (mLeftText.length() * mTextSize)) / 2;
        xMid = mSlipMidRect.left + (mSelectMidBmp.getWidth() - (mMidText.length() * mTextSize)) / 2;
        xRight = mSlipRightRect.left + (mSelectRightBmp.getWidth() - (mRightText.length() * mTextSize)) / 2;
        // This baseline centres a box one text size high within the background: background 60 and
        // size 40 give 10 + 40 = 50.
        y = (mBackground.getHeight() - mTextSize) / 2 + mTextSize;

        setBackgroundResource(background);
        setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint p = new Paint();
        String drawText = "";
        int x = 0;
        int y = this.y;
        // Each case draws one highlight bitmap, then draws the other two labels only if the
        // selected label is set. A value outside 0..2 matches no case, leaving nothing but an
        // empty string drawn.
        switch (mChange) {
            case ENUM_BIG:
                canvas.drawBitmap(mSelectLeftBmp, mSlipLeftRect.left, 0, p);
                if (mLeftText != null) {
                    drawText = mLeftText;
                    x = xLeft;
                    drawUnSelectText(canvas, mSlipMidRect, mSlipRightRect, mMidText, mRightText, xMid, xRight);
                }
                break;
            case ENUM_MIDDLE:
                canvas.drawBitmap(mSelectMidBmp, mSlipMidRect.left, 0, p);
                if (mMidText != null) {
                    drawText = mMidText;
                    x = xMid;
                    drawUnSelectText(canvas, mSlipLeftRect, mSlipRightRect, mLeftText, mRightText, xLeft, xRight);
                }
                break;
            case ENUM_SMALL:
                canvas.drawBitmap(mSelectRightBmp, mSlipRightRect.left, 0, p);
                if (mRightText != null) {
                    drawText = mRightText;
                    x = xRight;
                    drawUnSelectText(canvas, mSlipLeftRect, mSlipMidRect, mLeftText, mMidText, xLeft, xMid);
                }
                break;
        }

        if (drawText != null) {
            p.setTextSize(mTextSize);
            p.setColor(mSelectTextColor);
            p.setAntiAlias(true);
            canvas.drawText(drawText, x, y, p);
        }

    }

    @SuppressWarnings("unused")
    private void drawUnSelectText(Canvas canvas, Rect rect1, Rect rect2, String text1, String text2, int x1, int x2) {

        Paint p = new Paint();
        p.setTextSize(mTextSize);
        p.setColor(mDefaultTextColor);
        p.setAntiAlias(true);
        // The baseline is the shared field y, the same one the selected label uses.
        canvas.drawText(text1, x1, y, p);
        canvas.drawText(text2, x2, y, p);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Rectangles are tested left to right. A touch outside all three leaves mChange as
                // it was but still notifies the listener.
                if (mSlipLeftRect.contains((int) event.getX(), (int) event.getY())) {
                    mChange = 2;
                } else if (mSlipMidRect.contains((int) event.getX(), (int) event.getY())) {
                    mChange = 1;
                } else if (mSlipRightRect.contains((int) event.getX(), (int) event.getY())) {
                    mChange = 0;
                }
                if (mChgLsn != null) {
                    mChgLsn.OnChanged(mChange);
                }
                break;
            }
        }
        // Redraws and returns true for every action, so the button's own click and press handling
        // never sees the event.
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void SetOnChangedBuListener(OnChangedBuListener l) {
        mChgLsn = l;
    }

    /**
     * Changes the selection without notifying the listener.
     */
    public void SetDefaultPosition(int position) {
        mChange = position;
        invalidate();
    }

    private void printLog(String log) {
        Log.i(getClass().getSimpleName(), log);
    }

    public interface OnChangedBuListener {
        public void OnChanged(int position);
    }
}
