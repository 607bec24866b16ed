package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The reader's jump bar. After each layout it tells its callback how wide the bar is, so the page
 * number label above it can be placed.
 */
public class ReadSeekBar extends SeekBar {

	private OnLayoutCallBack mOlCallback;

	public ReadSeekBar(Context context) {
		super(context);
	}

	public ReadSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReadSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOlCallback(OnLayoutCallBack callback) {
		mOlCallback = callback;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mOlCallback != null) {
			mOlCallback.callback(getWidth());
		}
	}

	public interface OnLayoutCallBack {
		void callback(int width);
	}
}
