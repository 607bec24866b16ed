/*
 * Draws its own centered string in a fixed color over the TextView's normal output. init scales
 * the text size and the assumed parent height by screen density once. onDraw centers the string
 * horizontally in the view width and places the baseline from that parent height.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.utils.DRUiUtility;

public class DrawText extends TextView{
    private int color = Color.BLACK;
    private float textSize=16;
    private String text="";
    private int parentHeight = 54;
    
    public DrawText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    public DrawText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public DrawText(Context context) {
        super(context);
        init();
    }
    private void init(){
        float density = DRUiUtility.getDensity();
        // Both base values are in density-independent units and are scaled once here.
        textSize*=density;
        parentHeight*=density;
        Log.i("DrawText", "density="+density);
        color=getResources().getColor(R.color.yellow_progress_txt);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);
        p.setTextSize(textSize);
        // Baseline from the stored height: at density 1, (54-16)/2+3 gives 22.
        float y = (parentHeight-textSize)/2+3;
        // measureText gives the string width, so x is the left edge of the centered string, which
        // is then nudged right by 3.
        float x = (getWidth()-p.measureText(text))/2;
        x+=3;
        canvas.drawText(text, x, y, p);
    }
    public void setParentHeight(int height){
        Log.i("DrawText", "setParentHeight="+height);
    }
    /**
     * Overloads TextView.setText(CharSequence) rather than replacing it. Only this string is drawn
     * by onDraw, and postInvalidate allows calls from any thread.
     */
    public void setText(String text) {
        this.text=text;
        postInvalidate();
    }
}
