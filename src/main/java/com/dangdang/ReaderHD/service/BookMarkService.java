/*
 * Stores reading bookmarks in the bookmarks table through DbOpenHelper, with one method each for
 * insert, update, several kinds of delete, an existence check and two queries. Each write or check
 * gets its own database handle and runs one parameterized statement. It closes the handle in a
 * finally block through closeSqliteDb, and any exception is printed and reported as a false
 * return. A bookmark is identified by book id, bought flag, chapter href and chapter progress.
 * Progress is stored and compared as the String.valueOf text of the float, so saves, deletes and
 * checks only match when they pass the same float.
 */
package com.dangdang.ReaderHD.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dangdang.ReaderHD.database.DbOpenHelper;
import com.dangdang.ReaderHD.domain.BookMark;

import java.util.ArrayList;
import java.util.List;

public class BookMarkService
{
	private DbOpenHelper mDbHelper;

	/**
	 * The helper is created once per service instance; each method below opens its own database
	 * handle and closes it before returning, except getBookMarks, which leaves it open for the
	 * returned cursor that the caller closes.
	 */
	public BookMarkService(Context context)
	{
		mDbHelper = new DbOpenHelper(context);
	}

	public boolean saveBookMark(BookMark bookmark)
	{
		// ret becomes true only after execSQL returns without throwing, so false always means the
		// insert did not complete.
		boolean ret = false;
		final BookMark bmk = bookmark;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		try
		{
			// The column list order must match the bindArgs order below, value for value.
			String insertSql = "INSERT INTO bookmarks (bookid, isBought,bookdir, chapterHref,progress_book, progress_chapter,content,addtime) values (?,?,?,?,?,?,?,?)";
			// progressInChapter is bound as text, for example 0.25f becomes "0.25", the same form
			// that deleteBookMark and checkExist bind, so later lookups compare identically
			// produced strings.
			Object[] bindArgs = new Object[] {
					bmk.bookId, 
					bmk.isBought, 
					bmk.bookdir, 
					bmk.chapterHref, 
					bmk.progressInBook, 
					String.valueOf(bmk.progressInChapter), 
					bmk.content, 
					bmk.addTime };

			db.execSQL(insertSql, bindArgs);
			ret = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closing in finally releases the handle on both the success and the exception path.
			closeSqliteDb(db); 
		}

		return ret;
	}

	/**
	 * 根据主键id更新书签
	 */
	public boolean updateBookMarkById(int id, String content)
	{
		boolean ret = false;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		try
		{
			// Updating an id that does not exist changes no rows but still returns true, because
			// only an exception makes ret false.
			String updateSql = " update bookmarks set content = ? where _id = ? ";
			Object[] bindArgs = new Object[]{content,id};
			db.execSQL(updateSql, bindArgs);
			ret = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeSqliteDb(db);
		}
		return ret;
	}
	
	/**
	 * 根据bookid、章节进度、章节和isBought删除书签
	 */
	public boolean deleteBookMark(String bookId, float    progressInChapter, String chapterHref,  int isBought  )
	{
		boolean ret = false;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		try
		{
			String deleteSql = " DELETE FROM bookmarks where bookid = ? AND progress_chapter = ? AND chapterHref = ? AND isBought = ? ";
			// Binding order follows the placeholders: bookid, progress_chapter, chapterHref,
			// isBought.
			Object[] bindArgs = new Object[] {bookId, String.valueOf(progressInChapter), chapterHref, isBought };
			db.execSQL(deleteSql, bindArgs);
			ret = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeSqliteDb(db); 
		}
		return ret;
	}

	public boolean deleteBookMark(String bookId, long addTime)
	{
		boolean ret = false;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		try
		{
			String deleteSql = " DELETE FROM bookmarks where bookid = ? AND addtime = ? ";
			
			// bookId together with addTime acts as the key here, and every row with that pair is
			// removed.
			Object[] bindArgs = new Object[]{bookId, addTime};
			db.execSQL(deleteSql, bindArgs);
			ret = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeSqliteDb(db);
		}
		
		return ret;
	}
	
	/**
	 * 根据bookId删除书签
	 */
	public boolean deleteBookMark(String bookId)
	{
		boolean ret = false;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		try
		{
			String deleteSql = " DELETE FROM bookmarks where bookid = ? ";
			Object[] bindArgs = new Object[] {bookId};
			// Removes every bookmark of the book, whatever its bought flag or position.
			db.execSQL(deleteSql, bindArgs);
			ret = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeSqliteDb(db);
		}
		return ret;
	}
	
	/**
	 * 删除表中所有数据
	 */
	public void deleteAllBookMarks()
	{
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		try
		{
			String sql = " delete from bookmarks";
			// There is no return value, so a failure here is only printed and never reported to
			// the caller.
			db.execSQL(sql);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeSqliteDb(db);
		}
	}

	/**
	 * 检查该书签是否已存在
	 */
	public boolean checkExist(String bookId, float   progressInChapter, String chapterHref,  int isBought  )
	{
		boolean ret = false;
		Cursor cursor = null;
		SQLiteDatabase db = null;
		
		try
		{
			db = mDbHelper.getReadableDatabase();
			String sql ="SELECT * FROM bookmarks WHERE bookid = ? AND chapterHref = ? AND progress_chapter = ? AND isBought = ? ";
			
			// Unlike the delete statement, chapterHref comes before progress here, matching this
			// query's placeholder order.
			cursor = db.rawQuery(sql, new String[]{bookId, chapterHref, String.valueOf(progressInChapter),String.valueOf(isBought)});

			if (cursor != null) 
			{
				// Any number of matching rows, duplicates included, gives true; zero rows gives
				// false.
				if (cursor.getCount() > 0)
				{
					ret = true;
				}
				else
				{
					ret = false;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeCursor(cursor);
			closeSqliteDb(db);
		}
		return ret;
	}


	/**
	 * 根据条件查询读书笔记
	 */
	public Cursor getBookMarks(String bookId, int isBought)
	{
		final SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cursor = null;
		try
		{
			String sql = "SELECT * FROM bookmarks WHERE bookid = ?  AND isBought = ? ORDER BY addtime DESC";
			cursor = db.rawQuery(sql, new String[]{bookId,String.valueOf(isBought)});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// When rawQuery throws, cursor is still null, so the caller receives null with the
			// handle already closed.
			closeCursor(cursor);
			closeSqliteDb(db);
		}
		return cursor;
	}

	/**
	 * 读书笔记列表
	 */
	public List<BookMark> getBookMarkList(String bookId, int isBought)
	{
		List<BookMark> results = new ArrayList<BookMark>();
		final SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cursor = null;

		try
		{
			String sql = "SELECT * FROM bookmarks WHERE bookid = ?  AND isBought = ? ORDER BY addtime DESC";
			cursor = db.rawQuery(sql, new String[]{bookId, String.valueOf(isBought)});

			// The cursor starts before the first row, so an empty result skips the loop and
			// returns an empty list.
			while (cursor.moveToNext())
			{
				BookMark bookmark = new BookMark();

				// Columns are looked up by name, so the table's column order does not affect the
				// mapping.
				bookmark.id = cursor.getInt(cursor.getColumnIndex("_id"));// id
				bookmark.bookId = cursor.getString(cursor.getColumnIndex("bookid"));// bookId
				bookmark.isBought = cursor.getInt(cursor.getColumnIndex("isBought"));// isBought
				bookmark.bookdir = cursor.getString(cursor.getColumnIndex("bookdir"));// bookdir
				bookmark.chapterHref = cursor.getString(cursor.getColumnIndex("chapterHref"));// chapterHref
				bookmark.progressInBook = cursor.getInt(cursor.getColumnIndex("progress_book"));// progress_book
				bookmark.progressInChapter = cursor.getFloat(cursor.getColumnIndex("progress_chapter"));// progress_chapter
				bookmark.content = cursor.getString(cursor.getColumnIndex("content"));// content
				bookmark.addTime = cursor.getLong(cursor.getColumnIndex("addtime"));// addtime

				results.add(bookmark);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// If reading fails partway through, the rows copied so far stay in results and are
			// returned.
			closeCursor(cursor);
			closeSqliteDb(db);
		}
		return results;
	}

	/**
	 * Exceptions from close are caught here, so the finally blocks that call this method never
	 * throw.
	 */
	public void closeSqliteDb(SQLiteDatabase db){
		try
		{
			if(db!=null){
				db.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void closeCursor(Cursor cursor){
		try
		{
			if(cursor!=null){
				cursor.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * This closes the helper itself, separately from the per-call handles that closeSqliteDb
	 * closes.
	 */
	public void closeDbHelper(){
		mDbHelper.close();
	}
}
