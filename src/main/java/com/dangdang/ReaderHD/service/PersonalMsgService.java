/*
 * Stores and reads per-user text messages in the SQLite table msgs, through the database helper
 * mDb inherited from IService. Every public method takes the lock on IService.class, opens a
 * database from mDb into the shared field mSqlLite, runs one statement, and closes that database
 * in a finally block through closeRes. Most statements are limited to the current account's user
 * name from getUserIdentity. SQL errors caught inside each try are printed and turn into 0, an
 * empty or partial list, or false rather than an exception.
 */
package com.dangdang.ReaderHD.service;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dangdang.ReaderHD.domain.PersonalMsg;
import com.dangdang.ReaderHD.utils.AccountManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Description : 短息存储服务
 * 
 */
public class PersonalMsgService extends IService
{    	
	/**
	 * Holds the database opened by the current call. All methods share it and closeRes closes it,
	 * so it is only meaningful while the IService.class lock is held.
	 */
	private SQLiteDatabase mSqlLite;
	
	/**
	 * Supplies the user name that tags each stored row and filters the queries.
	 */
	private AccountManager mAccountMgr;
	public PersonalMsgService(Context context)
	{ 
		super(context);
	     mAccountMgr=new AccountManager(context);
	}
	
	/** 
	 * Description : 存区消息
	 * 
	 */
	public void saveMsg(String content)
	{
		// The lock is on IService.class rather than on this object, so the call is serialized
		// against any other code that locks the same class. This matters because mSqlLite is
		// replaced and closed on every call.
		synchronized (IService.class)
		{
			try
			{
				printLog("  saveMsg["+content+"]");
				mSqlLite = mDb.getWritableDatabase(); 
				String sql = " insert into msgs(user_identity,content,islook,longdate) values(?,?,?,?) ";
				// Each message is stored as not yet looked at (false), with the current time in
				// milliseconds as longdate; the count and list queries later filter and sort on
				// that value.
				mSqlLite.execSQL(sql, new Object[]{getUserIdentity(),content,false,new Date().getTime()}); 
			}
			catch (SQLException ex)
			{
				ex.printStackTrace(); 
			}finally
			{
				// The database is closed after every write, so each call reopens it from mDb.
				closeRes(); 
			}
		} 
	}
	
	/**
	 * Description : 获取指定时间之后的消息数量
	 * 
	 */
	public int getMostNewCount(long noLookContentTime)
	{
		synchronized (IService.class)
		{
			mSqlLite = mDb.getReadableDatabase();
			// The >= makes the bound inclusive, so a message stored exactly at noLookContentTime
			// is counted. The long is bound as its decimal string.
			String sql = " select * from msgs where longdate >=? and user_identity = ?";
			Cursor cursor = mSqlLite.rawQuery(sql, new String[]{String.valueOf(noLookContentTime),
					getUserIdentity()});
			int mostNewCount=0;
			try
			{
				// The count is the cursor's row count rather than a COUNT(*) result, so every
				// matching row is selected.
				mostNewCount = cursor.getCount();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}finally
			{
				if(cursor != null)
				{
					cursor.close();
				}
				closeRes(); 
			}
			printLog("  getMostNewCount["+mostNewCount+"]");
			return mostNewCount;
		}
	}
	
	/**
	 * desc : 得到短信的数量
	 * 
	 * 
	 */
	public int getCount()
	{
		synchronized (IService.class)
		{
			mSqlLite = mDb.getReadableDatabase();
			String sql = " select * from msgs where  user_identity = ?";
			Cursor cursor = mSqlLite.rawQuery(sql,new String[]{getUserIdentity()});
			int noLookCount = 0;
			try
			{
				noLookCount = cursor.getCount();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}finally
			{
				if(cursor != null)
				{
					cursor.close();
				}
				closeRes(); 
			}
			printLog("  getCount["+noLookCount+"]");
			return noLookCount;
		}
	}


	
	/**
	 * Description : 取出短信
	 * 
	 */
	public List<PersonalMsg> getMsgs(long noLoadTime) 
	{
		synchronized (IService.class)
		{
			List<PersonalMsg> msgs=new ArrayList<PersonalMsg>();
			mSqlLite = mDb.getReadableDatabase();
			// Orders rows oldest first by longdate; noLoadTime takes no part in the query.
			String sql = " select * from msgs where user_identity=? order by longdate"; 
			Cursor cursor = mSqlLite.rawQuery(sql, new String[]{getUserIdentity()});
			try
			{
				while(cursor.moveToNext())
				{
					PersonalMsg msg = new PersonalMsg();
					msg.setMsgContent(cursor.getString(cursor.getColumnIndex("content")));
				 
					// islook is read as a string and passed to Boolean.valueOf, which gives true
					// only for the text "true" in any letter case.
					msg.setLook(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("islook"))));
					msg.setMsgId(cursor.getInt(cursor.getColumnIndex("_id")));
					msg.setLongDate(cursor.getLong(cursor.getColumnIndex("longdate"))); 
					msgs.add(msg);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}finally
			{
				if(cursor != null)
				{
					cursor.close();
				}
				closeRes(); 
			} 
			return msgs;
		}
	}
	
	
	/**
	 * Description : 分页取出短信
	 * 
	 */
	public List<PersonalMsg> getMsgs(long noLoadTime,int offset,int length) 
	{
		synchronized (IService.class)
		{
			List<PersonalMsg> msgs=new ArrayList<PersonalMsg>();
			mSqlLite = mDb.getReadableDatabase();
			// Orders rows newest first. SQLite's LIMIT a,b skips a rows and returns at most b, so
			// offset 20 and length 10 give the 21st to 30th newest messages.
			String sql = " select * from msgs where user_identity=? order by longdate desc limit ?,?"; 
			Cursor cursor = mSqlLite.rawQuery(sql, new String[]{getUserIdentity(),String.valueOf(offset),String.valueOf(length)});
			try
			{
				while(cursor.moveToNext())
				{
					PersonalMsg msg = new PersonalMsg();
					msg.setMsgContent(cursor.getString(cursor.getColumnIndex("content")));
				 
					msg.setLook(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("islook"))));
					msg.setMsgId(cursor.getInt(cursor.getColumnIndex("_id")));
					msg.setLongDate(cursor.getLong(cursor.getColumnIndex("longdate"))); 
					msgs.add(msg);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}finally
			{
				if(cursor != null)
				{
					cursor.close();
				}
				closeRes(); 
			} 
			return msgs;
		}
	}
	
	
	/**
	 * Description : 删除短信
	 * 
	 */
	public boolean deleteAllMsg()
	{
		synchronized (IService.class)
		{
			boolean state = false;
			mSqlLite = mDb.getWritableDatabase();
			String delSql = "delete from msgs where user_identity = ? ";
			try
			{
				// state becomes true whenever the delete runs without an SQLException, even if the
				// user had no rows.
				mSqlLite.execSQL(delSql, new Object[]{getUserIdentity()});
				state = true;
			}
			catch (SQLException ex)
			{
				ex.printStackTrace();
				state=false;
			}
			finally
			{
				closeRes(); 
			}
			return state;
		}
	}
	
	
	/**
	 * Description : 删除短信
	 * 
	 */
	public boolean deleteMsgById(int id)
	{ 
		synchronized (IService.class)
		{
			boolean state = false;
			mSqlLite = mDb.getWritableDatabase();
			// Matches on the row id alone, with no user_identity condition.
			String delSql = "delete from msgs where _id = ? ";
			try
			{
				mSqlLite.execSQL(delSql, new Object[]{id});
				state=true;
			}
			catch (SQLException ex)
			{
				ex.printStackTrace();
				state=false;
			}finally
			{
				closeRes(); 
			}
			return state;
		}
	}
	
	
	/**
	 * Closes whatever database the last call stored; every public method calls this from its
	 * finally block.
	 */
	private void closeRes()
	{
		if(mSqlLite != null)
		{
			mSqlLite.close(); 
		} 
	}
	private String getUserIdentity()
	{
		String username=mAccountMgr.getUsername();
		// A missing user name becomes the empty string, so the bound argument is never null; rows
		// saved in that state share the empty identity.
		return username==null?"":username;
	}
	
}
