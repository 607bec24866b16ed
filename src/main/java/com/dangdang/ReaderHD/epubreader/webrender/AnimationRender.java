/*
 * Base class for page-turn renderers of the EPUB view. Each subclass takes touch, volume-key and
 * fling input against an EpubEbookRender, works out a page-aligned scroll target in mScrollX, and
 * draws frames from a foreground and a background bitmap in doDraw. The protected flags carry
 * state from input handling to drawing, and clearAnimation resets most of them. initBackGround
 * scales the activity's shared bitmap to the device size and stores it in a static field of the
 * view.
 */
package com.dangdang.ReaderHD.epubreader.webrender;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.dangdang.ReaderHD.epubreader.EpubReaderActivity;
import com.dangdang.ReaderHD.utils.Utils;

public abstract class AnimationRender {
	/**
	 * Assigned only when a subclass handles an input event, so initBackGround and the subclasses'
	 * drawing code need such an event to have arrived first.
	 */
	protected EpubEbookRender mRootView;
	/**
	 * Page-aligned horizontal offset that is applied to the view with scrollTo once a turn
	 * finishes.
	 */
	protected int mScrollX;

	protected Bitmap mTempBitmap;
	protected Bitmap mBack;
	protected int mBitmapWidth;
	protected int mBitmapHeight;

	protected boolean mLeftPage = false;
	public boolean mStartAnimation = false;

	protected final Paint myPaint = new Paint();

	protected int myEndX;
	protected int myEndY;
	protected int mUpX;
	protected int mUpY;
	protected int mBackgroudColor = Color.rgb(222, 125, 17);
	
	protected boolean mIsClick;
	
	/**
	 * Set when a turn past the chapter edge asked the root view to load adjacent content; once the
	 * scroll is applied, the matching finish message is posted.
	 */
	protected boolean mRenderPreviousPage = false;
	protected boolean mRenderNextPage = false;

	protected boolean mIsNextPage = false;
	/**
	 * In HorizontalAnimalRender this is true while slide frames are still being stepped.
	 */
	protected boolean mode = false;
	protected boolean mIsActionUp = false;

	public void setBackgroudColor(int bgColor) {
		mBackgroudColor = bgColor;
	}

	public abstract boolean onTouchEvent(MotionEvent event,EpubEbookRender rootView);

	public abstract boolean onFling(float velocityX);
	
	public abstract boolean onVolumeEvent(int keyCode,EpubEbookRender rootView);

	/**
	 * Consumes the scroll without acting on it; HorizontalAnimalRender overrides it to record the
	 * drag direction.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY){
		return true;
	}

	public abstract boolean doDraw(Canvas canvas, Bitmap fggBitmap,Bitmap bgBitmap);

	/**
	 * mIsClick, mIsActionUp and mIsNextPage are left unchanged.
	 */
	public void clearAnimation() {
		mStartAnimation = false;
		mode = false;
		mRenderNextPage = false;
		mRenderPreviousPage = false;
		mLeftPage = false;
	}
	
	
	public abstract void startUpdatePosition();   

    public void initBackGround(){
    	mRootView.mDrawFirst=true;
    	EpubEbookRender.mDrawBgBookMap=Utils.zoomBitmap(EpubReaderActivity.mTempBitmap,mRootView.getDeviceWidth(),mRootView.getDeviceHeight());
    }
    
	public boolean getIsClick(){
		return mIsClick;
	}
	
	public boolean ismIsActionUp(){
		return mIsActionUp;
	}
	
	public boolean getStartAnimation(){
		return mStartAnimation;
	}
	
	public void setmIsClick(boolean b){
		this.mIsClick=b;
	}
	
	public int getmUpX() {
		return mUpX;
	}

	public int getmUpY() {
		return mUpY;
	}

}
