/*
 * Shows an app-upgrade screen that downloads the new APK into a file named from an MD5 of its URL,
 * resumes from that file's current length, and hands the finished file to the system installer.
 * Download callbacks set mStatus and post messages to a Handler, and the Handler refreshes the
 * progress views and the start button's label on the thread that created it. One notification id
 * is shared: an ongoing progress notification posted when the user hides the screen, later
 * replaced by a finish or failure notice. createImpl must run before any click, because the
 * listeners read mUInfo, mApkFile and the views it sets.
 */
package com.dangdang.ReaderHD.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dangdang.ReaderHD.BaseDownloadActivity;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.UpgradeInfo;
import com.dangdang.ReaderHD.network.RequestConstant;
import com.dangdang.ReaderHD.network.download.DownloadManager;
import com.dangdang.ReaderHD.network.download.DownloadManager.DownloadExp;
import com.dangdang.ReaderHD.network.download.DownloadManager.DownloadInfo;
import com.dangdang.ReaderHD.network.download.DownloadManagerFactory.DownloadModule;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.UpgradeHandle.Entry;

import java.io.File;
import java.text.DecimalFormat;

public class UpgradeActivity extends BaseDownloadActivity {

	/**
	 * Intent extra keys: Key_Info carries the UpgradeInfo parcelable, and Key_Entry carries an
	 * Entry constant's name, parsed with valueOf.
	 */
	public static final String Key_Info = "info";
	public static final String Key_Entry = "entry";
	
	private static final int Msg_Update_Progress = 0;
	private static final int Msg_Update_Status = 1;
	private static final RequestConstant.DangDang_Method DownloadAsUrl = RequestConstant.DangDang_Method.DownloadAsUrl;

	/**
	 * Static, so a size reported by the server outlives this activity instance; until
	 * onFileTotalSize runs it is 0, and that is the total passed to startDownload.
	 */
	private static long mServerFileSize = 0l ;
	private ProgressBar mProgressBar;
	private TextView mProgressTextView;
	private TextView mProgressPercentView;
	private TextView mStartDownloadView;
	private TextView mDescView;
	private View mHideDownloadView;
	private View mAfterDownloadView;
	private View mCloseView;
	private TextView mTitleView ;
	/**
	 * Chooses what the start button does in optionDownload and which label updateStatus shows.
	 */
	private DownloadManager.Status mStatus = DownloadManager.Status.UNSTART ;
	private Entry mEntry ;
	private UpgradeInfo mUInfo ;
	private long mFileSize ;
	private NotificationManager mNotifyMgr;
	private Notification mNotify;
	private int mNotifyId = 0;
	/**
	 * Used both as the download identity and as the file-name prefix, so the same URL always maps
	 * to the same partial file and later downloads resume it.
	 */
	private String mIndentityId ;
	private File mApkFile ;
	
	@Override
	protected DownloadModule initDownloadModule() {
		return DownloadModule.DOWNM;
	}
	
	@Override
	protected void createImpl(Bundle savedInstanceState) {
		setContentView(R.layout.hd_book_upgrade_layout);
		Intent intent = getIntent();
		String entryName = intent.getStringExtra(Key_Entry);
		// valueOf throws if the extra is null or names no Entry constant.
		mEntry = Entry.valueOf(entryName);
		mUInfo = (UpgradeInfo) intent.getParcelableExtra(Key_Info) ;
		mFileSize = mUInfo.fileSize ;
		
		mIndentityId = DROSUtility.getMd5(mUInfo.apkUrl.getBytes());
		String fileName = mIndentityId + "[dangdangReaderHD-" + mUInfo.destVersion ;
		mApkFile = DROSUtility.getApkFile(fileName);
		
		printLog("[apkUrl = " + mUInfo.apkUrl + "]");
		printLog("[isCompatible = " + mUInfo.isCompatible() + ", fileSize=" + mFileSize + "]");
		
		mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		initUI() ;
		registerDownloadListener(mDModule, mDownloadListener);
	}
	
	/**
	 * 初始化界面
	 */
	private void initUI() {
		mCloseView = findViewById(R.id.upgrade_close_btn);
		mTitleView = (TextView)findViewById(R.id.upgrade_title) ;
		mProgressTextView = (TextView) findViewById(R.id.upgrade_progress_text);
		mProgressPercentView = (TextView) findViewById(R.id.upgrade_progress_percent);
		mProgressBar = (ProgressBar) findViewById(R.id.upgrade_progressbar);
		mStartDownloadView = (TextView) findViewById(R.id.upgrade_start_btn);
		mAfterDownloadView = findViewById(R.id.upgrade_after_btn);
		mHideDownloadView = findViewById(R.id.upgrade_hidedownload_btn);
		mDescView = (TextView)findViewById(R.id.upgrade_tip_desc);
		
		mDescView.setText(mUInfo.desc);
		mProgressBar.setMax(100);
		// length() is 0 when the file does not exist yet, so a fresh download starts at 0%.
		int len = (int) mApkFile.length();
		updateProgress(len > mFileSize ? 0 : len);
		// A file already as long as the expected size counts as downloaded: the screen opens in
		// FINISH state and the start button installs.
		if(len == mFileSize) {
			mStatus = DownloadManager.Status.FINISH ;
			mHideDownloadView.setVisibility(View.GONE);
			mAfterDownloadView.setVisibility(View.GONE);
			mHideDownloadView.setEnabled(false);
			mAfterDownloadView.setEnabled(false);
			mStartDownloadView.setText(R.string.install);
		}
		
		mCloseView.setOnClickListener(mClickListener);
		mStartDownloadView.setOnClickListener(mClickListener);
		mAfterDownloadView.setOnClickListener(mClickListener);
		mHideDownloadView.setOnClickListener(mClickListener);
		
		// S.M、T.M、H.M
		if(mUInfo.isCompatible()) {
			mHideDownloadView.setVisibility(View.GONE);
		}
	}
	
	final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) { 
			switch(v.getId()) {
			case R.id.upgrade_close_btn :
				closeCurrentActivity();
				break ;
			case R.id.upgrade_start_btn :
				optionDownload(mStatus);
				break ;
			case R.id.upgrade_hidedownload_btn :
				// H.M
				optionDownload(mStatus);
				if(mEntry == Entry.Launch) {
					startBookShelf();
				}
				String ticker = getString(R.string.app_name) + " V" + mUInfo.destVersion + getString(R.string.downloadstatus_downloading);
				sendNotifyOfDownloading(ticker);
				finish();
				break ;
			case R.id.upgrade_after_btn :
				closeCurrentActivity();
				break ;
			}
		}
	} ;
	
	private void updateProgress(int len) {
		// Example: len = 512000 and mFileSize = 2048000 give "500KB / 2000KB", p = 25.0, progress
		// 25 and "25.00%".
		String progressText=  (len/1024) + "KB" + " / " + (mFileSize/1024) + "KB" ;
		float p = 0 ;
		try{
			p =  (len * 100f) / mFileSize;
		}catch(Exception e) {
		}
		
		DecimalFormat df = new DecimalFormat("0.00");
		// The bar never shows less than 1, matching the 1 the notification starts with.
		int progress = p < 1 ? 1 : (int)p ;
		String progressPercent = df.format(p) + "%" ;
		
		mProgressBar.setProgress(progress);
		mProgressTextView.setText(progressText);
		mProgressPercentView.setText(progressPercent);
		
		// Only every 4th whole percent (and 100) refreshes the notification, and only after
		// sendNotifyOfDownloading has created it; at 25% above it is skipped, at 24 or 28 it is
		// sent. Clearing the ticker stops each refresh from scrolling the text again.
		if((progress == 100 || progress % 4 == 0) && mNotify != null) {
			mNotify.contentView.setProgressBar(R.id.msg_upgrade_progressbar, 100, progress, false);
			mNotify.contentView.setTextViewText(R.id.msg_upgrade_progress_text, progressText);
			mNotify.contentView.setTextViewText(R.id.msg_upgrade_progress_percent, progressPercent);
			mNotify.tickerText = null ;
			mNotifyMgr.notify(mNotifyId, mNotify);
		}
	}
	
	private void updateStatus() {
		int resid = R.string.upgrade ;
		switch(mStatus) {
		default:
		case UNSTART: resid = R.string.upgrade ; break ;
		case FAILED: 
			resid = R.string.upgrade ; 
			String track = getString(R.string.downloadfailed);
			// Failure notice taps reopen this screen (see sendNotify); the finish notice below has
			// no tap action.
			sendNotify(track, mTitleView.getText(), track, true);
			break ;
		case DOWNLOADING: resid = R.string.upgrading ; break ;
		case PAUSE: resid = R.string.continue_upgrade ; break ;
		case FINISH: 
			resid = R.string.install ; 
			mHideDownloadView.setEnabled(false);
			mAfterDownloadView.setEnabled(false);
			track = getString(R.string.downloadfinish);
			sendNotify(track, mTitleView.getText(), track, false);
			break ;
		}
		mStartDownloadView.setText(resid);
	}
	
	private void optionDownload(final DownloadManager.Status s) {
		final String indentityId = mIndentityId ;
		final String url = mUInfo.apkUrl ; 
		// startPosition is the bytes already on disk, so PAUSE and FAILED both resume rather than
		// restart; DOWNLOADING has no case, so a click while downloading does nothing.
		final long total = mServerFileSize ; 
		final long startPosition = mApkFile.length() ;
		switch(mStatus) {
		case PENDING:
		case UNSTART:
		case FAILED:
			startDownload(DownloadAsUrl, indentityId, url, startPosition,  total, mApkFile);
			break ;
		case PAUSE:
			startDownload(DownloadAsUrl, indentityId, url, startPosition, total,  mApkFile);
			break ;
		case FINISH:
			installApk(mApkFile);
			break ;
		}
	}
	
	private void installApk(File file) {
		Intent myIntent = new Intent();
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myIntent.setAction(Intent.ACTION_VIEW);
		myIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(myIntent);
	}

	/**
	 * Download callbacks only post here; view updates happen in handleMessage on the thread that
	 * built this field, which is the activity's thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case Msg_Update_Progress :
				int len = msg.arg1 ;
				updateProgress(len);
				break;
			case Msg_Update_Status:
				updateStatus();
				break;
			}	
		}
	};
	
	final DownloadManager.IDownloadListener mDownloadListener = 
			new DownloadManager.IDownloadListener() {

		// Makes a DOWNLOADING run post only one status update; pause and failure reset it so the
		// next run relabels the button again.
		private boolean first = false;
		@Override
		public void onDownloading(DownloadInfo info) {
			int len = (int) info.progress.progress ;
			printLog(" apk onDownloading " +   len + " = "+  info.progress.total);
			Message msg = Message.obtain();
			msg.what = Msg_Update_Progress ;
			msg.arg1 = len ;
			handler.sendMessage(msg);
			mStatus = DownloadManager.Status.DOWNLOADING;
			if(!first) {
				first = true ;
				handler.sendEmptyMessage(Msg_Update_Status);
			}
		}

		@Override
		public void onPauseDownload(DownloadInfo info) {
			first = false ;
			mStatus = DownloadManager.Status.PAUSE;
			handler.sendEmptyMessage(Msg_Update_Status);
		}

		@Override
		public void onDownloadFinish(DownloadInfo info) {
			printLog(" apk onDownloadFinish "  );
			mStatus = DownloadManager.Status.FINISH;
			handler.sendEmptyMessage(Msg_Update_Status);
			// Installation starts straight from the callback, not through the handler.
			installApk(mApkFile);
		}

		@Override
		public void onFileTotalSize(DownloadInfo info) {
			printLog(" apk onFileTotalSize[" + info.download.getParams()[0] + "]{progress="+ info.progress.progress + ",Total=" + info.progress.total  + "}");
			// The server's total replaces the size from UpgradeInfo for percentages and for the
			// next startDownload call.
			mFileSize = info.progress.total ;
			// 文件至始至终大小以服务器返回值为准
			mServerFileSize = mFileSize ;
		}

		@Override
		public void onDownloadFailed(DownloadInfo info, DownloadExp exp) {
			first = false ;
			mStatus = DownloadManager.Status.FAILED;
			handler.sendEmptyMessage(Msg_Update_Status);
			sendMsg2Toast(R.string.update_config_fail);
		}
	};

	@Override
	protected void destoryImpl() {
	}
	
	/**
	 * finish() only queues the close, so the result and bookshelf steps after it still run. Launch
	 * entries either return result code 11 (compatible upgrade) or open the bookshelf; other
	 * entries just close.
	 */
	private void closeCurrentActivity() {
		finish();
		if(mEntry == Entry.Launch) {
			if(mUInfo.isCompatible()) {
				// S.M、T.M
				setResult(11);
				mStatus = DownloadManager.Status.PAUSE;
				
			} else {
				// H.M
				startBookShelf();
			}
		} 
	}
	
	private void startBookShelf() {
		Intent intent = new Intent(this, BookShelfActivity.class);
		startActivity(intent);
		setResult(11);
	}
	
	private void sendNotifyOfDownloading(String ticker) {
		mNotify = new Notification();
		mNotify.icon = R.drawable.ic_launcher_s ;
		// FLAG_NO_CLEAR keeps the progress notification from being swiped away; updateProgress
		// keeps changing it through mNotify.
		mNotify.flags = Notification.FLAG_NO_CLEAR;
		mNotify.tickerText = ticker ;
		
		RemoteViews remoteView=new RemoteViews(getPackageName(), R.layout.hd_book_upgrade_msg);
		remoteView.setProgressBar(R.id.msg_upgrade_progressbar, 100, 1, false);
		remoteView.setTextViewText(R.id.msg_upgrade_progress_text, "0KB / " + (mFileSize/1024) + "KB") ;
		remoteView.setTextViewText(R.id.msg_upgrade_progress_percent, "0.00%") ;
		mNotify.contentView=remoteView ;
		
		// The empty Intent gives the notification a content action that opens nothing specific.
		PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), R.string.app_name, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		// 赋予窗口意图
		mNotify.contentIntent = contentIntent;
		mNotifyMgr.notify(mNotifyId, mNotify);
	}
	
	/**
	 * Shares mNotifyId with the progress notification, so it replaces it. When intent is true,
	 * tapping reopens this activity with the same UpgradeInfo and Entry.Default, so the
	 * Launch-only paths are skipped.
	 */
	private void sendNotify(CharSequence tickerText, CharSequence title, String content, boolean intent) {
		long when = System.currentTimeMillis();
		Notification notify = new Notification(R.drawable.ic_launcher_s, tickerText , when);
		// Auto-cancel removes the notice once it is tapped.
		notify.flags = Notification.FLAG_AUTO_CANCEL; // 消息窗口获取点击后，自动删除该窗口
		// 异步发送界面
		PendingIntent contentIntent = null ;
		if(intent) {
			Intent asycIntent = new Intent(getBaseContext(), UpgradeActivity.class);  
			asycIntent.putExtra(Key_Info, mUInfo);  
			asycIntent.putExtra(Key_Entry, Entry.Default.name());  
			asycIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			contentIntent = PendingIntent.getActivity(getBaseContext(), R.string.app_name, asycIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		// 赋予窗口意图
		notify.setLatestEventInfo(getBaseContext(), title, content, contentIntent);
		mNotifyMgr.notify(mNotifyId, notify);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back follows the close-button rules, except that a compatible Launch entry consumes the
		// key and returns true instead of passing it to super.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			if(mEntry == Entry.Launch) {
				if(mUInfo.isCompatible()) {
					// S.M、T.M
					setResult(11);
					return true ;
				} else {
					// H.M
					startBookShelf();
				}
			} 
		}
		return super.onKeyDown(keyCode, event);
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		printLog(" onPause() ");
		// Paired with onResume so the statistics library can time how long this screen is shown.
		UmengStatistics.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		printLog(" onResume() ");
		UmengStatistics.onResume(this);
	}
	
}
