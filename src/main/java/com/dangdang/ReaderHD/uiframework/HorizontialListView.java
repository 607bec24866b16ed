package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The name the book-store layouts and activities use for {@link HorizontalListView}.
 */
public class HorizontialListView extends HorizontalListView {

	public HorizontialListView(Context context) {
		super(context);
	}

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontialListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
