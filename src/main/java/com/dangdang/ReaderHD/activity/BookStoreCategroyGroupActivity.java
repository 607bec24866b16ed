/*
 * Hosts BookStoreCategroyActivity in its category container by starting it through nextActivity
 * when created. It also exposes showLoading and hideLoading, which the child calls to toggle a
 * shared progress bar.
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

public class BookStoreCategroyGroupActivity extends BaseGroupStoreActivity {

    private FrameLayout mContainerView;


    @Override
    protected void onCreateImpl(Bundle savedInstanceState) {
        setContentView(R.layout.hd_book_store_category_group);
        mContainerView = (FrameLayout) findViewById(R.id.category_container);
        startCategory();
    }

    private void startCategory() {
        Intent intent = new Intent(this, BookStoreCategroyActivity.class);
        nextActivity(intent, null, null);
    }


    @Override
    protected ViewGroup initContainer() {
        return this.mContainerView;
    }


    @Override
    protected void onDestroyImpl() {

    }


    /**
     * Both requests go through the handler, so the progress bar changes on the thread that owns
     * the handler rather than on the caller's thread.
     */
    private final int MSG_SHOW_LOADING = 1;
    private final int MSG_HIDE_LOADING = 2;

    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_LOADING:
                    findViewById(R.id.category_progressbar).setVisibility(View.VISIBLE);
                    break;

                case MSG_HIDE_LOADING:
                    findViewById(R.id.category_progressbar).setVisibility(View.GONE);
                    break;
            }
        }
    };


    public void showLoading() {
        handler.sendEmptyMessage(MSG_SHOW_LOADING);
    }


    public void hideLoading() {
        handler.sendEmptyMessage(MSG_HIDE_LOADING);
    }
}
