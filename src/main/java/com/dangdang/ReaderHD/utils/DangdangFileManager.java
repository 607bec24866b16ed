/*
 * Maps users and books onto a directory tree, copies and deletes files in it, and turns bookstore
 * rows into shelf entries with decoded covers. Paths are built from getRootPath, which checks the
 * card's mount state on every call. Shelf loading runs from getAllDownbookAfter through
 * getShelfBookAfter to getClipBitmap, whose sampled decode DROSUtility.clipBitmap crops to the
 * shelf cover shape. The instance holds only an application context set through setContext; all
 * file and bitmap work is static.
 */
package com.dangdang.ReaderHD.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.activity.BookShelfActivity;
import com.dangdang.ReaderHD.domain.ShelfBook;
import com.dangdang.ReaderHD.domain.ShelfBookStore;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.service.BookMarkService;
import com.dangdang.ReaderHD.service.ShelfBookStoreService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地文件管理：数据目录的布局、文件读写与删除、书架书籍的加载和封面解码。
 * <p>
 * 目录布局：
 * <pre>
 * 根目录  = SD卡路径 + ROOT_PATH（SD卡已挂载时），否则 应用files目录 + ROOT_PATH
 * 书目录  = 根目录 + 用户名 + "/" + USER_BOOK_DIR + 书籍id     （内置书的用户名为 "undefine"）
 *   书目录/书籍id.epub        书籍文件（解压在 书籍id/ 下，阅读进度 .plist，分页缓存 .cache）
 *   书目录/book_key           书籍证书（见 drm.CertificateManager）
 *   书目录/book_decode_key    内置书的明文密钥（Base64）
 *   书目录/cover.jpg          本地封面
 * </pre>
 * 书签不是文件，而是 bookmarks 表中的记录（service.BookMarkService）。
 */
public class DangdangFileManager {
	private static final LogM logger = LogM.getLog(DangdangFileManager.class);

	/** 数据根目录，接在SD卡路径或应用files目录之后 */
	public static final String ROOT_PATH = "/ddReaderHD/";
	/** 每个用户目录下存放书籍的子目录 */
	public static final String USER_BOOK_DIR = "books/";
	/** 封面解码的边长，平方即解码的像素上限 */
	public static final int IMAGE_DECODER_SIZE = 320;

	private static DangdangFileManager sInstance;
	/**
	 * Cached by getClipDefaultCover and shared: every caller gets the same Bitmap object, so
	 * recycling it would affect every shelf item still drawing it.
	 */
	private static Bitmap sDefaultCover;

	private Context mContext;

	public static synchronized DangdangFileManager getFileManagerInstance() {
		if (sInstance == null) {
			sInstance = new DangdangFileManager();
		}
		return sInstance;
	}

	public void setContext(Context context) {
		mContext = context.getApplicationContext();
	}

	public static boolean checkMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getRootPathOnPhone(Context context) {
		return context.getFilesDir().getAbsolutePath() + ROOT_PATH;
	}

	public static String getRootPathOnSdcard(Context context) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + ROOT_PATH;
	}

	/**
	 * 当前数据根目录，以 "/" 结尾：SD卡挂载时在SD卡上，否则在手机内存中
	 */
	public static String getRootPath(Context context) {
		// Evaluated on each call, so a card mounted or removed between two calls changes every
		// path derived from it.
		return checkMounted() ? getRootPathOnSdcard(context) : getRootPathOnPhone(context);
	}

	/**
	 * 手机内存中的根目录（SD卡上的根目录由调用方另行处理）
	 */
	public static File getRootDir(Context context) {
		return new File(getRootPathOnPhone(context));
	}

	/**
	 * 某用户某本书的目录（不以 "/" 结尾），书籍文件为 目录/productId.epub
	 */
	public static String getFullProductDir(Context context, String productId, String userName) {
		// The root already ends with "/", so product 123 of user "u1" gives "<root>u1/books/123"
		// with no doubled separator.
		return getRootPath(context) + userName + File.separator + USER_BOOK_DIR + productId;
	}

	/**
	 * 读出整个文件（UTF-8）；文件不存在或读取失败返回 null
	 */
	public static String getStringFromFile(File file) {
		if (!file.exists()) {
			return null;
		}
		try {
			byte[] data = StreamUtils.getBytesFromStream(new FileInputStream(file));
			return data == null ? null : new String(data, "UTF-8");
		} catch (IOException e) {
			logger.w(true, "getStringFromFile() " + file + ": " + e);
			return null;
		}
	}

	public static boolean writeStringToFile(String content, File file) {
		try {
			return writeStringToFile(content.getBytes("UTF-8"), file);
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean writeStringToFile(byte[] data, File file) {
		return writeStringToFile(new ByteArrayInputStream(data), file);
	}

	/**
	 * 把输入流写入文件（需要时创建上级目录），写完关闭输入流
	 */
	public static boolean writeStringToFile(InputStream in, File file) {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int len;
			// Copies in 8 KB chunks until read returns -1, so the whole stream is consumed before
			// true is returned.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (IOException e) {
			logger.w(true, "writeStringToFile() " + file + ": " + e);
			return false;
		} finally {
			// Both streams are closed on success and on failure; once passed in, the caller's
			// input stream belongs to this method.
			StreamUtils.closeStream(in);
			StreamUtils.closeStream(out);
		}
	}

	/**
	 * 删除文件或整个目录
	 */
	public static void recurrenceDeleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// Children go first because File.delete does not remove a directory that still has
		// entries.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					recurrenceDeleteFile(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * 删除一本书：书目录整个删除；若给的是 .epub 文件，一并删除它的解压目录和分页缓存
	 */
	public static void deleteBook(File book) {
		recurrenceDeleteFile(book);
		String path = book.getAbsolutePath();
		if (path.endsWith(".epub")) {
			// For "dir/123.epub" this also removes the folder "dir/123" and the file
			// "dir/123.epub.cache".
			recurrenceDeleteFile(new File(path.substring(0, path.length() - ".epub".length())));
			new File(path + ".cache").delete();
		}
	}

	/**
	 * 删除一本书的全部书签
	 */
	public static void deleteBookmark(Context context, String productId) {
		BookMarkService service = new BookMarkService(context);
		service.deleteBookMark(productId);
		service.closeDbHelper();
	}

	public static void deleteAllBookmark(Context context) {
		BookMarkService service = new BookMarkService(context);
		service.deleteAllBookMarks();
		service.closeDbHelper();
	}

	/**
	 * 把 fromDir 下的全部文件移到 toDir（保持目录结构），然后删除 fromDir
	 */
	public static void moveAllFiles(String fromDir, String toDir) {
		File from = new File(fromDir);
		// listFiles returns null when fromDir is missing or not a directory, and then nothing is
		// created, not even toDir.
		File[] files = from.listFiles();
		if (files == null) {
			return;
		}
		new File(toDir).mkdirs();
		for (File file : files) {
			File to = new File(toDir, file.getName());
			if (file.isDirectory()) {
				// Subdirectories recurse, so their files move one by one and each source
				// subdirectory tries to delete itself at the end of its own call.
				moveAllFiles(file.getAbsolutePath(), to.getAbsolutePath());
			} else if (!file.renameTo(to)) {
				// 跨文件系统时 renameTo 失败，改为复制后删除
				try {
					// writeStringToFile closes the input stream, and the source is deleted only
					// after a complete copy.
					if (writeStringToFile(new FileInputStream(file), to)) {
						file.delete();
					}
				} catch (IOException e) {
					logger.w(true, "moveAllFiles() " + file + ": " + e);
				}
			}
		}
		// Takes effect only if every entry has left fromDir, since File.delete leaves non-empty
		// directories in place.
		from.delete();
	}

	/**
	 * 书目录中 epub 文件的当前大小（下载中的书即已下载的字节数），文件不存在返回 -1
	 */
	public static int getEpubBookSize(String bookDir, String bookId) {
		File epub = new File(bookDir + File.separator + bookId + ".epub");
		return epub.exists() ? (int) epub.length() : -1;
	}

	/**
	 * 按排序方式读出 bookstore 表中的所有书，逐本转成 ShelfBook 交给 callback
	 */
	public static void getAllDownbookAfter(Context context, ShelfBookStoreService service,
			int sortType, BookShelfActivity.ActionCallBack callback) {
		List<ShelfBookStore> stores = service.getAllBookByCondition(sortType);
		// A null list from the service means no books, and the callback is never called.
		if (stores == null) {
			return;
		}
		for (ShelfBookStore store : stores) {
			callback.doAction(getShelfBookAfter(store, context));
		}
	}

	/**
	 * 由 bookstore 表的一条记录生成书架显示用的 ShelfBook；书目录中有 cover.jpg 时解码为封面
	 */
	public static ShelfBook getShelfBookAfter(ShelfBookStore store, Context context) {
		ShelfBook book = new ShelfBook();
		book.setmBookId(store.getmBookId());
		book.setmTitle(store.getmBookName());
		book.setmAuthor(store.getmAuthor());
		book.setmPublishDate(store.getmPublishDate());
		book.setmBookDir(store.getmBookDir());
		book.setmBookTypeId(store.getmBookTypeId());
		book.setmIsBook(String.valueOf(store.getmBookDownType() == 2));
		book.setmReadProgress(String.valueOf(store.getmReadProgress()));
		book.setmDateSort(store.getmDownLoadTime());
		book.setmLastReadDate(String.valueOf(store.getmLastReadTime()));
		book.setmCoverUrl(store.getmCoverUrl());
		book.setmBookFinish(store.getmBookFinish());
		if (store.getmBookJson() != null) {
			try {
				book.setmJSONObject(new JSONObject(store.getmBookJson()));
			} catch (JSONException e) {
				logger.w(true, "getShelfBookAfter() bad json of " + store.getmBookId());
			}
		}
		File cover = new File(store.getmBookDir() + File.separator + "cover.jpg");
		if (cover.exists()) {
			// -1 removes the side limit, so the cover is sampled down until it has at most 320 x
			// 320 = 102400 pixels.
			Bitmap bitmap = getClipBitmap(cover.getAbsolutePath(), -1,
					IMAGE_DECODER_SIZE * IMAGE_DECODER_SIZE);
			if (bitmap != null) {
				book.setmCover(bitmap);
				// The downloaded-cover flag is set only when decoding succeeds; otherwise neither
				// the bitmap nor the flag is set here.
				book.setmIsDLCover("true");
			}
		}
		return book;
	}

	/**
	 * 按比例缩小解码图片：取 2 的幂次采样，使像素数不超过 maxNumOfPixels，
	 * 但短边不小于 minSideLength（-1 表示不限）；再像网络封面一样裁成书架封面比例
	 *
	 * @return 解码失败返回 null
	 */
	public static Bitmap getClipBitmap(String path, int minSideLength, int maxNumOfPixels) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight; non-positive
		// sizes mean the file could not be read as an image.
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Doubling stops once the sampled pixel count fits or the next step would push the short
		// side under minSideLength. A 1000x1500 image with a 102400 limit goes from 1,500,000 to
		// 375,000 to 93,750 pixels and ends at sample 4; with minSideLength 300 it stops at sample
		// 2, because 1000/4 = 250 is below 300. The long cast keeps the product from overflowing
		// int.
		while (maxNumOfPixels > 0
				&& (long) (opts.outWidth / sample) * (opts.outHeight / sample) > maxNumOfPixels
				&& (minSideLength <= 0
						|| Math.min(opts.outWidth, opts.outHeight) / (sample * 2) >= minSideLength)) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
			if (bitmap == null) {
				return null;
			}
			Bitmap clip = DROSUtility.clipBitmap(bitmap);
			// The sampled bitmap is recycled at once because clipBitmap always draws into a new
			// bitmap.
			bitmap.recycle();
			return clip;
		} catch (OutOfMemoryError e) {
			// Running out of memory during the full decode is reported as a null result, the same
			// as an unreadable file.
			logger.w(true, "getClipBitmap() out of memory: " + path);
			return null;
		}
	}

	/**
	 * 书架默认封面（book_cover_default，裁成书架封面比例），只生成一次
	 */
	public static synchronized Bitmap getClipDefaultCover(Context context) {
		if (sDefaultCover == null) {
			Drawable drawable = context.getResources().getDrawable(R.drawable.book_cover_default);
			// 纯色占位图没有固有尺寸时按 3:4 的封面比例生成
			int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : IMAGE_DECODER_SIZE * 3 / 4;
			int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : IMAGE_DECODER_SIZE;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, w, h);
			drawable.draw(canvas);
			sDefaultCover = DROSUtility.clipBitmap(bitmap);
		}
		return sDefaultCover;
	}
}
