/*
 * Computes and draws one frame of the page-curl effect from the touch point and two page bitmaps.
 * The driver sets the screen size and bitmaps, calls calcCornerXY on touch-down, updates mTouch
 * while dragging and calls doDraw for each frame. After release it calls calculateScrollDistance
 * and reads getScrollDistance to animate the rest. doDraw splits the page along the fold with
 * halfPage, then draws the flat front part, the uncovered back page and the mirrored flap in that
 * order, so later layers cover earlier ones.
 */
package com.dangdang.ReaderHD.epubreader.webrender;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;

/**
 * 仿真翻页（卷页）的几何计算与绘制，由 SimuAnimationRender 驱动。
 * <p>
 * 页面从右侧的一个角（右上或右下，见 calcCornerXY）卷起。折线是触摸点 mTouch 与该角连线的
 * 垂直平分线：折线靠角一侧的页面被掀起，露出下一页（back）；掀起部分以折线为轴翻折到另一侧，
 * 显示为纸张背面（底色上透出镜像的文字）；折线另一侧仍是当前页（front）。
 * 左边缘是书脊，折线与角所在边的交点不会越过左边缘。
 */
public class SimulationRender {

	/** 当前触摸点，驱动方直接读写 */
	public PointF mTouch = new PointF();

	private int mWidth;
	private int mHeight;
	private int mCornerX;
	private int mCornerY;
	/** true：往前翻（回到上一页）；false：往后翻 */
	private boolean mClickPosition;
	private int mCanvasBgColor = Color.parseColor(EpubEbookRender.DEFAULT_BG_COLOR_DAY);
	private Bitmap mFrontBitmap;
	private Bitmap mBackBitmap;
	private final int[] mScrollDistance = new int[2];

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Matrix mMatrix = new Matrix();
	/**
	 * The matrix starts as identity. doDraw overwrites the first six entries with the reflection
	 * each frame, and the last row stays 0, 0, 1.
	 */
	private final float[] mMatrixValues = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

	public void setScreen(int w, int h) {
		mWidth = w;
		mHeight = h;
	}

	public void setmCanvasBgColor(int color) {
		// OR-ing in 0xff000000 forces full opacity, so the flap's background hides the pages under
		// it; for example 0x00f0f0f0 becomes 0xfff0f0f0.
		mCanvasBgColor = color | 0xff000000;
	}

	/**
	 * @param front 被翻起的页
	 * @param back  翻起后露出的页
	 */
	public void setBitmaps(Bitmap front, Bitmap back) {
		mFrontBitmap = front;
		mBackBitmap = back;
	}

	public void setmClickPosition(boolean isLastPage) {
		mClickPosition = isLastPage;
	}

	public boolean ismClickPosition() {
		return mClickPosition;
	}

	/**
	 * 选择卷起的角：总是右侧，触点在上半屏取右上角，否则取右下角
	 */
	public void calcCornerXY(float x, float y) {
		mCornerX = mWidth;
		// Example on an 800×1200 screen: y=500 picks (800,0) and y=700 picks (800,1200). mHeight /
		// 2 is integer division, and y=600 goes to the top corner.
		mCornerY = y <= mHeight / 2 ? 0 : mHeight;
	}

	/**
	 * 计算松手后触摸点还要移动的距离：往后翻时角移到 (-宽度, 角的y)，整页翻过书脊；
	 * 往前翻时回到角上，页面放平
	 */
	public void calculateScrollDistance() {
		if (mClickPosition) {
			// Example with width 800 and touch x=300: going forward gives dx = 800 - 300 = 500,
			// and going back gives dx = -800 - 300 = -1100.
			mScrollDistance[0] = (int) (mCornerX - mTouch.x);
		} else {
			mScrollDistance[0] = (int) (-mWidth - mTouch.x);
		}
		mScrollDistance[1] = (int) (mCornerY - mTouch.y);
	}

	/**
	 * @return {dx, dy}，calculateScrollDistance() 之后有效
	 */
	public int[] getScrollDistance() {
		return mScrollDistance;
	}

	public void doDraw(Canvas canvas) {
		float cx = mCornerX;
		float cy = mCornerY;
		// Clamping x to one pixel left of the corner keeps dx negative, so the division below
		// never divides by zero or changes sign.
		float tx = Math.min(mTouch.x, cx - 1);
		float ty = mTouch.y;
		float dx = tx - cx;
		float dy = ty - cy;
		// 折线与角所在边的交点离角的距离；超过页宽时按比例把触点拉向角，页面不离开书脊
		float foldDistance = (dx * dx + dy * dy) / (-2 * dx);
		if (foldDistance > mWidth) {
			float k = mWidth / foldDistance;
			dx *= k;
			dy *= k;
			tx = cx + dx;
			ty = cy + dy;
		}
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		// A drag of under one pixel draws the front page unchanged, because the fold's normal
		// would be undefined.
		if (length < 1) {
			canvas.drawBitmap(mFrontBitmap, 0, 0, null);
			return;
		}
		// 折线过中点 (mx,my)，单位法向 (ux,uy) 指向角
		float mx = (tx + cx) / 2;
		float my = (ty + cy) / 2;
		float ux = -dx / length;
		// (ux,uy) points from the touch toward the corner. A point p lies on the corner side of
		// the fold when (p - m)·u >= 0, which is the test halfPage uses.
		float uy = -dy / length;

		Path flat = halfPage(mx, my, ux, uy, -1);
		Path lifted = halfPage(mx, my, ux, uy, 1);
		// The shadow width is a quarter of the drag, clamped to between 1 pixel and 1/12 of the
		// page width. Example: a 300 px drag on an 800 px page gives min(75, 66.7) = 66.7.
		float shadow = Math.max(1, Math.min(length / 4, mWidth / 12f));

		// 1. 未掀起的当前页
		canvas.save();
		canvas.clipPath(flat);
		canvas.drawBitmap(mFrontBitmap, 0, 0, null);
		canvas.restore();

		// 2. 露出的下一页，靠折线处有阴影
		canvas.save();
		canvas.clipPath(lifted);
		canvas.drawBitmap(mBackBitmap, 0, 0, null);
		mPaint.setShader(new LinearGradient(mx, my, mx + ux * shadow, my + uy * shadow,
				0x66000000, 0x00000000, Shader.TileMode.CLAMP));
		canvas.drawPaint(mPaint);
		mPaint.setShader(null);
		canvas.restore();

		// 3. 翻折过来的纸背：掀起部分关于折线的镜像
		float d = mx * ux + my * uy;
		mMatrixValues[0] = 1 - 2 * ux * ux;
		mMatrixValues[1] = -2 * ux * uy;
		mMatrixValues[2] = 2 * d * ux;
		mMatrixValues[3] = -2 * ux * uy;
		mMatrixValues[4] = 1 - 2 * uy * uy;
		mMatrixValues[5] = 2 * d * uy;
		mMatrix.setValues(mMatrixValues);
		Path flap = new Path();
		lifted.transform(mMatrix, flap);
		canvas.save();
		canvas.clipPath(flap);
		canvas.drawColor(mCanvasBgColor);
		mPaint.setAlpha(0x40);
		// The front page is drawn through the same reflection at alpha 0x40 over the opaque
		// background, so the mirrored text shows faintly. Alpha is reset afterward because mPaint
		// is shared with the shadow draws.
		canvas.drawBitmap(mFrontBitmap, mMatrix, mPaint);
		mPaint.setAlpha(0xff);
		mPaint.setShader(new LinearGradient(mx, my, mx - ux * shadow, my - uy * shadow,
				0x44000000, 0x00000000, Shader.TileMode.CLAMP));
		canvas.drawPaint(mPaint);
		mPaint.setShader(null);
		canvas.restore();
	}

	/**
	 * 页面矩形被折线切开后的一半：side 为 1 取角所在一侧，为 -1 取另一侧
	 */
	private Path halfPage(float mx, float my, float ux, float uy, int side) {
		float[] xs = { 0, mWidth, mWidth, 0 };
		float[] ys = { 0, 0, mHeight, mHeight };
		Path path = new Path();
		boolean first = true;
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			// fi is the signed distance of vertex i from the fold, times side, so side decides
			// which half counts as inside. A vertex exactly on the fold (fi = 0) belongs to both
			// halves.
			float fi = side * ((xs[i] - mx) * ux + (ys[i] - my) * uy);
			float fj = side * ((xs[j] - mx) * ux + (ys[j] - my) * uy);
			if (fi >= 0) {
				first = addPoint(path, first, xs[i], ys[i]);
			}
			if ((fi >= 0) != (fj >= 0)) {
				// t is the fraction along edge i→j where the distance becomes zero; fi=30 and
				// fj=-10 give t=0.75. The signs differ here, so fi - fj is never zero.
				float t = fi / (fi - fj);
				first = addPoint(path, first, xs[i] + t * (xs[j] - xs[i]), ys[i] + t * (ys[j] - ys[i]));
			}
		}
		path.close();
		return path;
	}

	/**
	 * The first point starts the path with moveTo. Returning false clears the caller's flag, so
	 * every later point is joined with lineTo.
	 */
	private boolean addPoint(Path path, boolean first, float x, float y) {
		if (first) {
			path.moveTo(x, y);
		} else {
			path.lineTo(x, y);
		}
		return false;
	}
}
