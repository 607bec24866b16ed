package com.dangdang.ReaderHD.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dangdang.ReaderHD.domain.ProductDomain;
import com.dangdang.ReaderHD.domain.ShelfDownload;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.network.download.DownloadManager;
import com.dangdang.ReaderHD.service.DownloadService;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 字体管理: where font zips are downloaded (&lt;root&gt;/fonts/&lt;productId&gt;.zip), unpacking a
 * finished zip to &lt;productId&gt;.ttf beside it, and the reader's default font (id, ttf path,
 * name) kept in the preferences. The id "-1" with an empty path is the built-in font.
 */
public class FontListHandle {

	private static final LogM logger = LogM.getLog(FontListHandle.class);

	public static final String DEFAULT_FONT_ID = "-1";
	/** user name of rows saved while nobody is logged in */
	private static final String DEFAULT_USER = "undefine";
	private static final String FONT_DIR = "fonts";

	private static final String KEY_DEFAULT_FONT = "default_font_id";
	private static final String KEY_DEFAULT_FONT_PATH = "default_font_path";
	private static final String KEY_DEFAULT_FONT_NAME = "default_font_name";

	private static FontListHandle mHandle;

	/** unzips one font at a time, off the UI thread */
	private final ExecutorService mUnZipExecutor = Executors.newSingleThreadExecutor();

	private final Context mContext;
	private final ConfigManager mConfigManager;
	private final AccountManager mAccountManager;
	private final DownloadService mDownloadService;

	private FontListHandle(Context context) {
		mContext = context;
		mConfigManager = new ConfigManager(context);
		mAccountManager = new AccountManager(context, mConfigManager);
		mDownloadService = new DownloadService(context);
	}

	public static synchronized FontListHandle getHandle(Context context) {
		if (mHandle == null) {
			mHandle = new FontListHandle(context.getApplicationContext());
		}
		return mHandle;
	}

	/** The zip a font downloads into. */
	public File getFontSaveFile(String productId) {
		File dir = new File(DangdangFileManager.getRootPath(mContext), FONT_DIR);
		return new File(dir, productId + ".zip");
	}

	/** Bytes of the font zip already on disk (the resume offset). */
	public long getFontDownloadSize(String productId) {
		File file = getFontSaveFile(productId);
		return file.exists() ? file.length() : 0;
	}

	/**
	 * The ttf unpacked from this zip: &lt;productId&gt;.ttf in the zip's dir. If it is missing while
	 * the zip is there (e.g. the app stopped while unpacking) the unpacking is queued again.
	 */
	public String getTTfDestFile(String zipPath, String productId) {
		File zip = new File(zipPath);
		File ttf = new File(zip.getParentFile(), productId + ".ttf");
		if (!ttf.exists() && zip.isFile()) {
			addUnZip(zipPath, productId);
		}
		return ttf.getAbsolutePath();
	}

	/** Queues the unpacking of a finished font zip to getTTfDestFile(zipPath, productId). */
	public void addUnZip(final String zipPath, final String productId) {
		final File zip = new File(zipPath);
		final File ttf = new File(zip.getParentFile(), productId + ".ttf");
		mUnZipExecutor.execute(new Runnable() {
			@Override
			public void run() {
				unZip(zip, ttf);
			}
		});
	}

	/**
	 * Writes the font file of the zip (the first .ttf/.otf/.ttc entry, else the first file) to
	 * dest. A download that is no zip at all is taken as the font itself. A temp file is renamed
	 * at the end, so dest is never half written.
	 */
	private void unZip(File zip, File dest) {
		File tmp = new File(dest.getAbsolutePath() + ".tmp");
		ZipInputStream zin = null;
		try {
			printLog("[unZip " + zip + " -> " + dest + "]");
			zin = new ZipInputStream(new FileInputStream(zip));
			ZipEntry entry;
			ZipEntry chosen = null;
			boolean wroteFirst = false;
			while ((entry = zin.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				String name = entry.getName().toLowerCase();
				boolean isFont = name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".ttc");
				// The first file is kept in case the zip holds no font entry; a font entry wins.
				if (isFont || !wroteFirst) {
					copy(zin, tmp);
					wroteFirst = true;
					chosen = entry;
				}
				if (isFont) {
					break;
				}
			}
			if (chosen == null) {
				// not a zip: the download is the font file
				InputStream in = new FileInputStream(zip);
				try {
					copy(in, tmp);
				} finally {
					in.close();
				}
			}
			if (dest.exists()) {
				dest.delete();
			}
			if (!tmp.renameTo(dest)) {
				printLog("[unZip rename failed " + dest + "]");
			}
		} catch (Exception e) {
			e.printStackTrace();
			tmp.delete();
		} finally {
			if (zin != null) {
				try {
					zin.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void copy(InputStream in, File file) throws Exception {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[16 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} finally {
			out.close();
		}
	}

	/** Logged-in user's name, or "undefine" when there is none. */
	public String getUserName() {
		String user = mAccountManager.getUsername();
		return (user == null || user.length() == 0) ? DEFAULT_USER : user;
	}

	/** Fonts from download rows (their saved JSON fills in names, pictures and prices). */
	public List<ProductDomain> conver(List<ShelfDownload> downloads) {
		List<ProductDomain> fonts = new CopyOnWriteArrayList<ProductDomain>();
		for (ShelfDownload d : downloads) {
			ProductDomain font = new ProductDomain();
			font.productId = d.productId;
			font.fontDownUrl = d.url;
			font.fontZipPath = d.saveDir;
			font.progress = getFontDownloadSize(d.productId);
			font.totalSize = d.totalSize;
			font.status = DownloadManager.Status.convert(d.status);
			font.jsonStr = d.data;
			if (font.status == DownloadManager.Status.FINISH && d.saveDir != null) {
				font.fontFtfPath = getTTfDestFile(d.saveDir, d.productId);
			}
			try {
				JSONObject json = new JSONObject(d.data);
				if (json.has("productname")) {
					// free font list item
					font.productName = json.optString("productname");
					font.productNameUrl = json.optString("imageURL");
					font.fileSize = json.optString("fontSize", "0");
					font.price = Utils.converYuan((float) json.optDouble("salePrice", 0f));
				} else {
					// bought / charge font item
					font.productName = json.optString("bookName");
					font.coverUrl = json.optString("cover", "");
					font.productNameUrl = Utils.converCoverSize(font.coverUrl);
					font.fileSize = Utils.formatFileSize(json.optInt("translator", 0));
					font.price = Utils.converYuan((float) json.optDouble("price", 0));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			fonts.add(font);
		}
		return fonts;
	}

	/** The fonts of a that are not in b (same product id). */
	public List<ProductDomain> removeRepeat(List<ProductDomain> a, List<ProductDomain> b) {
		if (a == null) {
			return null;
		}
		Set<String> ids = new HashSet<String>();
		if (b != null) {
			for (ProductDomain p : b) {
				ids.add(p.productId);
			}
		}
		List<ProductDomain> result = new CopyOnWriteArrayList<ProductDomain>();
		for (ProductDomain p : a) {
			if (!ids.contains(p.productId)) {
				result.add(p);
			}
		}
		return result;
	}

	/** Whether the font is free: the built-in font or one downloaded as a free font. */
	public boolean isFreeFontById(String productId) {
		if (productId == null || productId.length() == 0 || DEFAULT_FONT_ID.equals(productId)) {
			return true;
		}
		ShelfDownload d = mDownloadService.getDownload(productId);
		return d != null && DownloadService.DType.FONT_FREE.name().equals(d.dtype);
	}

	/** Product id of the reader's font; "-1" for the built-in font. */
	public String getDefaultFontFlag() {
		return getPreferences().getString(KEY_DEFAULT_FONT, DEFAULT_FONT_ID);
	}

	/** ttf path of the reader's font; "" for the built-in font. */
	public String getDefaultFontPath() {
		if (DEFAULT_FONT_ID.equals(getDefaultFontFlag())) {
			return "";
		}
		return getPreferences().getString(KEY_DEFAULT_FONT_PATH, "");
	}

	public void setDefaultFont(String productId) {
		getPreferences().edit().putString(KEY_DEFAULT_FONT, productId).commit();
	}

	public void setDefaultFontPath(String path) {
		getPreferences().edit().putString(KEY_DEFAULT_FONT_PATH, path == null ? "" : path).commit();
	}

	public void setDefaultFontName(String name) {
		getPreferences().edit().putString(KEY_DEFAULT_FONT_NAME, name).commit();
	}

	private SharedPreferences getPreferences() {
		return mConfigManager.getPreferences();
	}

	private void printLog(String log) {
		logger.i(false, log);
	}
}
