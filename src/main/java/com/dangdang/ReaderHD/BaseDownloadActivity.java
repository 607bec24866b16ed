/*
 * Extends BaseActivity so that the download manager is ready before the subclass's createImpl
 * runs. initDownloadModule must return a non-null module, and the factory creates a
 * DownloadManager for it. startDownload, pauseDownload and resumeDownload each wrap the action and
 * parameters in a new Download and pass it to that manager.
 */
package com.dangdang.ReaderHD;

import android.os.Bundle;

import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.download.Download;
import com.dangdang.ReaderHD.network.download.DownloadManager;
import com.dangdang.ReaderHD.network.download.DownloadManagerFactory;
import com.dangdang.ReaderHD.network.download.IDownloadHandle;

public abstract class BaseDownloadActivity
		extends BaseActivity
		implements IDownloadHandle
{
	private DownloadManager mDownloadMgr;
	protected DownloadManagerFactory.DownloadModule mDModule;

	@Override
	protected void onCreateImpl(Bundle savedInstanceState)
	{
		downloadInit();
		createImpl(savedInstanceState);
	}

	private void downloadInit() {
		mDModule = initDownloadModule();
		if (mDModule == null) {
			// A null module stops creation here, before createImpl.
			throw new NullPointerException(" module not null ");
		}
		DownloadManagerFactory mFactory = DownloadManagerFactory.getFactory();
		mDownloadMgr = mFactory.create(mDModule);
	}

	abstract protected DownloadManagerFactory.DownloadModule initDownloadModule();

	abstract protected void createImpl(Bundle savedInstanceState);

	protected void registerDownloadListener(DownloadManagerFactory.DownloadModule module,
			DownloadManager.IDownloadListener l)
	{
		// A null listener is rejected here, before it reaches the manager.
		if (l == null) {
			throw new NullPointerException("[IDownloadListener not null]");
		}

		mDownloadMgr.registerDownloadListener(module, l);
	}

	protected void unRegisterDownloadListener(DownloadManagerFactory.DownloadModule module)
	{
		mDownloadMgr.unRegisterDownloadListener(module);
	}

	@Override
	public Download startDownload(RequestConstant.DangDang_Method action, Object... params) {
		Download download = Download.create(action, params);
		return mDownloadMgr.startDownload(download);
	}

	@Override
	public Download pauseDownload(RequestConstant.DangDang_Method action, Object... params) {
		Download download = Download.create(action, params);
		return mDownloadMgr.pauseDownload(download);
	}

	@Override
	public Download resumeDownload(RequestConstant.DangDang_Method action, Object... params) {
		Download download = Download.create(action, params);
		return mDownloadMgr.resumeDownload(download);
	}
	
	public void pauseAll()
	{
		mDownloadMgr.pauseAll();
	}
	
	/**
	 * The activity's own destroy hook is filled in here, so subclasses implement destoryImpl
	 * instead.
	 */
	@Override
	protected void onDestroyImpl()
	{
		destoryImpl();
	}

	abstract protected void destoryImpl();

}
