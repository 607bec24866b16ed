package com.dangdang.ReaderHD.uiframework;

import android.content.Context;

import com.dangdang.ReaderHD.R;

/**
 * Dialog that only shows the loading spinner, e.g. while an upgrade check runs.
 */
public class LoadingDialog extends IDialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onCreateD() {
		setContentView(R.layout.hd_book_loading);
	}
}
