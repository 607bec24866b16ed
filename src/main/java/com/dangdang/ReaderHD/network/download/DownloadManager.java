package com.dangdang.ReaderHD.network.download;

import android.os.Handler;
import android.os.Looper;

import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.IDownloadRequest;
import com.dangdang.ReaderHD.network.ModuleHolder;
import com.dangdang.ReaderHD.network.RequestFactory;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

/**
 * 下载管理: the download engine of one DownloadManagerFactory.DownloadModule.
 * <p>
 * A Download names its request through its action: the text after "action=" is the
 * RequestFactory method that builds the IDownloadRequest from the Download's params (the same
 * reflection CommandManager uses). Each request runs as a DownloadTask in this manager's
 * DownloadQueue, off the UI thread. Task events are turned into DownloadInfo and delivered on the
 * main thread to the listener registered for the module (and to the Download's own listeners).
 * Events from a task that was paused, failed or replaced are dropped.
 */
public class DownloadManager {

	private static final LogM logger = LogM.getLog(DownloadManager.class);

	private static final int EVENT_TOTAL_SIZE = 1;
	private static final int EVENT_DOWNLOADING = 2;
	private static final int EVENT_FINISH = 3;
	private static final int EVENT_PAUSE = 4;
	private static final int EVENT_FAILED = 5;

	/** reason reported when no request could be built from a Download */
	private static final int REASON_REQUEST = 12;

	private static final ModuleHolder mRequestFactory = new ModuleHolder(RequestFactory.class);

	private final DownloadManagerFactory.DownloadModule mModule;
	private final Map<DownloadManagerFactory.DownloadModule, IDownloadListener> mListeners = new Hashtable<DownloadManagerFactory.DownloadModule, IDownloadListener>();
	/** Requests whose task events are still wanted, with the Download they came from. */
	private final Map<IDownloadRequest, Download> mActive = new Hashtable<IDownloadRequest, Download>();
	private final DownloadQueue mQueue = new DownloadQueue();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public DownloadManager(DownloadManagerFactory.DownloadModule module) {
		mModule = module;
	}

	public void registerDownloadListener(DownloadManagerFactory.DownloadModule module, IDownloadListener l) {
		mListeners.put(module, l);
	}

	public void unRegisterDownloadListener(DownloadManagerFactory.DownloadModule module) {
		mListeners.remove(module);
	}

	/**
	 * Queues the download. The Download gets the request url at once, so callers can store it. A
	 * url that is already queued or running is not started twice.
	 */
	public Download startDownload(Download download) {
		IDownloadRequest request = createRequest(download);
		if (request == null) {
			return download;
		}
		String url = request.getUrl();
		download.setUrl(url);
		if (mQueue.contains(url)) {
			printLog("[startDownload already queued: " + url + "]");
			return download;
		}
		mActive.put(request, download);
		// A destination that cannot be opened is reported (reason 21) by the constructor itself.
		DownloadTask task = new DownloadTask(request, mCallback);
		if (mActive.containsKey(request)) {
			mQueue.execute(task);
		}
		printLog("[startDownload " + download.getAction() + ", start=" + request.getStartPosition() + ", total="
				+ request.getTotalSize() + ", url=" + url + "]");
		return download;
	}

	/**
	 * Pauses the running or waiting task of this download; the pause arrives through the listener.
	 * With no task at all (e.g. a state left over from an earlier run) the pause is reported
	 * directly, so the caller's stored state can leave "downloading". A task that already
	 * finished is left alone.
	 */
	public Download pauseDownload(Download download) {
		IDownloadRequest request = createRequest(download);
		if (request == null) {
			return download;
		}
		String url = request.getUrl();
		download.setUrl(url);
		DownloadTask task = mQueue.get(url);
		if (task != null) {
			task.pauseTask();
		} else {
			Progress p = new Progress();
			p.progress = request.getStartPosition();
			p.total = request.getTotalSize();
			post(EVENT_PAUSE, newInfo(download, p, request), null, request);
		}
		printLog("[pauseDownload url=" + url + ", running=" + (task != null) + "]");
		return download;
	}

	/** Continues a paused download from the position its params give. */
	public Download resumeDownload(Download download) {
		return startDownload(download);
	}

	public void pauseAll() {
		printLog("[pauseAll module=" + mModule + "]");
		mQueue.pauseAll();
	}

	/** Stops every task and forgets tasks and listeners. */
	public void clear() {
		printLog("[clear module=" + mModule + "]");
		mQueue.clear();
		mActive.clear();
		mListeners.clear();
	}

	/** RequestFactory.&lt;method named by the action&gt;(params) */
	private IDownloadRequest createRequest(Download download) {
		try {
			String methodName = download.getAction().getMethod().split("=")[1];
			return (IDownloadRequest) mRequestFactory.mInvoke(methodName, download.getParams());
		} catch (Exception e) {
			e.printStackTrace();
			printLog("[createRequest failed: " + download.getAction() + "]");
			DownloadExp exp = new DownloadExp();
			exp.statusCode = REASON_REQUEST;
			post(EVENT_FAILED, newInfo(download, new Progress(), null), exp, null);
			return null;
		}
	}

	private DownloadInfo newInfo(Download download, Progress p, IDownloadRequest request) {
		DownloadInfo info = new DownloadInfo();
		info.download = download;
		info.progress = p;
		if (request != null) {
			info.url = request.getUrl();
			info.file = request.getDest();
		}
		return info;
	}

	/** Copies the task's progress, which the task keeps reusing. */
	private static Progress copy(Progress p) {
		Progress c = new Progress();
		c.progress = p.progress;
		c.total = p.total;
		return c;
	}

	/**
	 * Delivers an event on the main thread. Finish, pause and failure also drop the task from the
	 * queue there, so a pause clicked before the event arrives still finds the task.
	 */
	private void post(final int event, final DownloadInfo info, final DownloadExp exp, final IDownloadRequest request) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (request != null && (event == EVENT_FINISH || event == EVENT_PAUSE || event == EVENT_FAILED)) {
					mQueue.remove(request);
				}
				deliver(mListeners.get(mModule), event, info, exp);
				for (IDownloadListener l : info.download.getListeners()) {
					deliver(l, event, info, exp);
				}
			}
		});
	}

	private void deliver(IDownloadListener l, int event, DownloadInfo info, DownloadExp exp) {
		if (l == null) {
			return;
		}
		switch (event) {
		case EVENT_TOTAL_SIZE:
			l.onFileTotalSize(info);
			break;
		case EVENT_DOWNLOADING:
			l.onDownloading(info);
			break;
		case EVENT_FINISH:
			l.onDownloadFinish(info);
			break;
		case EVENT_PAUSE:
			l.onPauseDownload(info);
			break;
		case EVENT_FAILED:
			l.onDownloadFailed(info, exp);
			break;
		}
	}

	/** Task events, on the task's thread (a pause of a waiting task comes on the pausing thread). */
	private final DownloadQueue.DownloadCallback mCallback = new DownloadQueue.DownloadCallback() {

		@Override
		public void onFileTotalSize(Progress progress, int responseCode, IDownloadRequest request) {
			Download download = mActive.get(request);
			if (download != null) {
				post(EVENT_TOTAL_SIZE, newInfo(download, copy(progress), request), null, request);
			}
		}

		@Override
		public void onDownloading(Progress progress, int responseCode, IDownloadRequest request) {
			Download download = mActive.get(request);
			if (download != null) {
				post(EVENT_DOWNLOADING, newInfo(download, copy(progress), request), null, request);
			}
		}

		@Override
		public void onDownloadFinish(Progress progress, int responseCode, IDownloadRequest request) {
			Download download = mActive.remove(request);
			if (download != null) {
				printLog("[onDownloadFinish url=" + request.getUrl() + ", total=" + progress.total + "]");
				post(EVENT_FINISH, newInfo(download, copy(progress), request), null, request);
			}
		}

		@Override
		public void onPauseDownload(Progress progress, int responseCode, IDownloadRequest request) {
			Download download = mActive.remove(request);
			if (download != null) {
				printLog("[onPauseDownload url=" + request.getUrl() + ", progress=" + progress.progress + "]");
				post(EVENT_PAUSE, newInfo(download, copy(progress), request), null, request);
			}
		}

		@Override
		public void onDownloadFailed(int responseCode, int reason, IDownloadRequest request) {
			Download download = mActive.remove(request);
			if (download == null) {
				return;
			}
			printLog("[onDownloadFailed code=" + responseCode + ", reason=" + reason + ", url=" + request.getUrl() + "]");
			// A task can keep reporting failures chunk after chunk; stop it. Its pause is dropped.
			DownloadTask task = mQueue.get(request.getUrl());
			if (task != null && task.getRequest() == request) {
				task.pauseTask();
			}
			Progress p = new Progress();
			p.progress = request.getStartPosition();
			p.total = request.getTotalSize();
			DownloadExp exp = new DownloadExp();
			exp.statusCode = reason;
			post(EVENT_FAILED, newInfo(download, p, request), exp, request);
		}
	};

	private void printLog(String log) {
		logger.i(false, log);
	}

	/**
	 * 下载状态. getStatus() is the text kept in the downloads table.
	 */
	public enum Status {
		UNSTART("unstart"),
		PENDING("pending"),
		WAIT("wait"),
		DOWNLOADING("downloading"),
		PAUSE("pause"),
		RESUME("resume"),
		FINISH("finish"),
		FAILED("failed");

		private final String mStatus;

		Status(String status) {
			mStatus = status;
		}

		public String getStatus() {
			return mStatus;
		}

		/** The status stored as this text; UNSTART for null or unknown text. */
		public static Status convert(String status) {
			for (Status s : values()) {
				if (s.mStatus.equals(status)) {
					return s;
				}
			}
			return UNSTART;
		}
	}

	/** 下载事件监听, always called on the main thread. */
	public interface IDownloadListener {
		void onDownloading(DownloadInfo info);

		void onPauseDownload(DownloadInfo info);

		void onDownloadFinish(DownloadInfo info);

		void onFileTotalSize(DownloadInfo info);

		void onDownloadFailed(DownloadInfo info, DownloadExp exp);
	}

	/**
	 * One event: the Download (params[0] is the caller's id), its progress, the request url and
	 * the destination file.
	 */
	public static class DownloadInfo {
		public Download download;
		public Progress progress;
		public String url;
		public File file;

		@Override
		public String toString() {
			return "DownloadInfo[action=" + (download == null ? null : download.getAction()) + ", progress="
					+ (progress == null ? null : progress.progress + "/" + progress.total) + ", url=" + url + ", file="
					+ file + "]";
		}
	}

	/** Why a download failed: 11 no network, 12 request/response error, 13 unknown size, 21 file write error. */
	public static class DownloadExp {
		public int statusCode;
	}

	/** Bytes done and total bytes. */
	public static class Progress {
		public long progress;
		public long total;
	}
}
