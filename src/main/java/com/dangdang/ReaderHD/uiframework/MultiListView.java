/*
 * Adds no behaviour of its own: each of the three constructors passes its arguments unchanged to
 * ExpandListView, so this list looks and measures exactly like it.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The coupon list: a full-height list like {@link ExpandListView}.
 */
public class MultiListView extends ExpandListView {

	public MultiListView(Context context) {
		super(context);
	}

	public MultiListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
