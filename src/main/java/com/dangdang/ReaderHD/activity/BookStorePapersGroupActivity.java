/*
 * Hosts BookStorePapersActivity inside a frame container and owns the progress bar for it. The
 * child reaches showLoading and hideLoading through getParentActivity, and these post messages to
 * a Handler that toggles the bar's visibility.
 */
package com.dangdang.ReaderHD.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dangdang.ReaderHD.BaseGroupStoreActivity;
import com.dangdang.ReaderHD.R;

public class BookStorePapersGroupActivity extends BaseGroupStoreActivity{

	private FrameLayout containerView;
	private final int MSG_SHOW_LOADING = 1;
	private final int MSG_HIDE_LOADING = 2;
	@Override
	protected void onCreateImpl(Bundle savedInstanceState) {
		setContentView(R.layout.hd_book_store_papers_group);
		// The container is looked up before startPapers runs; initContainer returns this field,
		// which is null until this line.
		containerView = (FrameLayout)findViewById(R.id.papers_container);
		
		startPapers();
	}

	private void startPapers(){
		Intent intent = new Intent(this, BookStorePapersActivity.class);
		nextActivity(intent, -1, -1);
	}

	@Override
	protected ViewGroup initContainer() {
		return containerView;
	}

	@Override
	protected void onDestroyImpl() {
		
	}
	
	/**
	 * The Handler is created during construction, so it runs messages on the thread that created
	 * the activity.
	 */
	final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SHOW_LOADING:
            	findViewById(R.id.category_progressbar).setVisibility(View.VISIBLE);
                break;
            case MSG_HIDE_LOADING:
            	findViewById(R.id.category_progressbar).setVisibility(View.GONE);
            	break;
            default:
                break;
            }
        }
    };
	
	public void showLoading(){
        // Only a message is queued here; the progress bar changes later, when the handler handles
        // the message.
        handler.sendEmptyMessage(MSG_SHOW_LOADING);
    }
	
	public void hideLoading(){
        handler.sendEmptyMessage(MSG_HIDE_LOADING);
    }
}
