/*
 * Draws a circular download button: the current start or pause bitmap, with an arc in the progress
 * colour that grows clockwise from twelve o'clock to show the download percentage.
 * setDownloadStatus picks the bitmap and updateProgress sets the arc angle. Both call
 * postInvalidate, so they may be called from a non-UI thread. init casts the context to Activity
 * to read the display density, so the view must be created with an Activity context.
 */
package com.dangdang.ReaderHD.uiframework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.download.DownloadManager;

public class ProgressCircleView extends View {

    private static final LogM logger = LogM.getLog(ProgressCircleView.class);
    private Paint paint;
    private float density = 1.0f;// 缩放比
    private float strokeWidth = 4.0f;// 画笔宽度
    private int color = 0xffffff00;// 黄色
    private float cAngle = 0.0f;// 圆弧角度

    private Bitmap currentBmp;// 当前状态下按钮
    private Bitmap mPauseBmp;// 暂停状态下按钮
    private Bitmap mStartBmp;// 下载状态下按钮

    /**
     * Arc diameter in pixels, taken from the bitmap height and re-read on each draw so it follows
     * the current bitmap.
     */
    private int dia;

    public ProgressCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ProgressCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressCircleView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mPauseBmp = BitmapFactory.decodeResource(getResources(), R.drawable.downloadstatus_pause);
        mStartBmp = BitmapFactory.decodeResource(getResources(), R.drawable.downloadstatus_start);
        currentBmp = mStartBmp;
        color = getResources().getColor(R.color.yellow_progress);
        DisplayMetrics dm = new DisplayMetrics();
        Display d = ((Activity) getContext()).getWindowManager()
                .getDefaultDisplay();
        d.getMetrics(dm);
        density = dm.density;
        // The stroke width is in density-independent units: 4 at density 2 gives 8 px, which
        // onDraw also uses as the bitmap's offset from the view edge.
        strokeWidth *= density;
        dia = currentBmp.getHeight();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(strokeWidth);
        printlog(currentBmp.getHeight() + "=" + currentBmp.getWidth() + "   density=" + density + ",strokeWidth=" + strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float xy = strokeWidth;
        canvas.drawBitmap(currentBmp, xy, xy, paint);
        paint.setColor(color);
        dia = currentBmp.getHeight();
        float top = xy;
        float left = xy;
        // The arc box matches the bitmap's top-left corner and height: a 40 px bitmap with an 8 px
        // stroke gives the square 8..48 on both axes.
        float right = dia + xy;
        float buttom = dia + xy;
        // -90 degrees is the top of the circle, and a positive sweep runs clockwise.
        float startAngle = -90;
        float sweepAngle = cAngle;
        boolean useCenter = false;
        RectF rect = new RectF(left, top, right, buttom);
        canvas.drawArc(rect, startAngle, sweepAngle, useCenter, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (this.density <= 1.0f) {
            DisplayMetrics dm = new DisplayMetrics();
            Display d = ((Activity) getContext()).getWindowManager()
                    .getDefaultDisplay();
            d.getMetrics(dm);
            float density = dm.density;
        }
        // The size ignores the measure specs and is square: bitmap width plus 5 plus the stroke,
        // rounded, so 40 + 5 + 8 gives 53 x 53.
        int width = (int) Math.rint(currentBmp.getWidth() + 5 + strokeWidth);
        int height = width;
        setMeasuredDimension(width, height);
    }

    public void setDownloadStatus(DownloadManager.Status status) {
        // Only DOWNLOADING and RESUME show the pause bitmap; each other listed status shows the
        // start bitmap.
        switch (status) {
            case UNSTART:
                currentBmp = mStartBmp;
                break;
            case DOWNLOADING:
            case RESUME:
                currentBmp = mPauseBmp;
                break;
            case PAUSE:
            case FINISH:
            case PENDING:
                currentBmp = mStartBmp;
                break;
            case FAILED:
                currentBmp = mStartBmp;
                break;
        }
        postInvalidate();
    }


    public void updateProgress(float speed) {
        // The argument is a percentage: 25 gives 90 degrees, and anything above 100 is capped at a
        // full 360-degree circle.
        cAngle = (speed / 100) * 360;
        cAngle = cAngle > 360 ? 360 : cAngle;
        postInvalidate();
    }

    private void printlog(String log) {
        logger.d(false, log);
    }
}
