/*
 * Creates and opens "dddownload.db", which holds a msgs table and the table defined by
 * ShelfDownload.CREATE_SQL. On a version change it drops msgs and a table named downloads and then
 * rebuilds both tables through onCreate, so stored rows do not survive an upgrade.
 */
package com.dangdang.ReaderHD.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dangdang.ReaderHD.domain.ShelfDownload;
import com.dangdang.ReaderHD.log.LogM;

public class DownloadDbHelper extends SQLiteOpenHelper {	
	public static final String DBNAME="dddownload.db";
	public static final int DBVER = 1;
	private static final LogM logger = LogM.getLog(DownloadDbHelper.class);
	public DownloadDbHelper( Context context) { 
		super(context, DBNAME, null,  DBVER);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql="";
		sql = "CREATE TABLE msgs(_id integer primary key autoincrement, user_identity varchar(1000),content varchar(2000),islook varchar(100),longdate varchar(1000))";
		printLog("  onCreate.sql="+sql);
		db.execSQL( sql );
		// The second table's schema lives in ShelfDownload, so it changes along with that class.
		sql = ShelfDownload.CREATE_SQL;
		printLog("  onCreate.sql="+sql);
		db.execSQL(sql);
	}

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS msgs");
		db.execSQL("DROP TABLE IF EXISTS downloads");
		onCreate(db);
	}
	public void printLog(String log){
		logger.i(false,log);
	}

}
