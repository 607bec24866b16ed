/*
 * Drives the page-curl page turn for the web-rendered reader from touch and volume-key input. The
 * first event of a gesture picks a direction from where it lands. It then either computes the
 * target horizontal scroll offset or asks the root view to load a neighbouring page, and loads the
 * SimulationRender with the touch point and the front and back bitmaps. Move events drag the curl,
 * and release starts a scroller toward the end point. While animating, doDraw draws a frame and
 * calls needUpdatePosition, which invalidates again until the curl passes mLastScrollX, then
 * scrolls to the final offset and posts a load-finished message; mIsClick blocks new input for the
 * whole animation.
 */
package com.dangdang.ReaderHD.epubreader.webrender;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class SimuAnimationRender extends AnimationRender{
	
	/**
	 * Curl renderer holding the touch point, the page bitmaps and the scroll distance this class
	 * reads back.
	 */
	public SimulationRender mSimulationRender;
	/**
	 * Duration passed to every startScroll call made here.
	 */
	private static int mScrollTime = 600;// 翻页动画时间
	/**
	 * Latched true once a move leaves the SCROLL_DISTANCE box around the down point, so later
	 * small moves still drag the curl; cleared on release.
	 */
	private boolean mIsMove;
	private float mDownX = 0f;// 记录手指按下的X
	private float mDownY = 0f;// 记录手指按下的Y
	/**
	 * Threshold in pixels, checked per axis, before a move counts as a drag.
	 */
	private static final int SCROLL_DISTANCE = 5;// 有效滚动的距离

	/**
	 * Touch x at which isAnimationScrollEnd treats the curl as finished; set by
	 * startScrollAnimation.
	 */
	private int mLastScrollX;
	/**
	 * True when the next touch event starts a new gesture; set false after setup and back to true
	 * on up or cancel.
	 */
	private boolean mIsDown = true;
	
	public SimuAnimationRender(){
		super();
		mIsClick = true;
		mIsMove = false;
		mDownX = 0f;
		mDownY = 0f;
		mIsDown = true;
		mSimulationRender = new SimulationRender();// 初始化仿真翻页
	}
	
	/**
	 * 手指点击事件
	 * 
	 * @param event
	 */
	public boolean onTouchEvent(MotionEvent event, EpubEbookRender rootView) {
		// Input is ignored while a page-turn animation is still running, and until a content width
		// is known.
		if (!mIsClick) {
			return true;
		}
		
		if(rootView.mWebviewContentWidth == 0){
			return true;
		}

		mRootView = rootView;
		
		// Setup runs on the first event seen after a release, whatever its action, so the
		// direction comes from that event's position.
		if(mIsDown) {
			init();
			mSimulationRender.setScreen(mRootView.getWidth(), mRootView.getHeight());
			if (mRootView.getWidth() < 2) {
				return true;
			}
			int myStartX = (int) event.getX();
			int myStartY = (int) event.getY();

			// An event exactly at the origin is dropped before setup, leaving mIsDown true so the
			// next event tries again.
			if (myStartX == 0 && myStartY == 0) {
				return true;
			}
			
			boolean isLastPage = false;
			int comWidth = mRootView.getWidth()/3;
			int comHeight = mRootView.getHeight()/3;
			// The view is split into a 3x3 grid: the left column and the top-middle cell turn
			// back, and every other cell turns forward. For a 900x1200 view comWidth is 300 and
			// comHeight 400, so a tap at (450, 100) turns back and one at (450, 500) turns
			// forward.
			if (myStartX < comWidth || (myStartX >= comWidth && myStartX < comWidth * 2
					&& myStartY < comHeight)) {
				isLastPage = true;
				lastPage();
			} else {
				isLastPage = false;
				nextPage();
			}
			
			initBackGround();
			initAnimationParam(mSimulationRender, event.getX(), event.getY(), isLastPage);
			mDownX = event.getX();
			mDownY = event.getY();
			mIsDown = false;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsDown = true;
			mIsMove = false;
			mUpX = (int) event.getX();
			mUpY = (int) event.getY();
			initialTouchPoint(event.getX(), event.getY());
			mIsActionUp = true;
		
			startScrollAnimation(mSimulationRender);

			mRootView.invalidate();
			return true;
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			// Once the finger leaves the 5-pixel box in either axis, the drag stays active for the
			// rest of the gesture.
			if (showCanvasDraw(event.getX(), event.getY())) 
				mIsMove = true;
			
			if (mIsMove) {
				initialTouchPoint(event.getX(), event.getY());
				mRootView.invalidate();
				return true;
			}
			break;
		}
		
		return true;
	}
	
	/**
	 * 鼠标点击是否绘制canvas
	 * 
	 * @return
	 */
	public boolean showCanvasDraw(float x, float y) {
		return Math.abs(mDownX - x) > SCROLL_DISTANCE || Math.abs(mDownY - y) > SCROLL_DISTANCE;
	}
	
	/**
	 * 初始化点击事件参数
	 * 
	 * @param x
	 * @param y
	 */
	public void initialTouchPoint(float x, float y) {
		mSimulationRender.mTouch.x = x;

		// When turning back, the curl is pinned to the bottom edge, so only x follows the finger.
		if (mSimulationRender.ismClickPosition()) {
			mSimulationRender.mTouch.y = mRootView.getHeight();
		} else {
			mSimulationRender.mTouch.y = y;
		}

	}
	
	/**
	 * 初始化滚动状态参数
	 * @param touchx
	 * @param touchy
	 * @param dx
	 * @param dy
	 */
	public void startScroll(int touchx,int touchy,int dx,int dy) {

		mRootView.mScroll.startScroll(touchx, touchy, dx, dy, mScrollTime);
		
		startUpdatePosition();
	}
	
	/**
	 * 初始化翻页参数
	 */
	private void initAnimationParam(SimulationRender render,
			float eventX, float eventY, boolean isLastPage) {
		render.mTouch.x = eventX;

		// Turning back swaps the bitmaps so the background page is the one that curls. The y pin
		// is applied before calcCornerXY so the corner is computed from the adjusted point.
		render.setmClickPosition(isLastPage);
		if (isLastPage) {
			render.mTouch.y = mRootView.getHeight();
			render.setBitmaps(EpubEbookRender.mDrawBgBookMap,
					EpubEbookRender.mDrawFgBookMap);
		} else {
			render.mTouch.y = eventY;
			render.setBitmaps(EpubEbookRender.mDrawFgBookMap,
					EpubEbookRender.mDrawBgBookMap);
		}
		render.calcCornerXY(render.mTouch.x, render.mTouch.y);
	}
	
	/**
	 * 在点击 或者 手指滚动屏幕时初始化相关参数
	 */
	protected void init() {
		mIsActionUp = false;
		mode = false;

		mStartAnimation = false;
		mRenderNextPage = false;
		mRenderPreviousPage = false;
		mLeftPage = false;
	}
	
	/**
	 * 判断前一page是否需要加载
	 */
	public void lastPage() {
		// Mid-content, snap down to the current page boundary and step back one width, clamped at
		// 0; for example, scrollX 2000 and width 900 give 2000 - 200 - 900 = 900.
		if (mRootView.getScrollX() > 0) {
			mStartAnimation = true;
			mLeftPage = true;
			mIsNextPage = false;

			mScrollX = mRootView.getScrollX();
			int scrollOffX =   mScrollX %  mRootView.getWidth();
			mScrollX -= scrollOffX;
			mScrollX -= mRootView.getWidth();
			mScrollX = Math.max(0, mScrollX);
		} else if (mRootView.getScrollX() == 0) {
			// At offset 0, the animation runs only if the root view manages to load a previous
			// page.
			mRenderPreviousPage = mRootView.loadPreviousPage();
			mStartAnimation = mRenderPreviousPage;

			mLeftPage = mStartAnimation;
			mScrollX = 0;
		}
	}
	
	/**
	 * 判断后一page是否需要加载
	 */
	public void nextPage() {
		// Stays within the loaded content while more than one width remains; for example, scrollX
		// 950 and width 900 snap to 900 and target 1800.
		if (mRootView.mWebviewContentWidth > mRootView.getScrollX() +  mRootView.getWidth()) {
			mStartAnimation = true;
			mLeftPage = false;
			mIsNextPage = true;

			mScrollX = mRootView.getScrollX();
			int scrollOffX =   mScrollX % mRootView.getWidth();
			mScrollX -= scrollOffX;
			mScrollX +=  mRootView.getWidth();
			mScrollX = Math.max(0, mScrollX);
		} else if (mRootView.getScrollX() +  mRootView.getWidth() >= mRootView.mWebviewContentWidth) {
			// At the end of the content, the animation runs only if a next page loads, and the
			// offset stays where it is.
			mRenderNextPage = mRootView.loadNextPage();
			mStartAnimation = mRenderNextPage;
			if(mRenderNextPage){
				mScrollX = mRootView.getScrollX();
			}
		}
	}
	
	/**
	 * 音量键翻页
	 * @param event 具体的音量键
	 */
	public boolean onVolumeEvent(int event,EpubEbookRender rootView){
		if (!mIsClick) {
			return true;
		}

		if(rootView.mWebviewContentWidth == 0){
			return true;
		}
		// Input is blocked at once; startUpdatePosition re-enables it if no animation starts.
		mIsClick = false;
		mRootView = rootView;
		mRootView.switchReadMode();

		mSimulationRender.setScreen(mRootView.getWidth(), mRootView.getHeight());
		mSimulationRender.setmCanvasBgColor(mBackgroudColor);
		
		boolean isLastPage = false;
		switch (event) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			init();
			if (mRootView.getWidth() < 2) {
				return true;
			}
			// Volume up simulates a touch near the top-left corner as a backward turn.
			mDownX = 10;
			mDownY = 10;
			isLastPage = true;
			lastPage();
			myEndX = 10;
			myEndY = 10;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Volume down simulates a touch 60 pixels in from the bottom-right corner as a forward
			// turn.
			mDownX = mRootView.getWidth() - 60;
			mDownY = mRootView.getHeight() - 60;
			isLastPage = false;
			nextPage();
			myEndX = mRootView.getWidth() - 60;
			myEndY = mRootView.getHeight() - 60;
			break;
		default:
			break;
		}
		
		// Forces the animation on when the recorded end point lies more than 30 pixels from the
		// start point in either axis.
		if(!mStartAnimation && (Math.abs(myEndX - mDownX) > 30 || Math.abs(myEndY - mDownY) > 30)){
			mStartAnimation = true;
		}

		initBackGround();
		initAnimationParam(mSimulationRender, mDownX, mDownY,
				isLastPage);
		
		startScrollAnimation(mSimulationRender);
		return true;
	}
	
	/**
	 * 手指滑动屏幕事件
	 * @param velocity
	 */
	public boolean onFling(float velocity){
		// Flings are not handled by this renderer.
		return false;
	}
	
	/**
	 * 初始化滚动参数
	 * 
	 * @param render
	 */
	private void startScrollAnimation(SimulationRender render) {

		// A backward turn scrolls the touch point to the view's bottom-right corner and ends once
		// x reaches the view width. A forward turn uses the renderer's computed distance and ends
		// at touch x plus that dx.
		if (render.ismClickPosition()) {
			mLastScrollX = mRootView.getWidth();
			mRootView.mScroll.startScroll((int) render.mTouch.x, (int) render.mTouch.y,
					mRootView.getWidth() - (int) render.mTouch.x,
					mRootView.getHeight() - (int) render.mTouch.y, mScrollTime);
		} else {

			render.calculateScrollDistance();
			mLastScrollX = (int) render.mTouch.x + render.getScrollDistance()[0];
			mRootView.mScroll.startScroll((int) render.mTouch.x, (int) render.mTouch.y,
					render.getScrollDistance()[0], render.getScrollDistance()[1],
					mScrollTime);
		}
		startUpdatePosition();
	}
	
	/**
	 * 判断是否启动动画
	 */
	public void startUpdatePosition() {
		mIsClick = false;
		// With nothing to animate, input is re-enabled at once; otherwise mode starts the frame
		// loop run by doDraw and needUpdatePosition.
		if (!mStartAnimation) {
			mIsClick = true;
		} else {
			mode = true;
			needUpdatePosition();
		}
	}
	/**
	 * 绘制新的动画状态
	 * 
	 * @return
	 */
	public boolean doDraw(Canvas canvas, Bitmap fggBitmap, Bitmap bgBitmap) {
		// While animating, the curl follows the root view's stored touch coordinates rather than
		// the last event.
		if (mode) {
			mSimulationRender.mTouch.x = mRootView.mTouchx;
			mSimulationRender.mTouch.y = mRootView.mTouchy;
		}

		mSimulationRender.doDraw(canvas);

		needUpdatePosition();
		return true;
	}
	
	/**
	 * 判断滑动动画是否结束
	 * 
	 * @param render
	 * @param scrollx
	 * @return
	 */
	private boolean isAnimationScrollEnd(SimulationRender render,
			int scrollx) {
		boolean scrollEnd;
		// A backward turn ends when x reaches the target from below; a forward turn ends on the
		// side given by the sign of the scroll dx.
		if (render.ismClickPosition()) {

			scrollEnd = render.mTouch.x < scrollx ? false : true;
		} else {

			if (render.getScrollDistance()[0] < 0) {
				scrollEnd = render.mTouch.x <= scrollx ? true : false;
			} else {
				scrollEnd = render.mTouch.x >= scrollx ? true : false;
			}
		}
		return scrollEnd;
	}
	
	/**
	 * 判断滚动动画参数状态并更新
	 * 
	 * @return
	 */
	public boolean needUpdatePosition() {
		// Outside an animation, only re-enable input and redraw.
		if (!mode) {
			mIsClick = true;
			mRootView.invalidate();
		} else {
			if (isAnimationScrollEnd(mSimulationRender, mLastScrollX)) {
				// The final offset is applied only once the curl passes its target, and the page
				// index is updated from that same offset.
				mRootView.scrollTo(mScrollX, 0);

				mRootView.updatePageIndexByScrollOffset(mScrollX);
				mIsClick = true;
				mStartAnimation = false;
				mode = false;
				
				if (mRenderPreviousPage) {
					mRenderPreviousPage = false;
					// Both pending load-finished messages are removed before one is sent, so only
					// this direction stays queued.
					mRootView.mhandler.removeMessages(EpubEbookRender.HANDLER_LOAD_NEXTPAGEFINISH);
					mRootView.mhandler.removeMessages(EpubEbookRender.HANDLER_LOAD_PREVIOUSPAGEFINISH);
					mRootView.mhandler.sendEmptyMessage(EpubEbookRender.HANDLER_LOAD_PREVIOUSPAGEFINISH);
				}
				
				if (mRenderNextPage) {
					mRenderNextPage = false;
					mRootView.mhandler.removeMessages(EpubEbookRender.HANDLER_LOAD_NEXTPAGEFINISH);
					mRootView.mhandler.removeMessages(EpubEbookRender.HANDLER_LOAD_PREVIOUSPAGEFINISH);
					mRootView.mhandler.sendEmptyMessage(EpubEbookRender.HANDLER_LOAD_NEXTPAGEFINISH);
				}
			}

			// Invalidating on every frame keeps doDraw, and with it this check, running until the
			// end is reached.
			mRootView.invalidate();
			return true;
		}
		return false;
	}
}
