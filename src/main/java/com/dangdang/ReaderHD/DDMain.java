/*
 * Launch screen: shows a start layout, runs the upgrade check and the CSS update, then opens the
 * bookshelf. It finishes itself, so Back from the bookshelf does not return here.
 */
package com.dangdang.ReaderHD;

import android.content.Intent;
import android.os.Bundle;

import com.dangdang.ReaderHD.activity.BookShelfActivity;
import com.dangdang.ReaderHD.epubreader.bookinfo.UpdateCss;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.UpgradeHandle;

public class DDMain extends BaseActivity{
	protected UpdateCss mUpdateCss;

    @Override
    protected void onCreateImpl(Bundle savedInstanceState) {
    	setContentView(R.layout.hd_book_main);//首先显示一个打开界面
    	// 初始化主线
    	DROSUtility.getOSUtilityInstance().setContext(this);
    	new UpgradeHandle(getApplicationContext(), UpgradeHandle.Entry.Launch).checkUpgrade(false);//做版本检测
    	// 更新css
    	mUpdateCss = new UpdateCss(mConfigManager);
    	mUpdateCss.execute(this);
    	Intent intent = new Intent(DDMain.this, BookShelfActivity.class);
    	startActivity(intent);
    	finish();
    }

    @Override
    protected void onDestroyImpl() {
    }
}
