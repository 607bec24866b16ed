/*
 * Turns pages at once with no intermediate frames. A tap, on ACTION_UP or ACTION_CANCEL, or a
 * volume key chooses the next or previous page. nextPage and lastPage compute a page-aligned
 * target, and the following doDraw scrolls straight to it. When the current content runs out, they
 * ask the root view to load the adjacent chapter, and needUpdatePosition later posts the matching
 * finish message.
 */
package com.dangdang.ReaderHD.epubreader.webrender;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class DirectAnimationRender extends AnimationRender{

	@Override
	public boolean onTouchEvent(MotionEvent event, EpubEbookRender rootView) {
		if (rootView.mWebviewContentWidth != 0) {
		    mRootView = rootView;
		    mLeftPage = false;
		    if (rootView.mWebviewContentWidth != 0) {
	
		        switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	initBackGround();
		            mStartAnimation = false;
		            break;
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_CANCEL:
					int comWidth = mRootView.getWidth() / 3;
					int comHeight = mRootView.getHeight() / 3;
					int myStartX = (int) event.getX();
					int myStartY = (int) event.getY();
			        // A lift reported exactly at (0,0) is ignored and returns before invalidate.
			        if (myStartX == 0 && myStartY == 0)
			            return true;
					// Example tap zones: for a 900x1200 view, comWidth is 300 and comHeight is
					// 400. Any x of 300 or more turns forward, except the top-middle band (300 <=
					// x < 600, y < 400), which goes back like the left third; so (450,50) calls
					// lastPage.
					if (myStartX >= comWidth
							&& !(myStartX >= comWidth && myStartX < comWidth * 2 && myStartY < comHeight)) {
						// right to left
						nextPage();
					} else {
						// left to right
						lastPage();
					}
		            break;
		        default:
		            break;
		        }
		        mRootView.invalidate();
		    }
		}
		return true;
	}
	
	public void lastPage() {
		// Example: width 800, scrollX 1700. The remainder 100 snaps the target to 1600, and one
		// page back gives 800; the max keeps it from going below 0. At scrollX 0, the previous
		// chapter is requested instead.
		if (mRootView.getScrollX() > 0) {
			mStartAnimation = true;
			mLeftPage = true;
			mIsNextPage = false;
			mScrollX = mRootView.getScrollX();
			int scrollOffX = mScrollX % mRootView.getWidth(); // 左移多余的一页
			mScrollX -= scrollOffX;
			mScrollX -= mRootView.getWidth();
			mScrollX = Math.max(0, mScrollX);
		} else if (mRootView.getScrollX() == 0) {
			mRenderPreviousPage = mRootView.loadPreviousPage();
			mStartAnimation = mRenderPreviousPage;
			mLeftPage = mStartAnimation;
			mScrollX = 0;
		}
	}
	
	public void nextPage() {
		// Example: content 4000, width 800, scrollX 1600. Since 4000 > 2400, the target becomes
		// 2400. Otherwise the next chapter is requested, and the current offset is kept only if
		// that request returns true.
		if (mRootView.mWebviewContentWidth > mRootView.getScrollX()
				+ mRootView.getWidth()) {
			mStartAnimation = true;
			mIsNextPage = true;
			mScrollX = mRootView.getScrollX();
			int scrollOffX = mScrollX % mRootView.getWidth(); // 右移多余的一页
			mScrollX -= scrollOffX;
			mScrollX += mRootView.getWidth();
			mScrollX = Math.max(0, mScrollX);
		} else if (mRootView.getScrollX() + mRootView.getWidth() >= mRootView.mWebviewContentWidth) {
			mRenderNextPage = mRootView.loadNextPage();
			mStartAnimation = mRenderNextPage;
			if(mStartAnimation){
				mScrollX = mRootView.getScrollX();
			}
		}
	}
	
	/**
	 * Volume up goes back and volume down goes forward; unlike touch input, the background bitmap
	 * is refreshed after the page decision.
	 */
	public boolean onVolumeEvent(int keyCode,EpubEbookRender rootView){
		if(rootView.mWebviewContentWidth!=0){
			mRootView = rootView;
			mLeftPage = false;
			
			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					lastPage();
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					nextPage();
					break;
				default:
					break;
			}
			
			initBackGround();
            
            mRootView.invalidate();
		}
		
		return true;
	}

	@Override
	public boolean onFling(float velocityX) {
		return false;
	}

	@Override
	public boolean doDraw(Canvas canvas, Bitmap fggBitmap, Bitmap bgBitmap) {
		// Only a backward turn within the chapter shows the foreground bitmap; every other case
		// shows the background.
		if(mStartAnimation&&mLeftPage){
			canvas.drawBitmap(fggBitmap, 0, 0, myPaint);
		}else{
			canvas.drawBitmap(bgBitmap, 0, 0, myPaint);
		}
		
		// Every draw applies mScrollX, so mScrollX must hold the current offset between turns.
		needUpdatePosition();
		return true;
	}
	
	@Override
	public void startUpdatePosition() {
		  
	}

	/**
	 * Pending finish messages of both kinds are removed before one is sent, so only the latest
	 * chapter-load completion stays queued.
	 */
	protected void needUpdatePosition() {
		 mRootView.scrollTo(mScrollX, 0);
		 mRootView.updatePageIndexByScrollOffset(mScrollX);
		 
		 mStartAnimation = false;
		 
		 if(mRenderPreviousPage){
			 mRenderPreviousPage = false;
			 mRootView.mhandler.removeMessages(EpubEbookRender.HANDLER_LOAD_NEXTPAGEFINISH);
			 mRootView.mhandler.removeMessages(EpubEbookRender.HANDLER_LOAD_PREVIOUSPAGEFINISH);
			 mRootView.mhandler.sendEmptyMessage(EpubEbookRender.HANDLER_LOAD_PREVIOUSPAGEFINISH);
		 }
		 
		 if(mRenderNextPage){
			 mRenderNextPage = false;
			 mRootView.mhandler.removeMessages(EpubEbookRender.HANDLER_LOAD_NEXTPAGEFINISH);
			 mRootView.mhandler.removeMessages(EpubEbookRender.HANDLER_LOAD_PREVIOUSPAGEFINISH);
			 mRootView.mhandler.sendEmptyMessage(EpubEbookRender.HANDLER_LOAD_NEXTPAGEFINISH);
		 }
		 
		mRootView.invalidate();
	}
}
