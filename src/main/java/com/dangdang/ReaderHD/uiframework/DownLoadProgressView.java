/*
 * Draws a translucent shade over the part of the view that is not yet downloaded.
 * updateDownloadProgress stores a 0 to 100 value and schedules a redraw. onDraw turns that value
 * into the top edge of the shade in base units and scales every edge by mDensity, so nothing shows
 * until setmDensity gives a non-zero value.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dangdang.ReaderHD.utils.DRUiUtility;

public class DownLoadProgressView extends View{
    private Paint paint;
    private float mReadProgress;
	private float mDensity; // 分辨率

    /**
     * Base size in unscaled units. It is static, so the smaller size chosen in initPaint applies
     * to every instance.
     */
    private static int VIEW_WIDTH = 150;
    private static int VIEW_HEIGHT = 200;

    public  DownLoadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mReadProgress=0.0f;
        mDensity=0.0f;
        initPaint();
    }
    public  DownLoadProgressView(Context context) {
        super(context);
        mReadProgress=0.0f;
        mDensity=0.0f;
        initPaint();
    }
    public void initPaint() {
        paint=new Paint();
        // Black at alpha 100 of 255, a partial dark overlay.
        paint.setARGB(100, 0, 0, 0);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        if(DRUiUtility.getScreenWith()<800){
            VIEW_WIDTH=105;
            VIEW_HEIGHT=150;
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float startX=0;
        // For example, 40 percent of height 200 gives 80, so the shade covers 80 to 200, the lower
        // 60 percent.
        final float startY=  alreadyDownloadProgress(mReadProgress);
        final float stopX=VIEW_WIDTH;
        final float stopY=VIEW_HEIGHT;
        
        // semi-transparent shade over the part not yet downloaded
        canvas.drawRect(startX,
                mDensity * startY,
                mDensity * stopX, 
                mDensity * stopY, 
                paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size given by the parent, whatever the measure mode.
        int widthSpaceSize = MeasureSpec.getSize(widthMeasureSpec);
        
        int heightSpaceSize = MeasureSpec.getSize(heightMeasureSpec);
        
        setMeasuredDimension(widthSpaceSize, heightSpaceSize);
    }

    public void updateDownloadProgress(float readprogress) {
        mReadProgress = readprogress;
        // postInvalidate lets callers on any thread report progress.
        postInvalidate();
    }
    public  int alreadyDownloadProgress(float readprogress) {
        // The int cast truncates: 33.3 percent of 150 is 49.95, which becomes 49.
        return (int)(readprogress/100*VIEW_HEIGHT);
    }
    public float getmDensity() {
        return mDensity;
    }
    public void setmDensity(float mDensity) {
        this.mDensity = mDensity;
    }

}
