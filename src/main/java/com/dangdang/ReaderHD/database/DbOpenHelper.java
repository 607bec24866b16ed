/*
 * Creates and opens "ddreader.db" at schema version 3, which holds a single bookmarks table.
 * Creating the table and upgrading it both run the same IF NOT EXISTS statement.
 */
package com.dangdang.ReaderHD.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dangdang.ReaderHD.log.LogM;

public class DbOpenHelper extends SQLiteOpenHelper {
	private static final String tag="dbHelper";
	public static final String DBNAME="ddreader.db";
	public static final int DBVER = 3;
	public DbOpenHelper( Context context) { 
		super(context, DBNAME, null,  DBVER);
	}

	@Override
	public void onCreate(SQLiteDatabase db) { 
		String sql = "CREATE TABLE IF NOT EXISTS bookmarks(" +
				"'_id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , " +
				"bookid VARCHAR, isBought INT DEFAULT 0," +
				"bookdir VARCHAR, chapterHref VARCHAR, " +
				"progress_book INT DEFAULT 0, " +
				"progress_chapter FLOAT DEFAULT 0, " +
				"content VARCHAR, " +
				"addtime INT DEFAULT 0" +
				");";
		db.execSQL( sql );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		printLog(" onUpgrade() oldVersion = " + oldVersion+", newVerson="+newVersion);
		// Because the create statement uses IF NOT EXISTS, an existing bookmarks table and its
		// rows are kept unchanged. Any new column added to onCreate therefore never reaches a
		// device upgrading from an older version.
		onCreate(db);
	}
	public void printLog(String log){
		LogM.i(tag,log);
	}

}
