package com.dangdang.ReaderHD.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dangdang.ReaderHD.domain.ShelfDownload;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 下载记录存储服务: the downloads table (ShelfDownload.CREATE_SQL) of dddownload.db. One row per
 * product id; status values are DownloadManager.Status.getStatus() texts, dtype is a DType name.
 */
public class DownloadService extends IService {

	private static final String TABLE = "downloads";
	private static final String COLUMNS = "product_id,url,save_dir,progress,total_size,status,data,user_name,dtype,create_time";

	public DownloadService(Context context) {
		super(context);
	}

	/** Saves the download of a product, replacing any earlier row of the same product id. */
	public void saveDownload(String productId, String url, String savePath, long progress, long totalSize,
			String status, String data, String user, DType type) {
		synchronized (IService.class) {
			try {
				printLog(" saveDownload[" + productId + ", " + status + ", " + type + "]");
				String sql = "insert or replace into " + TABLE + "(" + COLUMNS + ") values(?,?,?,?,?,?,?,?,?,?)";
				getDb().execSQL(sql, new Object[] { productId, url, savePath, progress, totalSize, status, data, user,
						type.name(), new Date().getTime() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** The row of this product, or null. */
	public ShelfDownload getDownload(String productId) {
		List<ShelfDownload> list = query("select " + COLUMNS + " from " + TABLE + " where product_id=?",
				new String[] { productId });
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Rows of one status and type that belong to user or to defaultUser (the name rows get when
	 * nobody is logged in, "undefine"), newest first.
	 */
	public List<ShelfDownload> getDownloadList(String defaultUser, String user, String status, DType type) {
		return query("select " + COLUMNS + " from " + TABLE
				+ " where (user_name=? or user_name=?) and status=? and dtype=? order by create_time desc",
				new String[] { String.valueOf(defaultUser), String.valueOf(user), status, type.name() });
	}

	/** The product name from the saved product JSON, or "". */
	public String getDownloadProductName(String productId) {
		ShelfDownload download = getDownload(productId);
		if (download == null || download.data == null) {
			return "";
		}
		try {
			JSONObject json = new JSONObject(download.data);
			return json.optString("bookName", json.optString("productName", json.optString("productname", "")));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Status text of the row with this url, or null. */
	public String getStatus(String url) {
		return queryString("select status from " + TABLE + " where url=?", url);
	}

	/** Status text of the row of this product id, or null. */
	public String getStatusByIndentityId(String productId) {
		return queryString("select status from " + TABLE + " where product_id=?", productId);
	}

	public void updateStatusById(String productId, String status) {
		update("update " + TABLE + " set status=? where product_id=?", new Object[] { status, productId });
	}

	/** Every row whose status is one of oldStatus gets newStatus. */
	public void updateAllStatusToOther(String[] oldStatus, String newStatus) {
		if (oldStatus == null || oldStatus.length == 0) {
			return;
		}
		StringBuilder sql = new StringBuilder("update " + TABLE + " set status=? where status in (");
		Object[] args = new Object[oldStatus.length + 1];
		args[0] = newStatus;
		for (int i = 0; i < oldStatus.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
			args[i + 1] = oldStatus[i];
		}
		sql.append(")");
		update(sql.toString(), args);
	}

	public void updateTotalSize(String url, long totalSize) {
		update("update " + TABLE + " set total_size=? where url=?", new Object[] { totalSize, url });
	}

	/**
	 * Deletes the row of this product. With deleteFile the downloaded file it points to goes too,
	 * so a new download starts from an empty file.
	 */
	public void deleteDownloadShelf(String productId, boolean deleteFile) {
		if (deleteFile) {
			ShelfDownload download = getDownload(productId);
			if (download != null && download.saveDir != null) {
				File file = new File(download.saveDir);
				if (file.isFile()) {
					file.delete();
				}
			}
		}
		update("delete from " + TABLE + " where product_id=?", new Object[] { productId });
	}

	/** Deletes every row whose type is not keep. */
	public void deleteDownloadByNotDType(DType keep) {
		update("delete from " + TABLE + " where dtype<>?", new Object[] { keep.name() });
	}

	private SQLiteDatabase getDb() {
		return mDb.getWritableDatabase();
	}

	private void update(String sql, Object[] args) {
		synchronized (IService.class) {
			try {
				printLog(" " + sql);
				getDb().execSQL(sql, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String queryString(String sql, String arg) {
		synchronized (IService.class) {
			Cursor cursor = null;
			try {
				cursor = getDb().rawQuery(sql, new String[] { String.valueOf(arg) });
				return cursor.moveToFirst() ? cursor.getString(0) : null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	private List<ShelfDownload> query(String sql, String[] args) {
		List<ShelfDownload> list = new ArrayList<ShelfDownload>();
		synchronized (IService.class) {
			Cursor cursor = null;
			try {
				cursor = getDb().rawQuery(sql, args);
				while (cursor.moveToNext()) {
					ShelfDownload d = new ShelfDownload();
					d.productId = cursor.getString(0);
					d.url = cursor.getString(1);
					d.saveDir = cursor.getString(2);
					d.progress = cursor.getLong(3);
					d.totalSize = cursor.getLong(4);
					d.status = cursor.getString(5);
					d.data = cursor.getString(6);
					d.user = cursor.getString(7);
					d.dtype = cursor.getString(8);
					d.createTime = cursor.getLong(9);
					list.add(d);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return list;
	}

	/** 下载类型 */
	public enum DType {
		BOOK_FULL, FONT_FREE, FONT_CHARGE;
	}
}
