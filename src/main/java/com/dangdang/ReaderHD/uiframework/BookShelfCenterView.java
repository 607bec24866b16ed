/*
 * Lays out two stacked children for a sliding menu. Child 0 always fills the view, and child 1 is
 * shifted right by mScrollX to uncover it. Opening and closing use a Scroller over
 * CONTENT_MOVE_TIME ms, driven through computeScroll. A release uses a frame-by-frame closing
 * ease, driven by Handler messages that trigger layout passes. Once mStartScroll is set, the
 * custom onLayout takes over from RelativeLayout's layout.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class BookShelfCenterView extends RelativeLayout {

	/**
	 * Static, so every instance shares the open state. MOVE_DISTANCE must also be set before any
	 * animation, since both scroll directions use it.
	 */
	public static boolean mState = false;
	public static int MOVE_DISTANCE;
	private boolean mStartScroll;
	private int mScrollX = 0, mScrollY = 0, mFrame = 0, mEndCX = 0;
	public static final int MSG_REQUEST_LAYOUT = 1;
	public static final int CONTENT_MOVE_TIME = 800;
	private float mAStepX = 0;
	private boolean mIsScrolling = false;
	private Scroller mScroller;

	public BookShelfCenterView(Context context) {
		super(context);
		mScroller = new Scroller(context);
	}

	public BookShelfCenterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	public void computeScroll() {
		super.computeScroll();
		// While the Scroller runs, each frame copies its x into mScrollX and asks for a layout,
		// where onLayout applies the offset.
		if (mScroller.computeScrollOffset()) {
			mScrollX = mScroller.getCurrX();
			requestLayout();
		}
	}

	public void moveAnimation(int distance) {
		mScrollX = distance;
		requestLayout();
	}

	/**
	 * Flips the state and scrolls 0 to MOVE_DISTANCE when opening, or MOVE_DISTANCE back to 0 when
	 * closing. invalidate() starts the computeScroll cycle.
	 */
	public void openOrCloseMenuAnimation() {
		mState = !mState;
		mStartScroll = true;
		if (mState) {
			mScrollX = 0;
			mScroller.startScroll(0, 0, MOVE_DISTANCE, 0, CONTENT_MOVE_TIME);
		} else {
			mScroller.startScroll(MOVE_DISTANCE, 0, MOVE_DISTANCE * -1, 0,
					CONTENT_MOVE_TIME);
		}
		invalidate();
	}

	public void actionUpAnimation() {
		mState = false;
		mStartScroll = true;
		mFrame = 0;
		mEndCX = mScrollX;
		// The step is set so the close ends by frame 4. For mScrollX 160, the step is 20, and x
		// runs 150, 120, 70, then -20, which is clamped to 0.
		mAStepX = (float) mScrollX / 8f;
		initMIsScrolling();
		closeMenuAnimation();
	}

	public void initMIsScrolling() {
		mIsScrolling = mScrollX > 0;
	}

	/**
	 * One frame of the closing ease: x = start - 0.5 * step * frame^2. Each frame posts a layout
	 * request, and onLayout calls this again, so the loop runs until x reaches 0 and mIsScrolling
	 * becomes false.
	 */
	public void closeMenuAnimation() {
		if (mIsScrolling) {
			mFrame++;
			mScrollX = (int) ((float) mEndCX - ((0.5f * mAStepX * mFrame) * mFrame));
			if (mScrollX <= 0) {
				mScrollX = 0;
				initMIsScrolling();
			}
			pHandler.sendEmptyMessage(MSG_REQUEST_LAYOUT);
		}
	}

	// 收到{@link MSG_REQUEST_LAYOUT}消息时重新布局
	protected final Handler pHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REQUEST_LAYOUT:
				requestLayout();
				break;
			default:
				break;
			}
		}
	};

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mStartScroll) {
			// 分类排行
			View category = getChildAt(0);
			// Requires exactly two children in this order, and getChildAt returns null for a
			// missing one.
			category.layout(0, 0, r - l, b - t);
			// 书架列表
			View content = getChildAt(1);
			content.layout(mScrollX, mScrollY, getWidth(), getHeight());
			closeMenuAnimation();
		} else {
			super.onLayout(changed, l, t, r, b);
		}
	}

	public int getmScrollX() {
		return mScrollX;
	}

	public void setmScrollX(int mScrollX) {
		this.mScrollX = mScrollX;
	}
}
