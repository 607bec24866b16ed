/*
 * Purchase info dialog with a text line and a buy button from book_store_buy_info. Callers set the
 * text with setInfo and attach the buy action with setOnClickListener. Both calls work only after
 * onCreateD has bound the views.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;

public class BuyInfoDialog extends IDialog {

	private TextView mInfoView;

	public BuyInfoDialog(Context context, boolean flag,
			DialogInterface.OnCancelListener listener) {
		super(context, flag, listener);
	}

	public BuyInfoDialog(Context context, int theme) {
		super(context, theme);
	}

	public BuyInfoDialog(Context context) {
		super(context);
	}

	@Override
	public void onCreateD() {
		this.setContentView(R.layout.book_store_buy_info);
		mInfoView = (TextView) findViewById(R.id.buy_info_text);
	}

	/**
	 * Looks the button up by id on each call, so a later call replaces the earlier listener.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		View buyView = findViewById(R.id.buy_info_button);
		buyView.setOnClickListener(listener);
	}
	
	public void setInfo(String info){
		mInfoView.setText(info);
	}
}
