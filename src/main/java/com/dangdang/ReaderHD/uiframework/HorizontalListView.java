/*
 * An adapter-backed list that scrolls along one axis, horizontal by default or vertical after
 * setDirection(true), and keeps as children only the items that cover the visible length. Touches
 * go to a GestureDetector. Drags and flings become a pixel shift in mMoveOffset, which fillList
 * applies in steps: recycleView queues children pushed fully off-screen and moves the rest,
 * fillFirst and fillLast add items at the exposed ends, and fixItemPosition pulls the content back
 * when an end would leave a gap. All of these share the window fields mFirstPosition,
 * mLastPosition and the two end offsets. Flings advance in steps posted every 50 ms, and a band
 * along the cross-axis edge is kept for a scroll indicator.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalListView extends AdapterView<ListAdapter> implements GestureDetector.OnGestureListener {

	private static final String TAG = "HorizontalListView";
	private static final boolean DEBUG = false;

	/**
	 * Stays true until the first onLayout; while it is true, setAdapter skips requestLayout
	 * because the first layout fills the list anyway.
	 */
	private boolean mIsInit = true;
	private boolean mIsVertical = false;

	private Scroller mScroller;
	private ListAdapter mAdapter;

	/**
	 * Adapter index of the item just before the first child, or -1 when the first child is item 0;
	 * the children always hold items mFirstPosition+1 through mLastPosition-1.
	 */
	private int mFirstPosition = -1;
	/**
	 * After fillFirst, the pixels of the first child hidden before the start edge; zero or
	 * negative means there is a gap at the start.
	 */
	private int mFirstOffset;
	/**
	 * Adapter index one past the last child's item, so it equals getCount() when the last item is
	 * shown.
	 */
	private int mLastPosition;
	/**
	 * How far the last child's end reaches past the view's end; zero or negative means the end is
	 * not covered.
	 */
	private int mLastOffset;

	/**
	 * Shift still to apply in the next fill pass; a positive value moves content toward the end
	 * (right or down) and reveals earlier items.
	 */
	private int mMoveOffset;
	/**
	 * Scroller coordinate seen at the previous fling step, so that each step moves only by the
	 * difference.
	 */
	private int mScrollOffset = 0;

	/**
	 * -1 means unset; otherwise onMeasure11 uses it whenever the measure mode is not EXACTLY.
	 */
	private int mWidth = -1;
	private int mHeight = -1;

	/**
	 * Thickness of the indicator band across the scroll axis, taken off each child's cross size;
	 * mScrollerLength is the thumb thickness drawn inside it.
	 */
	private int mScrollerBgLength = 6;
	private int mScrollerLength = 4;
	private Drawable mScrollerDrawable;
	private Drawable mScrollerBackground;
	private Bitmap mScrollerBitmap;
	private Bitmap mScrollerBgBitmap;

	/**
	 * Detached children handed back to the adapter as convertView; poll returns null on an empty
	 * queue, so the adapter then builds a new view.
	 */
	private Queue<View> mRecycleViews = new LinkedList<View>();

	private OnItemSelectedListener mOnItemSelected;
	private OnItemClickListener mOnItemClicked;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// The window is saved before reset clears it, so that the view can be rebuilt at the
			// same place.
			int position = mFirstPosition;
			int offset = mFirstOffset;
			int lastPosition = mLastPosition;
			reset();
			if (mAdapter == null || mAdapter.getCount() == 0) {
				requestLayout();
				return;
			}
			// The former first visible item (position+1) is placed at the start edge, then shifted
			// back by its old hidden part; for example, an offset of 30 gives a shift of -30.
			if (position < mAdapter.getCount()) {
				if (position != -1) {
					mFirstPosition = position;
					mLastPosition = position + 1;
				}
				requestLayout();
				if (lastPosition <= mAdapter.getCount()) {
					fillList(false);
					mMoveOffset = -offset;
					fillList(false);
				}
			} else {
				// The saved position no longer exists, so the list refills from item 0 at the next
				// layout.
				requestLayout();
			}

		}
	};
	private GestureDetector mGesture = new GestureDetector(this);

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	/**
	 * Each non-null drawable must be a BitmapDrawable or the cast throws; only their bitmaps are
	 * drawn.
	 */
	public void setScrollStyle(Drawable scroll, Drawable background) {
		mScrollerDrawable = scroll;
		mScrollerBackground = background;
		if (mScrollerDrawable != null) {
			mScrollerBitmap = ((BitmapDrawable) mScrollerDrawable).getBitmap();
		}
		if (mScrollerBackground != null) {
			mScrollerBgBitmap = ((BitmapDrawable) mScrollerBackground).getBitmap();
		}
	}

	public void setDirection(boolean isVertial) {
		mIsVertical = isVertial;
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		super.setOnItemSelectedListener(listener);
		mOnItemSelected = listener;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		super.setOnItemClickListener(listener);
		mOnItemClicked = listener;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The new adapter starts from item 0 with no children and no running fling.
		reset();
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mDataObserver);
		if (!mIsInit) {
			requestLayout();
		}
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		putSelectionInMiddle(position);
	}

	/**
	 * Lays out position at the start edge, then shifts it so that its centre sits at the view's
	 * centre.
	 */
	private void putSelectionInMiddle(int position) {
		setSelectionByPosition(position);
		if (getChildCount() == 0) {
			return;
		}
		if (mIsVertical) {
			mMoveOffset = getHeight() / 2;
		} else {
			mMoveOffset = getWidth() / 2;
		}
		// len tracks the start edge of child i; after setSelectionByPosition the previous item
		// ends at 0, so the loop leaves len at 0 with i on the selected child.
		int len = -mFirstOffset;
		if (len > 0) {
			len = 0;
		}
		int i = 0;
		for (int j = mFirstPosition + 1; i < getChildCount() - 1 && j < position; i++, j++) {
			if (mIsVertical) {
				len += getChildAt(i).getHeight();
			} else {
				len += getChildAt(i).getWidth();
			}

		}
		// Example: width 800 and a selected child 200 wide that starts at 0 give 400 - 0 - 100 =
		// 300 toward the end. For position 0 there is no earlier item, so needRefreshView blocks
		// the shift and the item stays at the start.
		mMoveOffset -= len;
		if (mIsVertical) {
			mMoveOffset -= getChildAt(i).getHeight() / 2;
		} else {
			mMoveOffset -= getChildAt(i).getWidth() / 2;
		}
		if (needRefreshView()) {
			fillList(false);
		}

		// The selected item ended up as the last child and still overhangs the end, so the list is
		// laid out again with the current first visible item at the start edge.
		if (mLastPosition == position + 1 && mLastOffset > 0) {
			setSelectionByPosition(mFirstPosition + 1);
		}
	}

	/**
	 * Out-of-range positions are ignored. With no children and position as the next item to
	 * append, fillList puts position-1 just before the start edge and position at the start edge.
	 */
	private void setSelectionByPosition(int position) {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return;
		} else if (position < 0 || position >= mAdapter.getCount()) {
			return;
		}
		reset();
		mFirstPosition = position - 1;
		mLastPosition = position;
		fillList(false);
	}

	/**
	 * Refuses a shift past an end: toward the end when item 0 is shown without overhang, or toward
	 * the start when the last item is shown without overhang.
	 */
	private boolean needRefreshView() {
		boolean ret = true;
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return false;
		}
		if (mMoveOffset == 0) {
			ret = false;
		} else if (mMoveOffset > 0) {
			if (mFirstPosition == -1 && mFirstOffset <= 0) {
				ret = false;
			}
		} else {
			if (mLastPosition == mAdapter.getCount() && mLastOffset <= 0) {
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Stops a running fling; the next posted step sees the Scroller finished and posts no
		// further steps.
		mScroller.forceFinished(true);
		mMoveOffset = 0;
		mScrollOffset = 0;
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// The fling is mapped onto a Scroller range that never goes below 0. A negative velocity
		// starts at 0 and moves up to twice the speed; a positive one starts at twice the speed
		// and runs down toward 0. Example: velocityX -1000 flings from 0 toward at most 2000.
		int start = 0;
		int max;
		if (mIsVertical) {
			if (velocityY < 0) {
				max = (int) -velocityY;
			} else {
				start = (int) velocityY;
				max = start * 2;
			}
			max *= 2;
			start *= 2;
			mScroller.fling(0, start, 0, (int) -velocityY, 0, 0, 0, max);
		} else {
			if (velocityX < 0) {
				max = (int) -velocityX;
			} else {
				start = (int) velocityX;
				max = start * 2;
			}
			max *= 2;
			start *= 2;
			mScroller.fling(start, 0, (int) -velocityX, 0, 0, max, 0, 0);
		}
		mScrollOffset = start;
		if (needRefreshView()) {
			fillList(true);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (mIsVertical) {
			// The distance is the previous position minus the current one, so negating it moves
			// the content with the finger.
			mMoveOffset = -(int) distanceY;
		} else {
			mMoveOffset = -(int) distanceX;
		}
		if (needRefreshView()) {
			fillList(false);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	private void fillList(boolean isFling) {
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return;
		}
		// On a fling step the shift is the Scroller's movement since the last step, negated.
		// Example: currX 160 after 100 gives 60, which becomes -60 and moves content 60 pixels
		// toward the start.
		if (mScroller.computeScrollOffset() && isFling) {
			int tmpMove;
			if (mIsVertical) {
				mMoveOffset = mScroller.getCurrY();
			} else {
				mMoveOffset = mScroller.getCurrX();
			}
			tmpMove = mMoveOffset;
			mMoveOffset -= mScrollOffset;
			mScrollOffset = tmpMove;

			mMoveOffset *= -1;

		}

		// The shift is capped at one view length per pass.
		if (mIsVertical && Math.abs(mMoveOffset) > getHeight()) {
			if (mMoveOffset < 0) {
				mMoveOffset = -getHeight();
			} else {
				mMoveOffset = getHeight();
			}
		} else if (!mIsVertical && Math.abs(mMoveOffset) > getWidth()) {
			if (mMoveOffset < 0) {
				mMoveOffset = -getWidth();
			} else {
				mMoveOffset = getWidth();
			}
		}

		if (mMoveOffset != 0) {
			recycleView();
		}
		// The start is filled and fixed before the end; each fix may shift content to close a gap.
		fillFirstWithFix();
		fillLastWithFix();
		invalidate();

		// Equals the number of children.
		int len = mLastPosition - mFirstPosition - 1;
		if (mRecentFirst != mFirstPosition || len != mRecentNumber) {
			mRecentFirst = mFirstPosition;
			mRecentNumber = len;
		}

		// Only fling passes post another step, and only while the Scroller is still running.
		if (!mScroller.isFinished() && isFling) {
			postDelayed(new Runnable() {

				@Override
				public void run() {
					fillList(true);
				}
			}, 50);
		}
	}

	private int mRecentFirst;
	private int mRecentNumber;

	/**
	 * Draws the band along the cross-axis edge and a thumb whose span is the visible share of an
	 * estimated total length.
	 */
	private void drawScroller(Canvas canvas) {
		double bg_l, bg_t;
		double bg_r, bg_b;
		double left = 0, right = 0, bottom = 0, top = 0;
		bg_b = getHeight();
		bg_r = getWidth();

		double sumLength = 0, firstLength, lastLength;
		if (mIsVertical) {
			bg_t = 0;
			bg_l = getWidth() - mScrollerBgLength;
		} else {
			bg_t = getHeight() - mScrollerBgLength;
			bg_l = 0;
		}
		if (mAdapter != null && mAdapter.getCount() > 0 && getChildCount() > 0) {
			if (mIsVertical) {
				left = bg_l + (mScrollerBgLength - mScrollerLength) / 2;
				right = bg_r - (mScrollerBgLength - mScrollerLength) / 2;
				for (int i = 0; i < getChildCount(); i++) {
					sumLength += getChildAt(i).getMeasuredHeight();
				}
				// The average child length times the item count estimates the total content
				// length.
				sumLength = sumLength * mAdapter.getCount() / getChildCount();
				// The pixels before the visible start. Example: 5 children totalling 1000 px and
				// 20 items give a total of 4000; mFirstPosition 4 with offset 50 gives 50 + 5*200
				// = 1050, so in an 800-wide view the thumb starts at 800*1050/4000 = 210.
				firstLength = mFirstOffset + (mFirstPosition + 1) * sumLength / mAdapter.getCount();
				top = getHeight() * firstLength / sumLength;
				lastLength = mLastOffset + (mAdapter.getCount() - mLastPosition) * sumLength / mAdapter.getCount();
				bottom = getHeight() - getHeight() * lastLength / sumLength;
			} else {
				top = bg_t + (mScrollerBgLength - mScrollerLength) / 2;
				bottom = bg_b - (mScrollerBgLength - mScrollerLength) / 2;
				for (int i = 0; i < getChildCount(); i++) {
					sumLength += getChildAt(i).getMeasuredWidth();
				}
				sumLength = sumLength * mAdapter.getCount() / getChildCount();
				firstLength = mFirstOffset + (mFirstPosition + 1) * sumLength / mAdapter.getCount();
				left = getWidth() * firstLength / sumLength;
				lastLength = mLastOffset + (mAdapter.getCount() - mLastPosition) * sumLength / mAdapter.getCount();
				right = getWidth() - getWidth() * lastLength / sumLength;
			}
		}
		if (mScrollerBgBitmap != null) {
			Rect dst = new Rect((int) bg_l, (int) bg_t, (int) bg_r, (int) bg_b);
			canvas.drawBitmap(mScrollerBgBitmap, mScrollerDrawable.getBounds(), dst, new Paint());
		}
		if (mScrollerBitmap != null) {
			Rect scroller = new Rect((int) left, (int) top, (int) right, (int) bottom);
			canvas.drawBitmap(mScrollerBitmap, mScrollerDrawable.getBounds(), scroller, new Paint());
		} else {
			Rect scroller = new Rect((int) left, (int) top, (int) right, (int) bottom);
			Paint paint = new Paint();
			paint.setARGB(255, 0, 0, 0); // 不透明黑色
			canvas.drawRect(scroller, new Paint());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		mIsInit = false;
		mMoveOffset = 0;
		fillList(false);
	}

	/**
	 * Measures item 0 to size the cross axis when it is not fixed, and uses mWidth/mHeight when
	 * the mode is not EXACTLY. It then adds the band thickness, and the measured view goes into
	 * the recycle queue.
	 */
	protected void onMeasure11(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = 0, h = 0;
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);

		if (mAdapter == null || mAdapter.getCount() == 0) {
			wSize = 0;
			hSize = 0;
		} else {
			View view = mAdapter.getView(0, mRecycleViews.poll(), null);
			view.measure(widthMeasureSpec, heightMeasureSpec);
			w = view.getMeasuredWidth();
			h = view.getMeasuredHeight();
			if (mIsVertical) {
				if (wMode == MeasureSpec.AT_MOST) {
					wSize = w < wSize ? w : wSize;
				} else if (wMode == MeasureSpec.UNSPECIFIED) {
					wSize = w;
				}
			} else {
				if (hMode == MeasureSpec.AT_MOST) {
					hSize = h < hSize ? h : hSize;
				} else if (hMode == MeasureSpec.UNSPECIFIED) {
					hSize = h;
				}
			}
			mRecycleViews.offer(view);
		}

		if (wMode != MeasureSpec.EXACTLY && mWidth != -1) {
			wSize = mWidth;
		}
		if (hMode != MeasureSpec.EXACTLY && mHeight != -1) {
			hSize = mHeight;
		}
		if (mScrollerBackground != null) {
			if (mIsVertical) {
				mScrollerBgLength = mScrollerBackground.getBounds().width();
			} else {
				mScrollerBgLength = mScrollerBackground.getBounds().height();
			}
		}
		if (mScrollerDrawable != null) {
			if (mIsVertical) {
				mScrollerLength = mScrollerDrawable.getBounds().width();
			} else {
				mScrollerLength = mScrollerDrawable.getBounds().height();
			}
		}
		// Keeps the thumb thinner than its band.
		if (mScrollerLength > mScrollerBgLength) {
			mScrollerLength = mScrollerBgLength - 2;
		}
		if (mIsVertical) {
			wSize += mScrollerBgLength;
		} else {
			hSize += mScrollerBgLength;
		}
		setMeasuredDimension(wSize, hSize);

	}

	/**
	 * Empties the window so that the next fill begins at item 0, and stops any fling; the removed
	 * children are not queued for reuse.
	 */
	private void reset() {
		mMoveOffset = 0;
		mFirstPosition = -1;
		mFirstOffset = 0;
		mLastPosition = 0;
		mLastOffset = 0;
		mScrollOffset = 0;

		mRecentFirst = -1;
		mRecentNumber = 0;

		mScroller.forceFinished(true);
		if (getChildCount() > 0) {
			removeAllViewsInLayout();
		}
	}

	// add view whenever view disappear
	private void fillFirstWithFix() {
		fillFirst();
		fixItemPosition(true);
	}

	private void fillFirstWithoutFix() {
		fillFirst();
	}

	/**
	 * Prepends earlier items while the first child still starts at or after the start edge, and
	 * stops once one crosses it or item 0 is placed. With no children it starts at 0, so one item
	 * lands just before the edge.
	 */
	private void fillFirst() {
		int ltr = 0;
		View view = getChildAt(0);
		if (view != null) {
			if (mIsVertical) {
				ltr = view.getTop();
			} else {
				ltr = view.getLeft();
			}
		}

		int otherSize;
		if (mIsVertical) {
			otherSize = getMeasuredWidth();
		} else {
			otherSize = getMeasuredHeight();
		}

		while (ltr >= 0 && mFirstPosition >= 0) {
			view = mAdapter.getView(mFirstPosition, mRecycleViews.poll(), null);
			addAndMeasureChild(view, 0);
			int len;
			if (mIsVertical) {
				len = view.getMeasuredHeight();
			} else {
				len = view.getMeasuredWidth();
			}

			ltr -= len;
			if (mIsVertical) {
				view.layout(0, ltr, otherSize - mScrollerBgLength, ltr + len);
			} else {
				view.layout(ltr, 0, ltr + len, otherSize - mScrollerBgLength);
			}

			mFirstPosition--;
		}

		mFirstOffset = -ltr;
	}

	private void fillLastWithFix() {
		fillLast();
		fixItemPosition(false);
	}

	private void fillLastWithoutFix() {
		fillLast();
	}

	/**
	 * Appends items from the last child's end until the view's end is passed or the items run out;
	 * with no children it starts at 0.
	 */
	private void fillLast() {
		int ltr = 0;
		View view = getChildAt(getChildCount() - 1);
		if (view != null) {
			if (mIsVertical) {
				ltr = view.getBottom();
			} else {
				ltr = view.getRight();
			}
		}

		int otherSize;
		int endSize;
		if (mIsVertical) {
			otherSize = getMeasuredWidth();
			endSize = getHeight();
		} else {
			otherSize = getMeasuredHeight();
			endSize = getWidth();
		}

		while (ltr <= endSize && mLastPosition < mAdapter.getCount()) {
			view = mAdapter.getView(mLastPosition, mRecycleViews.poll(), null);
			addAndMeasureChild(view, -1);
			int len;
			if (mIsVertical) {
				len = view.getMeasuredHeight();
			} else {
				len = view.getMeasuredWidth();
			}
			if (mIsVertical) {
				view.layout(0, ltr, otherSize - mScrollerBgLength, ltr + len);
			} else {
				view.layout(ltr, 0, ltr + len, otherSize - mScrollerBgLength);
			}

			ltr += len;
			mLastPosition++;
		}

		if (mIsVertical) {
			mLastOffset = ltr - getHeight();
		} else {
			mLastOffset = ltr - getWidth();
		}

	}

	private void fixItemPosition(boolean isFillFirst) {
		// Item 0 is shown with a gap at the start. Example: a first child at 25 gives mFirstOffset
		// -25, so everything shifts 25 toward the start.
		if (isFillFirst && mFirstPosition == -1 && mFirstOffset <= 0) {
			mMoveOffset = mFirstOffset;
			fixList();
		}
		// When item 0 is already flush (or this is the start pass), the end is left alone, so a
		// list shorter than the view stays at the start.
		if ((mFirstPosition < 0 && mFirstOffset <= 0) || isFillFirst) {
			return;
		}
		// The last item is shown with a gap at the end. Example: its end at 700 in an 800-wide
		// view gives mLastOffset -100 and a shift of +100.
		if (mLastPosition == mAdapter.getCount() && mLastOffset <= 0) {
			mMoveOffset = -mLastOffset;
			fixList();
		}
	}

	/**
	 * Applies mMoveOffset and refills both ends without running fixItemPosition again.
	 */
	private void fixList() {

		if (mAdapter == null || mAdapter.getCount() == 0) {
			return;
		}
		recycleView();
		fillFirstWithoutFix();
		fillLastWithoutFix();
		invalidate();
	}

	// recycle handle after adjust display
	private void recycleView() {
		View view = null;
		int alias;
		int offset = mMoveOffset;

		alias = 0;
		if (mMoveOffset < 0) {
			offset = -mMoveOffset;
			alias = mFirstOffset;
			view = getChildAt(0);
		} else if (mMoveOffset > 0) {
			alias = mLastOffset;
			view = getChildAt(getChildCount() - 1);
		}

		while (view != null) {

			int len;
			if (mIsVertical) {
				len = view.getMeasuredHeight();
			} else {
				len = view.getMeasuredWidth();
			}
			// len - alias is the child's still-visible length; only the first child checked has a
			// hidden part.
			offset -= len - alias;
			alias = 0;
			if (offset <= 0) {
				break;
			}
			mRecycleViews.offer(view);
			removeViewInLayout(view);
			if (mMoveOffset < 0) {
				view = getChildAt(0);
				mFirstPosition++;
			} else if (mMoveOffset > 0) {
				view = getChildAt(getChildCount() - 1);
				mLastPosition--;
			}
		}

		for (int i = 0; i < getChildCount(); i++) {
			view = getChildAt(i);
			if (mIsVertical) {
				view.layout(view.getLeft(), view.getTop() + mMoveOffset, view.getRight(), view.getBottom() + mMoveOffset);
			} else {
				view.layout(view.getLeft() + mMoveOffset, view.getTop(), view.getRight() + mMoveOffset, view.getBottom());
			}
		}

		if (getChildCount() > 0) {
			if (mIsVertical) {
				mFirstOffset = getChildAt(0).getTop();
				mLastOffset = getChildAt(getChildCount() - 1).getBottom() - getHeight();
			} else {
				mFirstOffset = getChildAt(0).getLeft();
				mLastOffset = getChildAt(getChildCount() - 1).getRight() - getWidth();
			}
			// The first child's start is stored as a positive distance.
			if (mFirstOffset < 0) {
				mFirstOffset = -mFirstOffset;
			}
		}
	}

	/**
	 * viewPos 0 prepends and -1 appends. The child is measured at most the view's size, minus the
	 * band on the cross axis.
	 */
	private void addAndMeasureChild(final View child, int viewPos) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			if (mIsVertical) {
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			} else {
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
		}
		addViewInLayout(child, viewPos, params, true);
		int itemWidth;
		int itemHeight;
		if (mIsVertical) {
			itemWidth = getWidth() - mScrollerBgLength;
			itemHeight = getHeight();
		} else {
			itemWidth = getWidth();
			itemHeight = getHeight() - mScrollerBgLength;
		}

		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.AT_MOST);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.AT_MOST);

		child.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always consumes the event so that the gesture keeps arriving here.
		super.onTouchEvent(event);
		mGesture.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		final Rect rect = new Rect();
		int childCount = getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View child = getChildAt(i);
			int left = child.getLeft();
			int right = child.getRight();
			int top = child.getTop();
			int bottom = child.getBottom();
			rect.set(left, top, right, bottom);
			if (rect.contains((int) e.getX(), (int) e.getY())) {
				if (mOnItemClicked != null) {
					// Child i holds item mFirstPosition+1+i; with mFirstPosition 3, tapping the
					// second child reports position 5.
					mOnItemClicked.onItemClick(this, child, mFirstPosition + 1 + i, mAdapter.getItemId(mFirstPosition + 1 + i));
				}
				if (mOnItemSelected != null) {
					mOnItemSelected.onItemSelected(this, child, mFirstPosition + 1 + i, mAdapter.getItemId(mFirstPosition + 1 + i));
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Same as setSelection: centres currentPosition.
	 */
	public void positionChanged(int currentPosition) {
		putSelectionInMiddle(currentPosition);
	}
}
