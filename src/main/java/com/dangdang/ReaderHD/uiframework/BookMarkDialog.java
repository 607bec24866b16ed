/*
 * Bookmark edit dialog. It builds its content from book_store_bookmark_edit in onCreateD and
 * exposes the note field, the progress text and the two buttons. The cancel button dismisses the
 * dialog until a caller replaces its listener.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;

public class BookMarkDialog extends IDialog {

	private EditText mEditText ;
	private TextView mProgressView ;
	private View mSure;
	private View mCancel;
	public BookMarkDialog(Context context, boolean flag, DialogInterface.OnCancelListener listener) {
		super(context, flag, listener);
	}
	
	public BookMarkDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public BookMarkDialog(Context context) {
		super(context);
	}
	
	@Override
	public void onCreateD() {
		this.setContentView(R.layout.book_store_bookmark_edit);
		mEditText = (EditText) findViewById(R.id.bookmark_edit_content);
		mProgressView = (TextView) findViewById(R.id.bookmark_edit_percent);
		mSure = findViewById(R.id.bookmark_edit_ok);
		mCancel = findViewById(R.id.bookmark_edit_cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BookMarkDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Returns the field's text as typed. An empty field yields an empty string.
	 */
	public String getMarkCotent(){
		return mEditText.getText().toString();
	}
	public EditText getEditText(){
		return mEditText;
	}
	public TextView getProgressText(){
		return mProgressView;
	}
	
	/**
	 * Looks the button up by id on each call, so it works only after the content view is set. A
	 * second call replaces the earlier listener.
	 */
	public void setOnSureClickListener(View.OnClickListener listener){
		findViewById(R.id.bookmark_edit_ok).setOnClickListener(listener);
	}
	
	/**
	 * Replaces the default dismiss handler. The new listener must dismiss the dialog itself if
	 * that is wanted.
	 */
	public void onCancelClickListener(View.OnClickListener listener){
		findViewById(R.id.bookmark_edit_cancel).setOnClickListener(listener);
	}
}
