/*
 * Hosts the store home page inside a frame. onCreateImpl sets the layout and keeps the frame,
 * which initContainer hands to the base class, then starts the home activity through nextActivity.
 * showLoading and hideLoading post messages so the shared progress bar is shown or hidden in the
 * handler.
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

public class BookStoreHomeGroupActivity extends BaseGroupStoreActivity {

    private FrameLayout containerView;

    @Override
    protected void onCreateImpl(Bundle savedInstanceState) {
        setContentView(R.layout.hd_book_store_home_group);
        // Set before startHome, so initContainer already returns this frame when the home page is
        // opened.
        containerView = (FrameLayout) findViewById(R.id.home_container);
        startHome();
    }

    /*
     * 启动首页
     */
    private void startHome() {
        Intent intent = new Intent(this, BookStoreHomeActivity.class);
        nextActivity(intent, -1, -1);
    }

    @Override
    protected ViewGroup initContainer() {
        return containerView;
    }

    @Override
    protected void onDestroyImpl() {
    }

    private final int MSG_SHOW_LOADING = 1;
    private final int MSG_HIDE_LOADING = 2;

    /**
     * Sending through the handler means callers on any thread end up changing the view inside
     * handleMessage.
     */
    public void showLoading() {
        handler.sendEmptyMessage(MSG_SHOW_LOADING);
    }

    public void hideLoading() {
        handler.sendEmptyMessage(MSG_HIDE_LOADING);
    }

    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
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
}
