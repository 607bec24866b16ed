/*
 * Keeps the book-shelf records in the SQLite table "bookstore", reached through one shared
 * instance of this class that gets its database from ShelfBookDBHelper. Each public method opens
 * the writable database, runs one statement, and closes the cursor and database in its finally
 * block. Writes return true when execSQL throws no SQLException. Reads return null, 0 or an empty
 * list when nothing matches or an exception is caught. Every full-row read maps rows through
 * getShelfBook, and getAllBookByCondition picks one of three orderings built from the SQL
 * constants below.
 */
package com.dangdang.ReaderHD.service;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dangdang.ReaderHD.database.ShelfBookDBHelper;
import com.dangdang.ReaderHD.domain.ShelfBookStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：数据库服务类<br>
 * 
 */
public class ShelfBookStoreService
{
	/**
	 * Selects only the single most recently read book; last_read_time>0 leaves out rows never
	 * opened for reading. getAllBookByDefault places this row first.
	 */
	public static final String SORT_BY_DEFAULT_SQL1 = " select * from bookstore"
			+ " where last_read_time>0 order by last_read_time desc limit 1";

	/**
	 * Orders every row by last click, newest first; rows with equal last_click_time fall back to
	 * download_time, also newest first.
	 */
	public static final String SORT_BY_DEFAULT_SQL2 = " select * from bookstore"
			+ " order by last_click_time desc,download_time desc";

	public static final String SORT_BY_DATE = " select * from bookstore"
			+ " order by publish_date desc";

	/**
	 * Orders by the stored pinyin column, not the raw book_name, in ascending order.
	 */
	public static final String SORT_BY_BOOKNAME = " select * from bookstore"
			+ " order by book_name_pinyin asc";

	/**
	 * Type codes accepted by getAllBookByCondition; any other value makes it return null.
	 */
	public static final int SORT_BY_DEFAULT_TYPE = 0x00;
	public static final int SORT_BY_DATE_TYPE = 0x01;
	public static final int SORT_BY_BOOKNAME_TYPE = 0x02;

	/**
	 * Created on the first getInstance call and shared by all callers afterwards.
	 */
	private static ShelfBookStoreService service;

	private ShelfBookDBHelper mDBHelper;

	/**
	 * Being static synchronized, two threads calling at once still create only one instance; the
	 * context from the first call is the one kept, and later contexts are ignored.
	 */
	public static synchronized ShelfBookStoreService getInstance(Context context)
	{
		if (ShelfBookStoreService.service == null)
		{
			ShelfBookStoreService.service = new ShelfBookStoreService(context);
		}
		return ShelfBookStoreService.service;
	}

	private ShelfBookStoreService(Context context)
	{
		this.mDBHelper = new ShelfBookDBHelper(context);
	}

	/**
	 * 功能：保存一条书籍数据
	 * 
	 * @param stDball
	 * @return
	 */
	public synchronized boolean saveBook(ShelfBookStore stDball)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		try
		{
			// Writes all 18 columns, including progress, finish state and both timestamps; the 18
			// placeholders must stay in the same order as the column list.
			String insertTbl = " insert into bookstore(book_id,book_type_id,user_id,"
					+ "book_size,read_progress,"
					+ "book_down_type,book_finish,"
					+ "book_dir,cover_url,"
					+ "book_author,book_author_pinyin,"
					+ "book_name,book_name_pinyin,"
					+ "publish_date,book_json,"
					+ "download_time,last_read_time,"
					+ "last_click_time) values("
					+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" + ") ";
			// Values are bound by position, so this array order must match the column list above
			// exactly.
			sqlite.execSQL(insertTbl, new Object[] { stDball.getmBookId(), stDball.getmBookTypeId(),
					stDball.getmUserId(), stDball.getmBookSize(), stDball.getmReadProgress(),
					stDball.getmBookDownType(), stDball.getmBookFinish(), stDball.getmBookDir(),
					stDball.getmCoverUrl(), stDball.getmAuthor(), stDball.getmAuthorPinyin(),
					stDball.getmBookName(), stDball.getmBookNamePinyin(), stDball.getmPublishDate(),
					stDball.getmBookJson(), stDball.getmDownLoadTime(), stDball.getmLastReadTime(),
					stDball.getmLastClickTime() });
			// True only means execSQL raised no SQLException; the finally block still closes the
			// database before the value is returned.
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeSqlite(sqlite);
		}
		return false;
	}

	/**
	 * 功能：保存一条书籍数据部分
	 * 
	 * @param stDball
	 * @return
	 */
	public synchronized boolean saveBookPart(ShelfBookStore stDball)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		try
		{
			// Writes 13 columns and leaves out book_size, read_progress, book_finish,
			// last_read_time and last_click_time, which take whatever values the table defines for
			// columns not supplied.
			String insertTbl = " insert into bookstore(book_id,book_type_id,user_id,"
					+ "book_down_type,book_dir,"
					+ "cover_url,book_author,"
					+ "book_author_pinyin,book_name,"
					+ "book_name_pinyin,publish_date,"
					+ "book_json,download_time)"
					+ " values(" + "?,?,?,?,?,?,?,?,?,?,?,?,?" + ")";
			sqlite.execSQL(insertTbl, new Object[] { stDball.getmBookId(), stDball.getmBookTypeId(),
					stDball.getmUserId(), stDball.getmBookDownType(), stDball.getmBookDir(),
					stDball.getmCoverUrl(), stDball.getmAuthor(), stDball.getmAuthorPinyin(),
					stDball.getmBookName(), stDball.getmBookNamePinyin(), stDball.getmPublishDate(),
					stDball.getmBookJson(), stDball.getmDownLoadTime() });
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeSqlite(sqlite);
		}
		return false;
	}

	/**
	 * 功能获取一条书籍信息
	 * 
	 * @param cursor
	 * @return
	 */
	private synchronized ShelfBookStore getShelfBook(Cursor cursor)
	{
		// Reads the row the cursor is already on and does not move it, so the caller must position
		// the cursor first. Columns are looked up by name, so the query must return every column
		// read here.
		ShelfBookStore stDball = new ShelfBookStore();
		stDball.setmBookId(cursor.getString(cursor.getColumnIndex("book_id")));
		stDball.setmBookTypeId(cursor.getInt(cursor.getColumnIndex("book_type_id")));
		stDball.setmUserId(cursor.getString(cursor.getColumnIndex("user_id")));
		stDball.setmBookSize(cursor.getLong(cursor.getColumnIndex("book_size")));
		stDball.setmReadProgress(cursor.getFloat(cursor.getColumnIndex("read_progress")));
		stDball.setmBookDownType(cursor.getInt(cursor.getColumnIndex("book_down_type")));
		stDball.setmBookFinish(cursor.getInt(cursor.getColumnIndex("book_finish")));
		stDball.setmBookDir(cursor.getString(cursor.getColumnIndex("book_dir")));
		stDball.setmCoverUrl(cursor.getString(cursor.getColumnIndex("cover_url")));
		stDball.setmAuthor(cursor.getString(cursor.getColumnIndex("book_author")));
		stDball.setmAuthorPinyin(cursor.getString(cursor
				.getColumnIndex("book_author_pinyin")));
		stDball.setmBookName(cursor.getString(cursor.getColumnIndex("book_name")));
		stDball.setmBookNamePinyin(cursor.getString(cursor
				.getColumnIndex("book_name_pinyin")));
		stDball.setmPublishDate(cursor.getString(cursor.getColumnIndex("publish_date")));
		stDball.setmBookJson(cursor.getString(cursor.getColumnIndex("book_json")));
		stDball.setmDownLoadTime(cursor.getLong(cursor.getColumnIndex("download_time")));
		stDball.setmLastReadTime(cursor.getLong(cursor.getColumnIndex("last_read_time")));
		stDball.setmLastClickTime(cursor.getLong(cursor
				.getColumnIndex("last_click_time")));
		return stDball;
	}

	/**
	 * 功能：通过书籍stId返回一条书籍数据
	 * 
	 * @param stId
	 * @return
	 */
	public synchronized ShelfBookStore getBookById(String stId)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		Cursor cursor = null;
		ShelfBookStore stDball = null;
		try
		{
			// The leading % makes this a suffix match: stId "123" matches book_id "123" and also
			// "has_key_123". Only the first matching row is returned, and any % or _ inside stId
			// also acts as a wildcard.
			String sql = " select * from bookstore where book_id like ?";
			cursor = sqlite.rawQuery(sql, new String[] { "%" + stId });
			if (cursor.moveToFirst())
			{
				stDball = this.getShelfBook(cursor);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeCursor(cursor);
			this.mDBHelper.closeSqlite(sqlite);
		}
		return stDball;
	}

	/**
	 * 功能：通过书籍stId/bookdownloadtype返回一条书籍数据
	 * 
	 * @param stId
	 * @param stDownLoadType
	 * @return
	 */
	public synchronized ShelfBookStore getBookByIdAndBookDownType(String stId, int stDownLoadType)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		Cursor cursor = null;
		ShelfBookStore stDball = null;
		try
		{
			// The download type is an int, so it is concatenated straight into the SQL, while the
			// id is bound as a parameter. A row must match both.
			String sql = " select * from bookstore where book_id = ?" + " and book_down_type="
					+ stDownLoadType;
			cursor = sqlite.rawQuery(sql, new String[] { stId });
			if (cursor.moveToFirst())
			{
				stDball = this.getShelfBook(cursor);
			}
			cursor.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeCursor(cursor);
			this.mDBHelper.closeSqlite(sqlite);
		}
		return stDball;
	}
	
	/**
	  * 功能：通过书籍stId获取该书的文件大小
	  * @param stId
	  * @return	
	  */
	public synchronized long getBookSizeByBookId(String stId)
	{
		SQLiteDatabase sqlite = mDBHelper.getWritableDatabase();
		Cursor cursor = null;
		// Stays 0 when no row matches or the query fails, so a caller cannot tell a missing book
		// from a zero size.
		long  sBookSize=0l;
		try
		{
			String sql = " select book_size from bookstore where book_id = ?";
			cursor = sqlite.rawQuery(sql, new String[] { stId });
			if (cursor.moveToFirst())
			{
				sBookSize= cursor.getLong(cursor.getColumnIndex("book_size"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			mDBHelper.closeCursor(cursor);
			mDBHelper.closeSqlite(sqlite);
		}
		return sBookSize;
	}

	/**
	 * 功能：通过书籍DBCol_BOOKDir返回一条书籍数据
	 * 
	 * @param bookdir
	 * @return
	 */
	public synchronized ShelfBookStore getBookByBookDir(String bookdir)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		Cursor cursor = null;
		ShelfBookStore stDball = null;
		try
		{
			// Exact match on book_dir; the first matching row is returned, or null.
			String sql = " select * from bookstore where book_dir = ?";
			cursor = sqlite.rawQuery(sql, new String[] { bookdir });
			if (cursor.moveToFirst())
			{
				stDball = this.getShelfBook(cursor);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeCursor(cursor);
			this.mDBHelper.closeSqlite(sqlite);
		}
		return stDball;
	}

	/**
	 * 功能：通过userId返回对应所有书籍数据信息
	 * 
	 * @return
	 */
	public synchronized List<ShelfBookStore> getBookWithUserId(String userid)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		Cursor cursor = null;
		List<ShelfBookStore> listtbs = new ArrayList<ShelfBookStore>();
		try
		{
			String sql = " select * from bookstore where user_id = ?";
			cursor = sqlite.rawQuery(sql, new String[] { userid });
			// This early return still goes through finally, so the cursor and database are closed.
			if (cursor.getCount() == 0)
			{
				return listtbs;
			}
			if (cursor.moveToFirst())
			{
				// Walks the rows by count, calling moveToNext after each one. Unlike getAllBook,
				// this method does not clear rows already added if an exception is caught partway
				// through.
				for (int i = 0; i < cursor.getCount(); i++)
				{
					ShelfBookStore stBall = this.getShelfBook(cursor);
					listtbs.add(stBall);
					cursor.moveToNext();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeCursor(cursor);
			this.mDBHelper.closeSqlite(sqlite);
		}
		return listtbs;
	}

	/**
	 * 功能：通过书籍typeid返回对应所有书籍id
	 * 
	 * @param typeid
	 * @return
	 */
	public synchronized List<String> getBookIdByBookType(int typeid)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		Cursor cursor = null;
		List<String> listtbs = new ArrayList<String>();
		try
		{
			// typeid is an int, so it is concatenated into the SQL and no bind arguments are
			// passed.
			String sql = " select book_id from bookstore where book_type_id=" + typeid;
			cursor = sqlite.rawQuery(sql, null);
			if (cursor.getCount() == 0)
			{
				return listtbs;
			}
			if (cursor.moveToFirst())
			{
				for (int i = 0; i < cursor.getCount(); i++)
				{
					String bookid = cursor.getString(cursor.getColumnIndex("book_id"));
					listtbs.add(bookid);
					cursor.moveToNext();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Drops any ids read before the failure, so the caller gets either the full list or an
			// empty one.
			listtbs.clear();
		}
		finally
		{
			this.mDBHelper.closeCursor(cursor);
			this.mDBHelper.closeSqlite(sqlite);
		}
		return listtbs;
	}

	/**
	 * 功能：通过各条件返回所有书籍数据信息
	 * 
	 * @param type
	 *            0:默认排序; 1:日期排序; 2:文件名排序
	 * @return
	 */
	public synchronized List<ShelfBookStore> getAllBookByCondition(int type)
	{
		// Stays null for an unrecognised type, so callers get null rather than an empty list.
		List<ShelfBookStore> listtbs = null;
		switch (type)
		{
		case SORT_BY_DEFAULT_TYPE:
			listtbs = getAllBookByDefault();
			break;
		case SORT_BY_DATE_TYPE:
			listtbs = getAllBook(SORT_BY_DATE);
			break;
		case SORT_BY_BOOKNAME_TYPE:
			listtbs = getAllBook(SORT_BY_BOOKNAME);
			break;
		default:
			break;
		}
		return listtbs;
	}

	/**
	 * 功能：默认第一条书籍的插到前面
	 * 
	 * @return
	 */
	public synchronized List<ShelfBookStore> getAllBookByDefault()
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		Cursor cursor = null;
		List<ShelfBookStore> listtbs = new ArrayList<ShelfBookStore>();
		// If no book has been read, id stays empty. The filter below then skips only a row whose
		// book_id is also empty.
		String id = "";
		try
		{
			cursor = sqlite.rawQuery(SORT_BY_DEFAULT_SQL1, null);
			if (cursor.getCount() > 0 && cursor.moveToFirst())
			{
				ShelfBookStore stBall = this.getShelfBook(cursor);
				id = stBall.getmBookId();
				listtbs.add(stBall);
			}
			// The first cursor is closed here because the variable is reused for the second query,
			// and finally closes only the cursor it holds at the end.
			this.mDBHelper.closeCursor(cursor);
			cursor = sqlite.rawQuery(SORT_BY_DEFAULT_SQL2, null);
			if (cursor.getCount() == 0)
			{
				// Reached only when the table is empty, in which case the first query also found
				// nothing and the list is empty.
				return listtbs;
			}
			if (cursor.moveToFirst())
			{
				for (int i = 0; i < cursor.getCount(); i++)
				{
					ShelfBookStore stBall = this.getShelfBook(cursor);
					// Skips the book already placed at the front so it appears once. For example,
					// if A was read last and SQL2 yields B, A, C, the result is A, B, C.
					if (!id.equals(stBall.getmBookId()))
					{
						listtbs.add(stBall);
					}
					cursor.moveToNext();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Clears any partial result, including the first book, so a failure yields an empty
			// list.
			listtbs.clear();
		}
		finally
		{
			this.mDBHelper.closeCursor(cursor);
			this.mDBHelper.closeSqlite(sqlite);
		}
		return listtbs;
	}

	/**
	 * 功能：通过sql返回所有书籍数据信息
	 * 
	 * @param sql
	 * @return
	 */
	public synchronized List<ShelfBookStore> getAllBook(String sql)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		Cursor cursor = null;
		List<ShelfBookStore> listtbs = new ArrayList<ShelfBookStore>();
		try
		{
			cursor = sqlite.rawQuery(sql, null);
			if (cursor.getCount() == 0)
			{
				return listtbs;
			}
			if (cursor.moveToFirst())
			{
				for (int i = 0; i < cursor.getCount(); i++)
				{
					ShelfBookStore stBall = this.getShelfBook(cursor);
					listtbs.add(stBall);
					cursor.moveToNext();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			listtbs.clear();
		}
		finally
		{
			this.mDBHelper.closeCursor(cursor);
			this.mDBHelper.closeSqlite(sqlite);
		}
		return listtbs;
	}

	/**
	 * 功能：通过stid修改书籍类型
	 * 
	 * @param stid
	 * @param stbtype
	 * @return
	 */
	public synchronized boolean updateBookTypeById(String stid, int stbtype)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		try
		{
			String updateTbl = " update bookstore set book_type_id=? where book_id =?";
			// Bind order is the type first, then the id, matching the two placeholders. True is
			// returned even when no row has that book_id.
			sqlite.execSQL(updateTbl, new Object[] { stbtype, stid });
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeSqlite(sqlite);
		}
		return false;
	}

	/**
	 * 功能：通过stid修改书籍文件大小
	 * 
	 * @param stid
	 * @param booksize
	 * @return
	 */
	public synchronized boolean updateBookSizeById(String stid, long booksize)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		try
		{
			String updateTbl = " update bookstore set book_size=? where book_id =?";
			// True is returned whether or not a row with this id exists; execSQL does not report
			// how many rows changed.
			sqlite.execSQL(updateTbl, new Object[] { booksize, stid });
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeSqlite(sqlite);
		}
		return false;
	}

	/**
	 * 功能：修改公用书籍地址
	 * 
	 * @param oldurl
	 *            老地址(包含)
	 * @param newurl新地址
	 * @return
	 */
	public synchronized boolean updateAllBooksUrl(String oldurl, String newurl)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		try
		{
			// SQLite replace() rewrites every occurrence of oldurl inside book_dir, on every row.
			// For example, "/sdcard/a/book1" with oldurl "/sdcard/a" and newurl "/mnt/b" becomes
			// "/mnt/b/book1"; rows that do not contain oldurl are left as they are.
			String updateTbl = " update bookstore set book_dir=replace(book_dir,?,?)";
			sqlite.execSQL(updateTbl, new Object[] { oldurl, newurl });
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeSqlite(sqlite);
		}
		return false;
	}

	/**
	 * 功能：修改阅读进度
	 * 
	 * @param stid
	 * @param readprogress
	 * @param lastclicktime
	 * @return
	 */
	public synchronized boolean updateReadProgressById(String stid, float readprogress, long lastclicktime)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		try
		{
			String updateTbl = " update bookstore"
					+ " set "
					+ "read_progress"
					+ "=?,"
					+ "last_read_time"
					+ "=?,"
					+ "last_click_time"
					+ "=? where "
					+ "book_id"
					+ " =?";
			// lastclicktime is bound twice, so last_read_time and last_click_time get the same
			// value. The book then leads both SORT_BY_DEFAULT_SQL1 and the click ordering in SQL2.
			sqlite.execSQL(updateTbl,
					new Object[] { readprogress, lastclicktime, lastclicktime, stid });
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeSqlite(sqlite);
		}
		return false;

	}

	/**
	 * 功能：修改书籍完成版本
	 * 
	 * @param stid
	 * @param booksize
	 * @param downloadtime
	 * @param bookfinish
	 * @return
	 */
	public synchronized boolean updateBookFinishById(String stid, long booksize, long downloadtime,
			int bookfinish)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		try
		{
			String updateTbl = " update bookstore set book_size"
					+ "=?,download_time=?,book_finish=?,"
					+ "last_click_time=? where book_id =?";
			// downloadtime is bound twice, so last_click_time is also set to it. This moves the
			// finished book up in the default click-time ordering.
			sqlite.execSQL(updateTbl,
					new Object[] { booksize, downloadtime, bookfinish, downloadtime, stid });
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeSqlite(sqlite);
		}
		return false;
	}

	/**
	 * 功能：修改点击阅读的时间
	 * 
	 * @param stid
	 * @param lastclicktime
	 * @return
	 */
	public synchronized boolean updateLastClickTimeById(String stid, long lastclicktime)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		try
		{
			String updateTbl = " update bookstore set "
					+ "last_click_time=?where book_id =?";
			// Only last_click_time changes here, which reorders the default list but not the
			// SORT_BY_DEFAULT_SQL1 pick.
			sqlite.execSQL(updateTbl, new Object[] { lastclicktime, stid });
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeSqlite(sqlite);
		}
		return false;
	}

	/**
	 * 功能：修改最后一次阅读时间
	 * 
	 * @param stid
	 * @param lastreadtime
	 *            最后一次阅读时间
	 * @return
	 */
	public synchronized boolean updateLastReadTimeById(String stid, long lastreadtime)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		try
		{
			String updateTbl = " update bookstore set "
					+ "last_read_time=? where book_id =?";
			// Only last_read_time changes, which decides which book SORT_BY_DEFAULT_SQL1 puts
			// first.
			sqlite.execSQL(updateTbl, new Object[] { lastreadtime, stid });
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeSqlite(sqlite);
		}
		return false;
	}

	/**
	 * 功能：根据书籍id删除指定书籍信息
	 * 
	 * @param stid
	 * @return
	 */
	public synchronized boolean deleteBookById(String stid)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		// Removes both the plain id row and the row whose id carries the "has_key_" prefix, in one
		// statement.
		String stid_has = "has_key_" + stid;
		try
		{
			String deleteTbl = " delete from bookstore where "
					+ "book_id=? or book_id=?";
			sqlite.execSQL(deleteTbl, new Object[] { stid, stid_has });
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeSqlite(sqlite);
		}
		return false;
	}

	/**
	 * 功能：根据书籍分类删除指定书籍信息
	 * 
	 * @param typeid
	 * @return
	 */
	public synchronized boolean deleteBookByBookType(int typeid)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		try
		{
			String deleteTbl = " delete from bookstore where "
					+ "book_type_id=?";
			// Removes every row of this category; true does not mean any row existed.
			sqlite.execSQL(deleteTbl, new Object[] { typeid });
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeSqlite(sqlite);
		}
		return false;
	}

	/****
	 * 功能：删除所有数据
	 * 
	 * @return
	 */
	public synchronized boolean deleteAllBook()
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		try
		{
			String deleteTbl = " delete from bookstore";
			// Empties the whole table for all users.
			sqlite.execSQL(deleteTbl);
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeSqlite(sqlite);
		}
		return false;
	}

	/**
	 * 功能：根据userid删除对应书籍信息
	 * 
	 * @param userid
	 * @return
	 */
	public synchronized boolean deleteBooksWithUserId(String userid)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		try
		{
			String deleteTbl = " delete from bookstore where "
					+ "user_id=?";
			// Removes every row belonging to this user, whatever the book.
			sqlite.execSQL(deleteTbl, new Object[] { userid });
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeSqlite(sqlite);
		}
		return false;
	}

	/**
	 * 功能：根据userId和bookId删除指定书籍信息
	 * 
	 * @param userId
	 * @param bookId
	 * @return
	 */
	public synchronized boolean deleteBooksWithUserIdAndBookId(String userId, String bookId)
	{
		SQLiteDatabase sqlite = this.mDBHelper.getWritableDatabase();
		try
		{
			String deleteTbl = " delete from bookstore where "
					+ "user_id=? and book_id=?";
			// Both the user and the book id must match, so the same book under another user is
			// kept.
			sqlite.execSQL(deleteTbl, new Object[] { userId, bookId});
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.mDBHelper.closeSqlite(sqlite);
		}
		return false;
	}
}
