/*
 * Stores user names with cart ids and quantities in the my_order table of "userAndCrat.db". open
 * must be called before any data method, because they all use the database handle it sets. Call
 * close once the work is done. The inner helper creates the table on first use and drops and
 * recreates it when the version changes.
 */
package com.dangdang.ReaderHD.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * 保存登录用户名、已有的购物车id、及对应数量
 */
public class DbUserService {

	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "userAndCrat.db";
	private static final String DB_TABLE = "my_order";

	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mSQLiteDatabase;
	private Context context;

	public static final String KEY_ID = "_id";
	public static final String KEY_USER_NAME = "user_name";
	public static final String KEY_CART_ID = "cart_id";
	public static final String KEY_CART_NUM = "cart_num";

	public DbUserService(Context context) {
		this.context = context;
	}

	/**
	 * Each call builds a new helper and handle and replaces the previous ones without closing
	 * them.
	 */
	public void open() {
		mDatabaseHelper = new DatabaseHelper(context);
		mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
		mSQLiteDatabase.close();
	}

	public long insertData(String user_name,String cart_id,int cart_num) {
		ContentValues values = new ContentValues();
		values.put(KEY_USER_NAME, user_name);
		values.put(KEY_CART_ID, cart_id);
		values.put(KEY_CART_NUM, cart_num);
		// Returns the new row id, or -1 when the insert fails.
		long id = mSQLiteDatabase.insert(DB_TABLE, KEY_ID, values);
		return id;
	}

	public boolean deleteData(Context context,long rowId) {
		// The row id is written into the where clause; the method returns true only if at least
		// one row was removed.
		return mSQLiteDatabase.delete(DB_TABLE, KEY_ID + "=" + rowId, null) > 0;
	}

	public boolean updateData(long rowId, String user_name,String cart_id,int cart_num) {
		ContentValues values = new ContentValues();
		values.put(KEY_USER_NAME, user_name);
		values.put(KEY_CART_ID, cart_id);
		values.put(KEY_CART_NUM, cart_num);
		// Overwrites all three data columns of the row, not just the changed ones.
		return mSQLiteDatabase.update(DB_TABLE, values, KEY_ID + "=" + rowId,
				null) > 0;
	}

	/**
	 * selection is a raw SQL where clause without arguments; null returns every row. The caller
	 * must close the returned cursor.
	 */
	public Cursor fetchData(String selection) {
		Cursor mCursor = mSQLiteDatabase.query(DB_TABLE, new String[] {KEY_ID,KEY_USER_NAME,KEY_CART_ID,KEY_CART_NUM}, selection, null, null, null, null);
		return mCursor;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		private static final String DB_CREAT = "CREATE TABLE " + DB_TABLE + " ("
				+ KEY_ID + " INTEGER PRIMARY KEY," 
				+ KEY_USER_NAME + " TEXT,"
				+ KEY_CART_ID + " TEXT,"
				+ KEY_CART_NUM + " INTEGER" + ")";

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREAT);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Dropping the table before recreating it loses every stored row on a version change.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
			onCreate(db);
		}

	}
}
