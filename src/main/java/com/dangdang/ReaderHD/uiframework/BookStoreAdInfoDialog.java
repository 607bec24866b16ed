/*
 * Ad info dialog showing one text view from book_store_ad_info, which callers fill through
 * getTextView once onCreateD has run. Any touch-down that no view in the dialog consumes cancels
 * the dialog.
 */
package com.dangdang.ReaderHD.uiframework;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dangdang.ReaderHD.R;

public class BookStoreAdInfoDialog extends IDialog {
	protected TextView mTextView;
	public BookStoreAdInfoDialog(Context context) {
		super(context);
	}

	public BookStoreAdInfoDialog(Context context, boolean flag,
			DialogInterface.OnCancelListener listener) {
		super(context, flag, listener);
	}

	public BookStoreAdInfoDialog(Context context, int theme) {
		super(context, theme);
	}

	public TextView getTextView(){
		return mTextView;
	}
	
	public void onCreateD() {
		this.setContentView(R.layout.book_store_ad_info);
		mTextView = (TextView) findViewById(R.id.bs_detail_info);
	}
	
	public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
        	// cancel() runs any cancel listener and then dismisses, so a single tap anywhere
        	// unhandled closes the dialog.
        	this.cancel();
            return true;
        }
        return false;
    }
}
