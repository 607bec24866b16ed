/*
 * Draws a font-size slider with five stops and turns touches into one of five pixel font sizes.
 * onMeasure sizes the view from the thumb bitmap and lays out two background bars and the fill
 * rectangle. onDraw scales the fill by mProgValue/mMax and adds five ticks and the thumb.
 * onTouchEvent maps the finger's x to a value, clamps it, snaps it to a stop in mFontProgressSize
 * and reports the change. On release, notifyProgressStop turns the snapped stop into the matching
 * entry of mFontSize for the listener.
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

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.utils.DRUiUtility;

//字号控件
public class FontProgressView extends ProgressView {
	public static final String TAG = "FontProgressViews";  
	private NinePatch mFontProgressFontBg,mFontProgressFontBg1;
	private NinePatch mFontProgress;
	private Bitmap mFontProgressCut;
	
	/**
	 * Pixel sizes are computed once, when the class loads: 24 to 48 in steps of 6, each times the
	 * display density, so at density 2 they are 48, 60, 72, 84 and 96.
	 */
	private static int mFontSize_0             = (int)(24f * DRUiUtility.getDensity());
	private static int mFontSize_1             = (int)(30f * DRUiUtility.getDensity());
	private static int mFontSize_2             = (int)(36f * DRUiUtility.getDensity());
	private static int mFontSize_3             = (int)(42f * DRUiUtility.getDensity());
	private static int mFontSize_4             = (int)(48f * DRUiUtility.getDensity());
	
	/**
	 * Progress values of the five stops; index i pairs with mFontSize[i], so a slider snapped to
	 * 50 reports mFontSize[2].
	 */
	public static int[] mFontProgressSize = {0,25,50,75,100};
	public static int[] mFontSize = {mFontSize_0,mFontSize_1,mFontSize_2,mFontSize_3,mFontSize_4};
	private int mMargin1;
	
	private Rect mProgRect1 = new Rect();
	
	public FontProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		if (mFontProgressFontBg1 == null) {
			Bitmap mTmpBg = BitmapFactory
			        .decodeResource(context.getApplicationContext().getResources(),
			                R.drawable.n2_font_progress_bg);
			Bitmap mTmpBg1 = BitmapFactory
		        .decodeResource(context.getApplicationContext().getResources(),
		                R.drawable.n2_down_progress_bg1);
			Bitmap mTmpValue = BitmapFactory
			        .decodeResource(context.getApplicationContext().getResources(),
			                R.drawable.n2_font_progress_bg);
			mFontProgressFontBg1 = new NinePatch(mTmpBg1, mTmpBg1.getNinePatchChunk(), "progressbg1");
			mFontProgressFontBg = new NinePatch(mTmpBg, mTmpBg.getNinePatchChunk(), "progressbg2");
			mFontProgress = new NinePatch(mTmpValue, mTmpValue.getNinePatchChunk(), "progress2");
		}
		
		mFontProgressCut = BitmapFactory
		        .decodeResource(context.getApplicationContext().getResources(), 
		        R.drawable.progress_cut);
		
		mTipBimap = BitmapFactory.decodeResource(context.getApplicationContext()
		        .getResources(), R.drawable.font_progress_circle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int defaultWidth = MeasureSpec.getSize(widthMeasureSpec);
		// The width is whatever the parent's spec gives; the height is the thumb bitmap plus
		// vertical padding.
		int defaultHeight = mTipBimap.getHeight() + this.getPaddingBottom() + this.getPaddingTop();
		this.setMeasuredDimension(defaultWidth, defaultHeight);
		// Each bar is centred vertically, e.g. a view height of 40 with a bar height of 10 puts
		// the bar's top at 15.
		int bY1 = (defaultHeight - mFontProgressFontBg1.getHeight()) / 2;
		int bY = (defaultHeight - mFontProgressFontBg.getHeight()) / 2;
		mMargin = mTipBimap.getWidth() / 2;
		mMargin1 = mFontProgressCut.getWidth() / 2;
		// Fill length at full value: the view width less the thumb width, plus half a tick.
		mProgWidth = defaultWidth - mTipBimap.getWidth() + mMargin1;
		// Keeps the divisor used in onDraw and onTouchEvent above zero.
		mMax = Math.max(1, mMax);
		mProgRect1.set(0, bY1, defaultWidth, bY1 + mFontProgressFontBg1.getHeight());
		mProgRect.set(mMargin, bY, defaultWidth - mMargin, bY + mFontProgressFontBg.getHeight());
		// The fill starts as a copy of the inner bar; onDraw only moves its right edge.
		mProgDstRect.set(mProgRect);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With mMax 100, mProgValue 50 and mProgWidth 400, the fill is 200 pixels wide.
		int focus_prog_width = (int) ((1.0f * mProgValue / mMax)*mProgWidth);
		mProgDstRect.right = mProgDstRect.left + focus_prog_width;
		
		mFontProgressFontBg1.draw(canvas, mProgRect1);
		mFontProgressFontBg.draw(canvas, mProgRect);
		mFontProgress.draw(canvas, mProgDstRect);

		// Ticks sit at the start, quarter, half, three-quarter and end of the inner bar, each
		// centred vertically.
		canvas.drawBitmap(mFontProgressCut, mProgRect.left - mMargin1, (getHeight() - mFontProgressCut.getHeight()) / 2, null);
		
		canvas.drawBitmap(mFontProgressCut, mProgRect.left + (mProgRect.right - mProgRect.left)/4, (getHeight() - mFontProgressCut.getHeight()) / 2, null);
		canvas.drawBitmap(mFontProgressCut, mProgRect.left + (mProgRect.right - mProgRect.left)*2/4, (getHeight() - mFontProgressCut.getHeight()) / 2, null);
		canvas.drawBitmap(mFontProgressCut, mProgRect.left + (mProgRect.right - mProgRect.left)*3/4, (getHeight() - mFontProgressCut.getHeight()) / 2, null);
		canvas.drawBitmap(mFontProgressCut, mProgRect.right - mMargin1, (getHeight() - mFontProgressCut.getHeight()) / 2, null);

		// At zero the thumb is shifted left by half a tick more, so it sits over the first tick.
		if(mProgValue == 0){
			canvas.drawBitmap(mTipBimap, mProgDstRect.right - mMargin1 - mMargin, (getHeight() - mTipBimap.getHeight()) / 2, null);
		}else{
			canvas.drawBitmap(mTipBimap, mProgDstRect.right - mMargin, (getHeight() - mTipBimap.getHeight()) / 2, null);	
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Converts x, measured from the inner bar's left edge, into 0..mMax; with mMax 100,
			// mProgWidth 400 and mMargin 20, an x of 180 gives 40.
			mProgValue = (int) (mMax * (x - mMargin) / (mProgWidth));
			if (mProgValue > mMax)
				mProgValue = mMax;
			if(mProgValue < 0)
				mProgValue = 0;
		
			// Snaps to a stop using the integer bounds 12, 37, 62 and 87: 1..12 becomes 0, 13..37
			// becomes 25, 38..62 becomes 50, 63..87 becomes 75 and 88..mMax becomes 100, so 40
			// becomes 50. Zero matches no branch and stays 0.
			if(mProgValue > 0 && mProgValue <= mFontProgressSize[1] / 2){
				mProgValue = mFontProgressSize[0];
			}else if(mProgValue > mFontProgressSize[1] / 2 && mProgValue <= mFontProgressSize[2] * 3 / 4){
				mProgValue = mFontProgressSize[1];
			}else if(mProgValue > mFontProgressSize[2] * 3 / 4 && mProgValue <= mFontProgressSize[3] * 5 / 6){
				mProgValue = mFontProgressSize[2];	
			}else if(mProgValue > mFontProgressSize[3] * 5 / 6 && mProgValue <= mFontProgressSize[4] * 7 / 8){
				mProgValue = mFontProgressSize[3];
			}else if(mProgValue > mFontProgressSize[4] * 7 / 8 && mProgValue <= mMax){
				mProgValue = mFontProgressSize[4];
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
		return true;
	}

	/**
	 * Does nothing without a listener. Values 1..25 give mFontSize[1], 26..50 give mFontSize[2],
	 * 51..75 give mFontSize[3] and 76..100 give mFontSize[4]; a snapped 75 therefore reports
	 * mFontSize[3].
	 */
	public void notifyProgressStop() {
		int value = 0;
		if (mProgListener != null) {
			if (mProgValue > 0 && mProgValue <= mFontProgressSize[1]) {
				value = mFontSize[1];
			}else if (mProgValue > mFontProgressSize[1] && mProgValue <= mFontProgressSize[2]) {
				value = mFontSize[2];
			}else if (mProgValue > mFontProgressSize[2] && mProgValue <= mFontProgressSize[3]) {
				value = mFontSize[3];
			}else if (mProgValue > mFontProgressSize[3] && mProgValue <= mFontProgressSize[4]) {
				value = mFontSize[4];
			}
			
			// These checks run after the range chain, so they cover values at or below 0 and above
			// 100, which the chain leaves at 0.
			if(mProgValue <= mFontProgressSize[0]){
				value = mFontSize[0];
			}
			if(mProgValue > mFontProgressSize[4]){
				value = mFontSize[4];
			}
			mProgListener.doStopProgress(value, mUseType);
		}
	}
}
