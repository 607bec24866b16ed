package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dangdang.ReaderHD.R;

/**
 * A row of five stars, the first N solid and the rest hollow. The star images and the gap between
 * stars come from the path_solid, path_hollow and star_gap attributes. With setStarFocusable(true)
 * touching a star sets the score to it.
 */
public class StarRate extends View {

	public static final int STAR_COUNT = 5;

	private Drawable mSolid;
	private Drawable mHollow;
	private int mGap;
	private int mStar;
	private boolean mStarFocusable = false;

	public StarRate(Context context) {
		this(context, null);
	}

	public StarRate(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.uiframework_StarRate);
		mSolid = a.getDrawable(R.styleable.uiframework_StarRate_path_solid);
		mHollow = a.getDrawable(R.styleable.uiframework_StarRate_path_hollow);
		mGap = a.getDimensionPixelSize(R.styleable.uiframework_StarRate_star_gap, 0);
		a.recycle();
		// Layouts that leave out the images get the app's ordinary star pair.
		if (mSolid == null) {
			mSolid = getResources().getDrawable(R.drawable.star_solid);
		}
		if (mHollow == null) {
			mHollow = getResources().getDrawable(R.drawable.star_hollow);
		}
	}

	/**
	 * Sets how many stars are solid; values outside 0..5 are clamped.
	 */
	public void setStar(int star) {
		star = Math.max(0, Math.min(STAR_COUNT, star));
		if (star != mStar) {
			mStar = star;
			invalidate();
		}
	}

	public int getStar() {
		return mStar;
	}

	public void setStarFocusable(boolean focusable) {
		mStarFocusable = focusable;
		setClickable(focusable);
	}

	private int starWidth() {
		return Math.max(mSolid.getIntrinsicWidth(), mHollow.getIntrinsicWidth());
	}

	private int starHeight() {
		return Math.max(mSolid.getIntrinsicHeight(), mHollow.getIntrinsicHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getPaddingLeft() + getPaddingRight() + STAR_COUNT * starWidth() + (STAR_COUNT - 1) * mGap;
		int h = getPaddingTop() + getPaddingBottom() + starHeight();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = starWidth();
		int h = starHeight();
		int left = getPaddingLeft();
		int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
		for (int i = 0; i < STAR_COUNT; i++) {
			Drawable d = i < mStar ? mSolid : mHollow;
			d.setBounds(left, top, left + w, top + h);
			d.draw(canvas);
			left += w + mGap;
		}
	}

	/**
	 * When focusable, a touch or drag sets the score to the star under the finger: a touch on
	 * the third star (or the gap after it) gives 3.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mStarFocusable) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			float x = event.getX() - getPaddingLeft();
			int star = x < 0 ? 0 : (int) (x / (starWidth() + mGap)) + 1;
			setStar(star);
			break;
		}
		return true;
	}
}
