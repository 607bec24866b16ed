/*
 * A horizontal slider drawn from a nine-patch track, a nine-patch fill reaching the current value,
 * and a tip bitmap centred on the fill's end. setProgress supplies the range, value, listener and
 * a use type. Touches then move the value along the track, and the listener hears each change and
 * the final value when the finger lifts. The two nine-patches are static, decoded once by the
 * first constructor call and shared by every instance.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dangdang.ReaderHD.R;

public class ProgressView extends View {

    public static final String TAG = "ProgressView";

    private static NinePatch mProgressBg;
    private static NinePatch mProgress;

    public int mProgValue;
    protected int mMax = 1;
    private int mMin = 0;
    protected int mMargin;
    /**
     * Passed back unchanged to both listener callbacks, so one listener can tell several sliders
     * apart.
     */
    protected int mUseType = 0;
    protected int mProgWidth;

    protected Bitmap mTipBimap;

    protected ProgressListener mProgListener;

    /**
     * mMax stores the range length max - min and is never below 1, and a negative min is raised to
     * 0. Max 10 with min 2 gives mMax 8. The value is stored as its offset from min, so a value
     * equal to min is stored as 0, and the listener hears the offset plus min again.
     */
    public void setProgress(int max, int min, int value, ProgressListener cpl, int useType) {
        mMin = min;
        mMin = Math.max(0, mMin);
        mMax = max - mMin;
        mMax = Math.max(1, mMax);
        mProgValue = value - mMin;
        if (mProgValue < 0)
            mProgValue = 0;
        this.mProgListener = cpl;
        mUseType = useType;
    }

    protected Rect mProgRect = new Rect();
    protected Rect mProgDstRect = new Rect();

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only the first instance decodes the shared nine-patches; the tip bitmap below is decoded
        // per instance.
        if (mProgressBg == null) {
            Bitmap bmpBg = BitmapFactory.decodeResource(context
                    .getApplicationContext().getResources(),
                    R.drawable.n2_down_progress_bg);
            Bitmap mBimap = BitmapFactory.decodeResource(context
                    .getApplicationContext().getResources(),
                    R.drawable.n2_down_progress);
            mProgressBg = new NinePatch(bmpBg, bmpBg.getNinePatchChunk(),
                    "progressbg2");
            mProgress = new NinePatch(mBimap, mBimap.getNinePatchChunk(), "progress2");
        }

        mTipBimap = BitmapFactory.decodeResource(context
                .getApplicationContext().getResources(),
                R.drawable.progress_circle_i);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = mTipBimap.getHeight() + getPaddingBottom() + getPaddingTop();
        setMeasuredDimension(w, h);

        int y = (h - mProgressBg.getHeight()) / 2;
        // Half the tip width is kept free at each end so the tip stays inside the view at 0 and at
        // max. Width 300 with a 20 px tip gives a track from 10 to 290 and mProgWidth 280.
        mMargin = mTipBimap.getWidth() / 2;
        mProgWidth = w - mTipBimap.getWidth();
        mMax = Math.max(1, mMax);

        mProgRect.set(mMargin, y, w - mMargin, y + mProgressBg.getHeight());
        mProgDstRect.set(mProgRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // With mMax 8, value 4 and mProgWidth 280, the fill is 140 px wide, so its right edge is
        // 150 and the tip is drawn from 140.
        int focusProgWidth = (int) (1.0f * mProgValue / mMax * mProgWidth);
        mProgDstRect.right = mProgDstRect.left + focusProgWidth;
        mProgressBg.draw(canvas, mProgRect);
        mProgress.draw(canvas, mProgDstRect);

        canvas.drawBitmap(mTipBimap, mProgDstRect.right - mMargin,
                (getHeight() - mTipBimap.getHeight()) / 2, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // This is the inverse of the drawing formula: x 150 with margin 10, width 280 and
                // mMax 8 gives 8 * 140 / 280 = 4. Touches beyond either end clamp to 0 or mMax.
                mProgValue = (int) (mMax * (touchX - mMargin) / mProgWidth);
                if (mProgValue > mMax) {
                    mProgValue = mMax;
                }
                if (mProgValue < 0) {
                    mProgValue = 0;
                }
                notifyProgressChange();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                notifyProgressStop();
                invalidate();
                break;
        }
        // Returning true for every action keeps MOVE and UP events coming to this view after DOWN.
        return true;
    }

    protected void notifyProgressChange() {
        if (mProgListener != null) {
            mProgListener.doProgress(mProgValue + mMin, mUseType);
        }
    }

    private void notifyProgressStop() {
        if (mProgListener != null) {
            mProgListener.doStopProgress(mProgValue + mMin, mUseType);
        }
    }

    public interface ProgressListener {
        public void doProgress(int posi, int useType);

        public void doStopProgress(int posi, int useType);
    }
}
