/*
 * Implements a two-state slide switch drawn from an on background, an off background and a knob,
 * each centred in the view. onTouch tracks the finger x while a drag is active. On release or
 * cancel it picks the new state from the half of the background where the gesture ended, and calls
 * the listener only on a change. onDraw turns that state into a background and a knob position,
 * and setCheck sets the state from code without a callback.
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

// 滑动按钮
public class SlipPButton extends View implements View.OnTouchListener {
	private Bitmap bg_on, bg_off, slip_btn;
	/**
	 * Knob-sized rectangles at the background's left edge and at bg_off's right edge; only their
	 * left values are read, as the off and on knob positions.
	 */
	private Rect Btn_On, Btn_Off;

	private boolean NowChoose = false;
	private boolean OnSlip = false;
	private float NowX, DownX;

	/**
	 * One-shot flag from setCheck: the next onDraw forces the on look, then clears it.
	 */
	private boolean isChecked;
	private boolean isChgLsnOn = false;
	private OnChangedListener ChgLsn;

	public void setBg_on(Bitmap bg_on) {
		this.bg_on = bg_on;
	}

	public void setBg_off(Bitmap bg_off) {
		this.bg_off = bg_off;
	}

	public void setSlip_btn(Bitmap slip_btn) {
		this.slip_btn = slip_btn;
	}

	/**
	 * The setters only swap bitmaps, so call this after them to rebuild the knob rectangles from
	 * the new sizes.
	 */
	public void refreshView() {
		Btn_On = new Rect(0, 0, slip_btn.getWidth(), slip_btn.getHeight());
		Btn_Off = new Rect(bg_off.getWidth() - slip_btn.getWidth(), 0, bg_off.getWidth(), slip_btn.getHeight());
		invalidate();
	}

	public SlipPButton(Context context) {
		super(context);
		init();
	}

	public SlipPButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlipPButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		bg_on = BitmapFactory.decodeResource(getResources(), R.drawable.personal_open_btn);
		bg_off = BitmapFactory.decodeResource(getResources(), R.drawable.personal_close_btn);
		slip_btn = BitmapFactory.decodeResource(getResources(), R.drawable.personal_switch_btn);
		Btn_On = new Rect(0, 0, slip_btn.getWidth(), slip_btn.getHeight());
		Btn_Off = new Rect(bg_off.getWidth() - slip_btn.getWidth(), 0, bg_off.getWidth(), slip_btn.getHeight());
		setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		float x = 0;
		if (NowX < (bg_on.getWidth() / 2)) {
			canvas.drawBitmap(bg_off, (getWidth() - bg_off.getWidth()) / 2, (getHeight() - bg_off.getHeight()) / 2, paint);
			x = NowX - slip_btn.getWidth() / 2;
		} else {
			canvas.drawBitmap(bg_on, (getWidth() - bg_on.getWidth()) / 2, (getHeight() - bg_on.getHeight()) / 2, paint);
			x = bg_on.getWidth() - slip_btn.getWidth() / 2;
		}
		if (OnSlip) {
			if (NowX >= bg_on.getWidth()) {
				x = bg_on.getWidth() - slip_btn.getWidth() / 2;
			} else if (NowX < 0) {
				x = 0;
			} else {
				x = NowX - slip_btn.getWidth() / 2;
			}
		} else {
			// Outside a drag the knob rests at the side given by NowChoose, drawn over the on
			// background when on.
			if (NowChoose) {
				x = Btn_Off.left;
				canvas.drawBitmap(bg_on, (getWidth() - bg_on.getWidth()) / 2, (getHeight() - bg_on.getHeight()) / 2, paint);
			} else {
				x = Btn_On.left;
			}
		}
		if (isChecked) {
			canvas.drawBitmap(bg_on, (getWidth() - bg_on.getWidth()) / 2, (getHeight() - bg_on.getHeight()) / 2, paint);
			x = Btn_Off.left;
			isChecked = !isChecked;
		}
		// Snaps x onto the drawn background and redraws the off background at the left end.
		// Example: view 120 wide, backgrounds 100, knob 40. Off gives x 0, which becomes 10, the
		// background's left edge. On gives Btn_Off.left 60, above 100-40-2 = 58, so x becomes
		// 120-10-40 = 70, flush with the right edge.
		if (x <= 0) {
			x = (getWidth() - bg_off.getWidth()) / 2;
			canvas.drawBitmap(bg_off, (getWidth() - bg_off.getWidth()) / 2, (getHeight() - bg_off.getHeight()) / 2, paint);
		} else if (x > bg_on.getWidth() - slip_btn.getWidth() - 2) {
			x = getWidth() - (getWidth() - bg_off.getWidth()) / 2 - slip_btn.getWidth();
		}
		// 滑块y坐标
		float y = (getHeight() - slip_btn.getHeight()) / 2;
		// 滑块
		canvas.drawBitmap(slip_btn, x, y, paint);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				NowX = event.getX();
				break;
			case MotionEvent.ACTION_DOWN:
				// A down outside the drawn background returns false, so this gesture sends no
				// move or up here.
				float bgLeft = (getWidth() - bg_on.getWidth()) / 2, bgTop = (getHeight() - bg_on.getHeight()) / 2;
				// The bounds are those of the centred on background, inclusive at both edges.
				if (!(event.getX() < bgLeft || event.getX() - bgLeft > bg_on.getWidth()) && !(event.getY() < bgTop || event.getY() - bgTop > bg_on.getHeight())) {
					OnSlip = true;
					DownX = event.getX();
					NowX = DownX;
				} else {
					return false;
				}
				break;
			case MotionEvent.ACTION_UP: {
				OnSlip = false;
				boolean LastChoose = NowChoose;
				// The release x, shifted into background coordinates, decides the state: at or
				// past the middle means on and parks NowX at the on end.
				if (event.getX() - (getWidth() - bg_on.getWidth()) / 2 >= (bg_on.getWidth() / 2)) {
					NowX = bg_on.getWidth() - slip_btn.getWidth() / 2;
					NowChoose = true;
				} else {
					NowX = NowX - (slip_btn.getWidth() / 2);
					NowChoose = false;
				}
				if (isChgLsnOn && (LastChoose != NowChoose)) {
					ChgLsn.OnChanged(NowChoose);
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL: {// 用户没有释放，而是移出到手动滑动的某个位置
				OnSlip = false;
				boolean choose = NowChoose;
				// A cancel carries no usable release point, so the last move position in NowX
				// decides the state instead.
				if (NowX - (getWidth() - bg_on.getWidth()) / 2 >= (bg_on.getWidth() / 2)) {
					NowX = bg_on.getWidth() - slip_btn.getWidth() / 2;
					NowChoose = true;
				} else {
					NowX = NowX - (slip_btn.getWidth() / 2);
					NowChoose = false;
				}
				if (isChgLsnOn && (choose != NowChoose)) {
					ChgLsn.OnChanged(NowChoose);
				}
				break;
			}
			default:
				break;
		}
		invalidate();
		return true;
	}

	// 设置监听器
	public void SetOnChangedListener(OnChangedListener listener) {
		isChgLsnOn = true;
		ChgLsn = listener;
	}

	public interface OnChangedListener {
		public abstract void OnChanged(boolean CheckState);
	}

	/**
	 * Changes the state without calling the listener; a true value also makes the next draw show
	 * the on look once.
	 */
	public void setCheck(boolean isCheck) {
		isChecked = isCheck;
		NowChoose = isCheck;
		invalidate();
	}
}
