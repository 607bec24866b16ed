package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of the book-shelf centre page (R.layout.hd_book_shelf_contentview): search box, category
 * title, book grid and recommendation strip.
 */
public class BookShelfContentView extends RelativeLayout {

	public BookShelfContentView(Context context) {
		super(context);
	}

	public BookShelfContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookShelfContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
