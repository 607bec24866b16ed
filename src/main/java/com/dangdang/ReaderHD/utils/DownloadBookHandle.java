package com.dangdang.ReaderHD.utils;

import android.content.Context;

import com.dangdang.ReaderHD.domain.ShelfBook;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.download.DownloadManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * 书籍下载文件管理: where a full (isFull) or try-read book is downloaded, how far it got, and its
 * DRM key. A book lives in its product dir as &lt;productId&gt;.epub with the key beside it in
 * "book_key" (where EpubReaderActivity looks for it). Full books go to the logged-in user's dir,
 * try-read books to the default user's dir ("undefine").
 */
public class DownloadBookHandle {

	private static final LogM logger = LogM.getLog(DownloadBookHandle.class);

	/** user dir of books that belong to nobody (try-read), as InbuildBooks uses it */
	private static final String DEFAULT_USER_DIR = "undefine";
	private static final String KEY_FILE = "book_key";
	private static final String PREF_TOTAL_SIZE = "book_total_size_";

	private static DownloadBookHandle mHandle;

	private final Context mContext;
	private final AccountManager mAccountManager;
	private final ConfigManager mConfigManager;

	private DownloadBookHandle(Context context) {
		mContext = context;
		mConfigManager = new ConfigManager(context);
		mAccountManager = new AccountManager(context, mConfigManager);
	}

	public static synchronized DownloadBookHandle getHandle(Context context) {
		if (mHandle == null) {
			mHandle = new DownloadBookHandle(context.getApplicationContext());
		}
		return mHandle;
	}

	/** &lt;product dir&gt;/&lt;productId&gt;.epub */
	public File getBookDest(boolean isFull, String productId) {
		String dir = DangdangFileManager.getFullProductDir(mContext, productId, getUserDir(isFull));
		return new File(dir, productId + ".epub");
	}

	/** Resume offset: the bytes already in the book file (0 if it is longer than the known size). */
	public long getBookStartPosition(boolean isFull, String productId) {
		File dest = getBookDest(isFull, productId);
		if (!dest.exists()) {
			return 0;
		}
		long length = dest.length();
		long total = mConfigManager.getPreferences().getLong(getSizeKey(isFull, productId), 0);
		if (total > 0 && length > total) {
			return 0;
		}
		return length;
	}

	/** Remembers the size the server gave for this book file. */
	public void setFileTotalSize(boolean isFull, String productId, long totalSize) {
		mConfigManager.getPreferences().edit().putLong(getSizeKey(isFull, productId), totalSize).commit();
	}

	/** Writes the DRM key beside the book file. */
	public boolean saveBookKey(boolean isFull, String productId, byte[] key) {
		if (key == null || key.length == 0) {
			return false;
		}
		File keyFile = getKeyFile(isFull, productId);
		FileOutputStream out = null;
		try {
			File dir = keyFile.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			out = new FileOutputStream(keyFile);
			out.write(key);
			out.flush();
			printLog("[saveBookKey " + keyFile + "]");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Whether a key for this book is saved. */
	public boolean checkBookKey(boolean isFull, String productId) {
		File keyFile = getKeyFile(isFull, productId);
		return keyFile.exists() && keyFile.length() > 0;
	}

	public void deleteBookKey(boolean isFull, String productId) {
		File keyFile = getKeyFile(isFull, productId);
		if (keyFile.exists()) {
			keyFile.delete();
		}
	}

	/**
	 * The JSON of the shelf book with this id (the store JSON it was added with), or one built
	 * from its fields; "" when the book is not in the map.
	 */
	public String getBookJson(Map<String, ShelfBook> books, String productId) {
		ShelfBook book = books.get(productId);
		if (book == null) {
			return "";
		}
		if (book.getmJSONObject() != null) {
			return book.getmJSONObject().toString();
		}
		try {
			JSONObject json = new JSONObject();
			json.put("productId", productId);
			json.put("bookName", book.getmTitle());
			json.put("author", book.getmAuthor());
			json.put("cover", book.getmCoverUrl());
			json.put("publishDate", book.getmPublishDate());
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Whether the status is one whose download must be paused (it is running or waiting to run). */
	public boolean isPauseDownloading(DownloadManager.Status status) {
		return status == DownloadManager.Status.DOWNLOADING || status == DownloadManager.Status.RESUME
				|| status == DownloadManager.Status.PENDING;
	}

	private File getKeyFile(boolean isFull, String productId) {
		return new File(getBookDest(isFull, productId).getParentFile(), KEY_FILE);
	}

	private String getUserDir(boolean isFull) {
		String user = mAccountManager.getUsername();
		if (!isFull || user == null || user.length() == 0) {
			return DEFAULT_USER_DIR;
		}
		return user;
	}

	private String getSizeKey(boolean isFull, String productId) {
		return PREF_TOTAL_SIZE + (isFull ? "full_" : "try_") + productId;
	}

	private void printLog(String log) {
		logger.i(false, log);
	}
}
