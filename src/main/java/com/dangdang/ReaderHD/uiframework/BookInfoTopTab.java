/*
 * Draws a two-tab switcher, ebook and paper, from four bitmaps, and tracks which tab is selected.
 * The paper image starts at four fifths of its own width, so the two images overlap, and the
 * selected one is always drawn last so it sits on top. A tap is claimed on ACTION_DOWN only inside
 * either tab's rectangle. On ACTION_UP it selects the tab under the finger and tells the
 * registered listener.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.log.LogM;

public class BookInfoTopTab extends View {
	public static final int TAB_EBOOK = 0;
	public static final int TAB_PAPER = 1;

	private Bitmap ebookSelected;
	private Bitmap paperSelected;
	private Bitmap paperDefault;
	private Bitmap ebookDefault;
	/**
	 * Holds TAB_EBOOK or TAB_PAPER. onDraw treats any value other than TAB_EBOOK as paper.
	 */
	private int selectTab = TAB_EBOOK;
	private Rect ebookRect;
	private Rect paperRect;
	private Paint paint;
	private onSelectTabListener selectTabListener;

	public BookInfoTopTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BookInfoTopTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BookInfoTopTab(Context context) {
		super(context);
		init();
	}

	/**
	 * Decodes all four bitmaps once and derives the hit rectangles from the default images' sizes,
	 * so measuring and hit testing depend on those image sizes.
	 */
	private void init() {

		ebookDefault = BitmapFactory.decodeResource(getResources(),
				R.drawable.bookstore_ebook_default_btn);
		ebookSelected = BitmapFactory.decodeResource(getResources(),
				R.drawable.bookstore_ebook_focus_btn);
		paperDefault = BitmapFactory.decodeResource(getResources(),
				R.drawable.bookstore_paper_default_btn);
		paperSelected = BitmapFactory.decodeResource(getResources(),
				R.drawable.bookstore_paper_focus_btn);
		ebookRect = new Rect();
		ebookRect.left = 0;
		ebookRect.top = 0;
		ebookRect.right = ebookDefault.getWidth();
		ebookRect.bottom = ebookDefault.getHeight();
		paperRect = new Rect();
		// For a paper image 100 px wide, the rectangle spans x 80 to 200, overlapping the ebook
		// rectangle 0 to 100 over x 80 to 100.
		paperRect.left = paperDefault.getWidth() / 5 * 4;
		paperRect.top = 0;
		paperRect.right = paperDefault.getWidth() + paperDefault.getWidth();
		paperRect.bottom = paperDefault.getHeight();
		paint = new Paint();
		paint.setAntiAlias(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The unselected tab is drawn first, so the selected tab's image covers the overlapping
		// strip.
		if (selectTab == TAB_EBOOK) {
			canvas.drawBitmap(paperDefault, paperRect.left, 0, paint);
			canvas.drawBitmap(ebookSelected, 0, 0, paint);
		} else {
			canvas.drawBitmap(ebookDefault, 0, 0, paint);
			canvas.drawBitmap(paperSelected, paperRect.left, 0, paint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs. The size is always twice the ebook image width by
		// its height minus 5, which crops the bottom 5 px of the bitmaps.
		int width = ebookDefault.getWidth() * 2;
		int height = ebookDefault.getHeight() - 5;
		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		printLog("[onTouchEvent x=" + event.getX() + ",y=" + event.getY()
				+ ",action=" + event.getAction() + "]");
		boolean handled = false ;
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		// Returning false for a down outside both tabs lets the touch pass to the parent, so this
		// view receives no later events of that gesture.
		case MotionEvent.ACTION_DOWN:
			if (ebookRect.contains(x, y)) {

			} else if (paperRect.contains(x, y)) {

			} else
				return false;
			handled = true ;
			break;
		case MotionEvent.ACTION_UP:
			// The ebook rectangle is tested first, so a release in the overlap (x 80 to 100 in the
			// example above) selects ebook.
			if (ebookRect.contains(x, y)) {

				setSelectTab(TAB_EBOOK);
				if (selectTabListener != null)
					selectTabListener.onSelectTab(TAB_EBOOK);
			} else if (paperRect.contains(x, y)) {

				setSelectTab(TAB_PAPER);
				if (selectTabListener != null)
					selectTabListener.onSelectTab(TAB_PAPER);
			} else
				return false;
			handled = true ;
			break;
		}
		return handled;
	}

	public interface onSelectTabListener {
		public void onSelectTab(int index);
	}

	public void setOnSelectTabListener(onSelectTabListener l) {
		selectTabListener = l;
	}

	/**
	 * Redraws without notifying the listener, so code can set the tab without triggering its own
	 * callback.
	 */
	public void setSelectTab(int index) {
		selectTab = index;
		invalidate();
	}

	public int getSelectTab() {
		return selectTab;
	}
	private void printLog(String logInfo) {
		LogM.d(this.getClass().getSimpleName(), logInfo);
	}
}
