/*
 * Manages user book categories in the booktype table through ShelfBookDBHelper: create, rename,
 * lookup by name, list and delete. Each method gets its own handle and releases its cursor and
 * handle through the helper in finally. Deleting categories first resets book_type_id to 0 for the
 * affected rows of the bookstore table and then removes the categories. Both steps run inside one
 * transaction, so the two tables change together or not at all.
 */
package com.dangdang.ReaderHD.service;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dangdang.ReaderHD.database.ShelfBookDBHelper;
import com.dangdang.ReaderHD.domain.BookTypeInfo;
import com.dangdang.ReaderHD.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 书类目增删改查
 */
public class BookTypeInfoService {

	private Context mContext;
	
	private ShelfBookDBHelper mDBHelper;

	public BookTypeInfoService(Context mContext) {
		this.mContext = mContext;
		this.mDBHelper = new ShelfBookDBHelper(mContext);
	}
	
	public boolean saveTypeInfo(String name){
		SQLiteDatabase sqlite = mDBHelper.getWritableDatabase();
		// isSucess starts true and only a SQLException turns it false; other runtime exceptions
		// propagate after finally closes the handle.
		boolean isSucess = true;
		try{
			String sql = " insert into booktype(type_name,create_date) values(?,?) ";
			// create_date is stored as the text produced by Utils.dateFormat at insert time.
			String date = Utils.dateFormat(new Date());
			Object[] filds = new Object[]{name,date};
			sqlite.execSQL(sql, filds);
		}catch(SQLException e){
			e.printStackTrace();
			isSucess = false;
		}finally{
			mDBHelper.closeSqlite(sqlite);
		}
		
		return isSucess;
	}
	
	public boolean updateTypeInfo(int typeid,String name){
		SQLiteDatabase sqlite = mDBHelper.getWritableDatabase();
		boolean isSucess = true;
		try{
			// Renaming a type_id that does not exist changes nothing but still returns true.
			String sql = " update booktype set type_name=? where type_id=?";
			Object[] objs = new Object[]{name, typeid};
			sqlite.execSQL(sql, objs);
		}catch(SQLException e){
			e.printStackTrace();
			isSucess = false;
		}finally{
			mDBHelper.closeSqlite(sqlite);
		}
		return isSucess;
	}
	
	public BookTypeInfo getBookTypeByName(String name){
		SQLiteDatabase sqlite = mDBHelper.getWritableDatabase();
		BookTypeInfo info = null; 
		Cursor cursor = null;
		
		try{
			String sql = " select * from booktype where type_name=?";
			cursor = sqlite.rawQuery(sql, new String[]{name});
			// If several rows share the name, only the first is used; with no match info stays
			// null.
			if(cursor.moveToFirst()){
				 info = new BookTypeInfo();
				 info.setTypeId(cursor.getInt(cursor.getColumnIndex("type_id")));
				 info.setTypeName(cursor.getString(cursor.getColumnIndex("type_name")));
				 info.setCreateDate(cursor.getString(cursor.getColumnIndex("create_date")));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			mDBHelper.closeCursor(cursor);
			mDBHelper.closeSqlite(sqlite);
		}
		return info;
	}
	
	public List<BookTypeInfo> getAllBookType(){
		SQLiteDatabase sqlite = mDBHelper.getWritableDatabase();
		List<BookTypeInfo> types = new ArrayList<BookTypeInfo>();
		Cursor cursor = null;
		
		try{
			String sql = " select * from booktype";
			cursor = sqlite.rawQuery(sql, null);
			// Returning early here still runs finally, so the cursor and handle are closed on the
			// empty path too.
			if(cursor.getCount()==0)
				return types;
			
			if(cursor.moveToFirst()){
				// The loop runs getCount times and advances with moveToNext after each row has
				// been read.
				for(int i=0;i<cursor.getCount();i++){
					BookTypeInfo info = new BookTypeInfo();
					info.setTypeId(cursor.getInt(cursor.getColumnIndex("type_id")));
					info.setTypeName(cursor.getString(cursor.getColumnIndex("type_name")));
					info.setCreateDate(cursor.getString(cursor.getColumnIndex("create_date")));
					types.add(info);
					cursor.moveToNext();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			mDBHelper.closeCursor(cursor);
			mDBHelper.closeSqlite(sqlite);
		}
		return types;
	}
	
	public boolean deleteBookType(int typeid){
		SQLiteDatabase sqlite = null;
		boolean isSuccess = true;
		sqlite = mDBHelper.getWritableDatabase();
		// The transaction starts before try, so endTransaction in finally always pairs with it,
		// even when a statement throws.
		sqlite.beginTransaction();
		try{
			// Books are moved to type 0 before their category row is deleted, so no book keeps a
			// type_id that no longer exists; the same objs array binds both statements.
			String sql = " update bookstore set book_type_id=0 where book_type_id=?";
			Object[] objs = new Object[]{typeid};
			sqlite.execSQL(sql, objs);
			sql = " delete from booktype where type_id=?";
			sqlite.execSQL(sql, objs);
			// Without this mark, endTransaction rolls back both statements, so a failure in either
			// leaves both tables unchanged.
			sqlite.setTransactionSuccessful();
		}catch(SQLException e){
			isSuccess = false;
			e.printStackTrace();
		}finally{
			sqlite.endTransaction();
			mDBHelper.closeSqlite(sqlite);
		}
		return isSuccess;
	}
	
	public boolean deleteAllBookType(){
		SQLiteDatabase sqlite = null;
		boolean isSuccess = true;
		sqlite = mDBHelper.getWritableDatabase();
		sqlite.beginTransaction();
		try{
			// With no WHERE clause, every book's type is reset before all categories are deleted.
			String sql = " update bookstore set book_type_id=0";
			sqlite.execSQL(sql);
			sql = " delete from booktype";
			sqlite.execSQL(sql);
			sqlite.setTransactionSuccessful();
		}catch(SQLException e){
			isSuccess = false;
			e.printStackTrace();
		}finally{
			sqlite.endTransaction();
			mDBHelper.closeSqlite(sqlite);
		}
		return isSuccess;
	}
	
	
}
