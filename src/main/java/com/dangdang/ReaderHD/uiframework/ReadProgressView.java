/*
 * Shows reading progress as a row of ten dots followed by a percentage label. Dots up to the
 * rounded-up tenth of the progress are drawn in a red tone and the rest in grey. All coordinates
 * are scaled by mDensity, which starts at 0, so setmDensity must be called before drawing or every
 * dot is drawn with zero radius at the origin.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ReadProgressView extends View {

    private static final int CIRCLE_RADIUS = 5;
    private Paint paint;

    public ReadProgressView(Context context) {
        super(context);
        initPaint();
    }

    public ReadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private float mReadProgress = 0.0f;
    private float mDensity = 0.0f;


    /**
     * initPaint:(初始化画笔)
     */
    public void initPaint() {
        paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setAntiAlias(true); // 设置抗锯齿
        paint.setStyle(Paint.Style.FILL);  // 设置画笔类型
    }

    // 画出十个进度圆点和进度文字
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paintgray = alreadyReadProgress(mReadProgress);
        for (int i = 1; i <= 10; i++) {
            if (i <= paintgray) {
                paint.setColor(Color.parseColor("#E57770"));
            } else {
                paint.setColor(Color.GRAY);
            }
            // Dot centres are 8 density units apart (x = 5d*i + 3d*(i-1)), all at y = 10d, with
            // radius 2.5d.
            canvas.drawCircle((float) ((CIRCLE_RADIUS * mDensity) * i + (3 * mDensity) * (i - 1)), (float) ((CIRCLE_RADIUS * mDensity) * 2), (float) (CIRCLE_RADIUS * mDensity / 2), paint);
        }
        paint.setColor(Color.parseColor("#E57770"));
        // The label starts where an eleventh dot centre would be, at 85d, with its baseline 4 px
        // below the dot centres.
        canvas.drawText(getProgressStr(mReadProgress), (float) ((CIRCLE_RADIUS * mDensity) * 11 + (3 * mDensity) * 10), (float) ((CIRCLE_RADIUS * mDensity) * 2) + 4, paint);
    }

    /**
     * onMeasure:
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     * 重写测量
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height); // 设置测量宽高
    }

    public String getProgressStr(float pro) {
        String str = "0.0";
        // Progress at or below 0.00001 shows "0.0"; otherwise the float is printed as is with a
        // percent sign.
        if (pro > 0.00001) {
            str = pro + "%";
        }
        return str;
    }

    public void updateReadProgress(float readprogress) {
        mReadProgress = readprogress;
        postInvalidate();
    }

    public float getmDensity() {
        return mDensity;
    }

    public void setmDensity(float mDensity) {
        this.mDensity = mDensity;
    }


    public int alreadyReadProgress(float readprogress) {
        // Rounds up to whole tens: 35 gives 3.5 and so 4 dots, 30 gives 3, and 0 gives none.
        // Values above 100 fill all ten.
        float tem = readprogress / 10;
        int result = (int) (tem);
        if (tem > result) {
            result = result + 1;
        }
        return result;
    }
}
