package com.dangdang.ReaderHD.network.download;

import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.IDownloadRequest;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载队列: runs the DownloadTasks of one DownloadManager on a small thread pool, so downloads
 * never run on the UI thread. Tasks beyond the pool size wait their turn. Tasks are kept by URL,
 * so the same URL is never downloaded twice at once and a pause can find its running task.
 */
public class DownloadQueue {

	private static final LogM logger = LogM.getLog(DownloadQueue.class);

	/** How many downloads of one module run at the same time. */
	private static final int THREADS = 2;

	private final ExecutorService mExecutor = Executors.newFixedThreadPool(THREADS);

	/** key = url */
	private final Map<String, DownloadTask> mTasks = new Hashtable<String, DownloadTask>();

	/** Queues the task; it starts as soon as a thread is free. */
	public void execute(DownloadTask task) {
		String url = task.getRequest().getUrl();
		mTasks.put(url, task);
		mExecutor.execute(task);
		printLog("[execute url=" + url + ", size=" + mTasks.size() + "]");
	}

	/** The task queued or running for this url, or null. */
	public DownloadTask get(String url) {
		return url == null ? null : mTasks.get(url);
	}

	public boolean contains(String url) {
		return get(url) != null;
	}

	/**
	 * Forgets the task of this request. A newer task for the same url (a restart) is left in place.
	 */
	public DownloadTask remove(IDownloadRequest request) {
		String url = request.getUrl();
		DownloadTask task = mTasks.get(url);
		if (task != null && task.getRequest() == request) {
			mTasks.remove(url);
			return task;
		}
		return null;
	}

	/** Pauses every queued or running task. Each reports its pause through its callback. */
	public void pauseAll() {
		List<DownloadTask> tasks = new ArrayList<DownloadTask>(mTasks.values());
		for (DownloadTask task : tasks) {
			task.pauseTask();
		}
	}

	/** Pauses everything and forgets all tasks. The pool stays usable. */
	public void clear() {
		pauseAll();
		mTasks.clear();
	}

	private void printLog(String log) {
		logger.i(false, log);
	}

	/**
	 * DownloadTask 的回调. responseCode is the HTTP status; for failures reason says why
	 * (12 request or response error, 13 unknown length, 21 file write error).
	 */
	public interface DownloadCallback {
		void onFileTotalSize(DownloadManager.Progress progress, int responseCode, IDownloadRequest request);

		void onDownloading(DownloadManager.Progress progress, int responseCode, IDownloadRequest request);

		void onDownloadFinish(DownloadManager.Progress progress, int responseCode, IDownloadRequest request);

		void onPauseDownload(DownloadManager.Progress progress, int responseCode, IDownloadRequest request);

		void onDownloadFailed(int responseCode, int reason, IDownloadRequest request);
	}
}
