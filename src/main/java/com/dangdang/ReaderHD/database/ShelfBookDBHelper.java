/*
 * Opens the shelf database at version 1 and creates its two tables on first open: bookstore from
 * ShelfBookStore.createTableSql, then booktype. The close helpers act only on a non-null handle
 * that is still open, so callers can call them unconditionally in finally blocks.
 */
package com.dangdang.ReaderHD.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dangdang.ReaderHD.domain.ShelfBookStore;
import com.dangdang.ReaderHD.log.LogM;

/**
 * 书架数据库：bookstore 表（书架上的书，ShelfBookStoreService）和 booktype 表（书架分类，
 * BookTypeInfoService）。另有关闭数据库和游标的帮助方法，两个参数都可以为 null。
 */
public class ShelfBookDBHelper extends SQLiteOpenHelper {
	private static final String tag = "ShelfBookDBHelper";
	public static final String DBNAME = "ddbookshelf.db";
	public static final int DBVER = 1;

	public ShelfBookDBHelper(Context context) {
		super(context, DBNAME, null, DBVER);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = ShelfBookStore.createTableSql();
		printLog(" onCreate.sql=" + sql);
		// SQLiteOpenHelper runs onCreate inside a transaction, so if either statement throws, no
		// table is kept and onCreate runs again on the next open.
		db.execSQL(sql);
		// 书的 book_type_id 指向 type_id，0 表示未分类
		sql = "CREATE TABLE booktype(type_id integer primary key autoincrement, type_name text, create_date text)";
		printLog(" onCreate.sql=" + sql);
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 只有第 1 版表结构，书架数据不能因升级被删除，所以这里只记日志。
		printLog(" onUpgrade() oldVersion = " + oldVersion + ", newVersion=" + newVersion);
	}

	public void closeSqlite(SQLiteDatabase db) {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	public void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	public void printLog(String log) {
		LogM.i(tag, log);
	}
}
