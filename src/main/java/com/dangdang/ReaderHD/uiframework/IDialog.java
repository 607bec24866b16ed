/*
 * Base dialog that stores its Context and, from every constructor, calls the subclass hook
 * onCreateD right after the platform Dialog is built; printLog sends text to a logger shared by
 * the class.
 */
package com.dangdang.ReaderHD.uiframework;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dangdang.ReaderHD.log.LogM;

public abstract class IDialog extends Dialog implements DialogInterface {

	private static final LogM logger = LogM.getLog(IDialog.class);
	protected Context mContext = null;

	public IDialog(Context context) {
		super(context);
		mContext = context;
		onCreateD();
	}
	
	public IDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		onCreateD();
	}
	
	public IDialog(Context context, boolean cancelable,
            OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
        onCreateD();
    }

	public void printLog(String log){
		logger.i(false, log);
	}

	/**
	 * Runs inside the constructor, before the subclass's own field initialisers have run.
	 */
	public abstract void onCreateD();
}
