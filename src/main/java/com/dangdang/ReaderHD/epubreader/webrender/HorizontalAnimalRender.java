/*
 * Slides pages horizontally with a shadowed edge. ACTION_DOWN picks next or previous with the same
 * tap zones as the direct renderer, ACTION_MOVE tracks the finger in myEndX/myEndY, and ACTION_UP
 * starts the slide. startUpdatePosition sets a constant acceleration toward an off-screen target.
 * Each doDraw then calls needUpdatePosition, which advances one of mSTEP frames and invalidates,
 * so drawing itself drives the animation. mIsClick stays false during a slide, which blocks new
 * touches and volume keys. On the last frame, mScrollX is applied unless the recorded drag
 * direction undid the turn, and any chapter-load finish message is posted.
 */
package com.dangdang.ReaderHD.epubreader.webrender;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class HorizontalAnimalRender extends AnimationRender {
	protected int myStartX;
	protected int myStartY;

	protected final Path myEdgePath = new Path();
	
	protected Paint shadowpaint = new Paint();
	
	/**
	 * 0 means no horizontal scroll was seen. 1 means onScroll gave distanceX > 0.1
	 * (GestureDetector reports previous minus current, so the finger moved left), and -1 means it
	 * moved right.
	 */
	private int mWay = 0;

	protected int mFrame;
	/**
	 * Number of frames in a slide; the per-frame acceleration is divided by its square.
	 */
	private int mSTEP = 8;
	float mEndCX;
	float mEndCY;
	float mTargetX;
	float mTargetY;
	float mAStepX;
	float mAStepY;

	public HorizontalAnimalRender() {
		shadowpaint.setAntiAlias(true);
		shadowpaint.setColor(Color.TRANSPARENT);
		shadowpaint.setStyle(Style.STROKE);
		shadowpaint.setStrokeWidth(0);
		// The stroke colour is transparent, so only the dark shadow of the edge path shows.
		shadowpaint.setShadowLayer(15, 1, 0, 0xd0000000);

		myPaint.setColor(Color.BLACK);

		mIsClick = true;
	}

	public boolean onTouchEvent(MotionEvent event, EpubEbookRender rootView) {
		if(mIsClick){
			if (rootView.mWebviewContentWidth != 0) {
			    mRootView = rootView;
			    switch (event.getAction()) {
			        case MotionEvent.ACTION_DOWN:
			            init();
			            // A zero width would make the % in lastPage/nextPage divide by zero.
			            if (mRootView.getWidth() < 2) {
			                return true;
			            }
			
			            myStartX = (int) event.getX();
			            myStartY = (int) event.getY();
			
			            int comWidth = mRootView.getWidth() / 3;
			            int comHeight = mRootView.getHeight() / 3;
			
			            if (myStartX >= comWidth
			                    && !(myStartX >= comWidth && myStartX < comWidth * 2 && myStartY < comHeight)) {
			                // right to left
			            	nextPage();
			            } else {
			                // left to right
			            	lastPage();
			            }
			
			            // End starts equal to start, so no offset is drawn until ACTION_MOVE
			            // arrives.
			            myEndX = (int) event.getX();
			            myEndY = (int) event.getY();
			
			    		initBackGround();
		
			            break;
			        case MotionEvent.ACTION_MOVE:
			            myEndX = (int) event.getX();
			            myEndY = (int) event.getY();
			            break;
			        case MotionEvent.ACTION_UP:
			        case MotionEvent.ACTION_CANCEL:
			
			            mUpX = (int) event.getX();
			            mUpY = (int) event.getY();
			
			            mIsActionUp = true;
			            startUpdatePosition();
			            break;
			        default:
			            break;
			    }
			    mRootView.invalidate();
			}
		}
		return true;
	}

	protected void init() {
		mIsActionUp = false;
		mode = false;
		mWay = 0;
		mStartAnimation = false;
		mRenderNextPage = false;
		mRenderPreviousPage = false;
		mLeftPage = false;
	}
	
	public void lastPage() {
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
		if (mRootView.mWebviewContentWidth > mRootView.getScrollX()
				+ mRootView.getWidth()) {
			mStartAnimation = true;
			mLeftPage = false;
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

	public boolean onVolumeEvent(int keyCode, EpubEbookRender rootView) {
		if (mIsClick && rootView.mWebviewContentWidth != 0) {
			mRootView = rootView;

			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				init();
				if (mRootView.getWidth() < 2) {
					return true;
				}

				// A top-left start makes startUpdatePosition pick the left corner.
				myStartX = 10;
				myStartY = 10;

				lastPage();

				myEndX = 10;
				myEndY = 10;

				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// The bottom-right start makes startUpdatePosition pick the right corner, so the
				// page slides left.
				init();
				myStartX = mRootView.getWidth() - 60;
				myStartY = mRootView.getHeight() - 60;
				
				nextPage();

				myEndX = mRootView.getWidth() - 60;
				myEndY = mRootView.getHeight() - 60;

				break;
			default:
				break;
			}

			initBackGround();

			// For volume keys, start and end coincide, so this never forces a start; the slide
			// runs only if lastPage or nextPage set mStartAnimation.
			if (!mStartAnimation&&(Math.abs(myEndX - myStartX) > 30 || Math.abs(myEndY - myStartY) > 30)) {
				mStartAnimation = true;
			}
			
			if (mStartAnimation)  
                startUpdatePosition();
			
			mRootView.invalidate();
		}

		return true;
	}

	@Override
	public boolean onFling(float velocityX) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (mIsClick) {
			if (distanceX > 0.1)
				mWay = 1;
			else if (distanceX < -0.1)
				mWay = -1;
		}
		return true;
	}
	
	@Override
	public boolean doDraw(Canvas canvas, Bitmap fggBitmap, Bitmap bgBitmap) {
		mBitmapWidth = fggBitmap.getWidth();
		
		// Backward turn: the foreground comes in from the left. Example: width 800, start 100, end
		// 300, mWay -1; move is -(800-200) = -600 and the edge is at 200.
		if (mStartAnimation&&mLeftPage) {
			int move = 0;
			int point = 0;
			if(mWay == 0){
				move = -(mBitmapWidth - (myStartX - myEndX)); 
				point = myStartX - myEndX;
			}
			else{
				move = -(mBitmapWidth - (myEndX - myStartX)); 
				point = myEndX - myStartX;
			}
			
			if(move>0){
				move = 0;
			}
			drawBitmapAndShadow(canvas,bgBitmap,fggBitmap,move,point);
		} else {
			// Forward turn: the foreground follows the finger left, with its edge at width+move.
			// Example: width 800, start 700, end 500; move is -200 and the edge is at 600.
			// Rightward drags are clamped to 0.
			int move = 0;
			move = myEndX - myStartX;
			if(move>0){
				move = 0;
			}
			drawBitmapAndShadow(canvas,fggBitmap,bgBitmap,move,mBitmapWidth+move);
		}

		needUpdatePosition();
		return true;
	}
	
	private void drawBitmapAndShadow(Canvas canvas , Bitmap bitmap1,Bitmap bitmap2,int move,int point){
		// bitmap2 is the fixed bottom layer. A 10px shadow strip ends at point, and bitmap1 is
		// drawn on top, shifted by move.
		canvas.drawBitmap(bitmap2, 0, 0, myPaint);
		
		myEdgePath.rewind();
		myEdgePath.moveTo(point-10, 0);
		myEdgePath.lineTo(point, 0);
		myEdgePath.lineTo(point, bitmap2.getHeight());
		myEdgePath.lineTo(point-10, bitmap2.getHeight());
		myEdgePath.close();
		canvas.drawPath(myEdgePath, shadowpaint);
		
		canvas.save();
		canvas.translate(move, 0);
		canvas.drawBitmap(bitmap1, 0, 0, myPaint);
		canvas.clipPath(myEdgePath);
		canvas.restore();
	}
	
	@Override
	public void startUpdatePosition() {
		mIsClick=false;
		
		if (!mStartAnimation) {
			mIsClick=true;
			mRootView.invalidate();
		}else{
			mFrame = 0;

			mEndCX = myEndX;
			mEndCY = myEndY;

			if(mStartAnimation&&mLeftPage){
				mEndCY = 0;
			}
			
			int cornerX;
			int cornerY;
			
			if (mBitmapWidth == 0) {
				mBitmapWidth = mRootView.getWidth();
			}
			
			if (mBitmapHeight == 0) {
				mBitmapHeight = mRootView.getHeight();
			}
			
			// The corner on the side where the touch started picks the slide target.
			if (myStartX > (mBitmapWidth / 2)) {
				cornerX = mBitmapWidth;
			} else {
				cornerX = 0;
			}
			
			if (myStartY > (mBitmapHeight / 2)) {
				cornerY = mBitmapHeight;
			} else {
				cornerY = 0;
			}

			// target point the page slides towards
			if (cornerX == 0)
				mTargetX = mBitmapWidth * 2;
			else
				mTargetX = -(mBitmapWidth);

			mTargetY = cornerY;
			
			if(mStartAnimation&&mLeftPage){
				mTargetX = mBitmapWidth*2;
				mTargetY = 0;
			}
			
			// The distance is doubled because needUpdatePosition multiplies by 0.5*frame².
			// Example: width 800, myEndX 500, right corner, target -800; the step is (-1300*2)/64
			// = -40.625, and at frame 8, 500 - 40.625*0.5*64 = -800 lands exactly on the target.
			float mDistanceX = (mTargetX - myEndX) * 2;
			float mDistanceY = (mTargetY - myEndY) * 2;

			mAStepX = (float) mDistanceX / (mSTEP * mSTEP);
			
			// The sign follows the last drag: rightward (mWay < 0) forces a positive step, and
			// anything else forces a negative one.
			if(mWay<0){
				mAStepX = (mAStepX > 0) ? mAStepX : -mAStepX;
			}else{
				mAStepX = (mAStepX > 0) ? -mAStepX : mAStepX;
			}
			
			mAStepY = (float) mDistanceY / (mSTEP * mSTEP);

	        mode = true;
	        needUpdatePosition();
		}
	}

	public boolean needUpdatePosition() {
		boolean res = false;

		// With no slide running, this only re-enables clicks.
		if (!mode) {
			mIsClick=true;
			mRootView.invalidate();
		}else{
			mFrame++;

			myEndX = (int) (mEndCX + (mAStepX * 0.5F * (mFrame * mFrame)));
			myEndY = (int) (mEndCY + (mAStepY * 0.5F * (mFrame * mFrame)));

			if (mFrame >= mSTEP) {
				// The scroll is skipped when the drag ended against the turn: a backward turn
				// dragged left, or a forward turn dragged right.
				if (!((mLeftPage&&mWay>0)||(!mLeftPage&&mWay<0))) {
					mRootView.scrollTo(mScrollX, 0);
					mRootView.updatePageIndexByScrollOffset(mScrollX);
				}
				mIsClick=true;
				mStartAnimation = false;
				mode = false;
				// The finish message is also withheld when the drag direction contradicts the
				// chapter load.
				if (mRenderPreviousPage&&mWay<=0) {
					mRenderPreviousPage = false;
					mRootView.mhandler.removeMessages(EpubEbookRender.HANDLER_LOAD_NEXTPAGEFINISH);
					mRootView.mhandler.removeMessages(EpubEbookRender.HANDLER_LOAD_PREVIOUSPAGEFINISH);
					mRootView.mhandler.sendEmptyMessage(EpubEbookRender.HANDLER_LOAD_PREVIOUSPAGEFINISH);
				}

				if (mRenderNextPage&&mWay>=0) {
					mRenderNextPage = false;
					mRootView.mhandler.removeMessages(EpubEbookRender.HANDLER_LOAD_NEXTPAGEFINISH);
					mRootView.mhandler.removeMessages(EpubEbookRender.HANDLER_LOAD_PREVIOUSPAGEFINISH);
					mRootView.mhandler.sendEmptyMessage(EpubEbookRender.HANDLER_LOAD_NEXTPAGEFINISH);
				}
			}
			mRootView.invalidate();
			res = true;
		}
		return res;
	}
}
