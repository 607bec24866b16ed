package com.dangdang.ReaderHD.service;

import android.content.Context;

import com.dangdang.ReaderHD.database.DownloadDbHelper;
import com.dangdang.ReaderHD.log.LogM;

/**
 * Base of the services that keep their tables in dddownload.db (msgs, downloads). Subclasses take
 * synchronized(IService.class) around their database use.
 */
public abstract class IService {

	private static final LogM logger = LogM.getLog(IService.class);

	protected DownloadDbHelper mDb;

	public IService(Context context) {
		mDb = new DownloadDbHelper(context);
	}

	protected void printLog(String log) {
		logger.i(false, "[" + getClass().getSimpleName() + "] " + log);
	}
}
