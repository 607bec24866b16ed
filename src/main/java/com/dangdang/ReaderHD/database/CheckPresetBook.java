/*
 * Keeps up to three preset book ids in the "preset_book_list" SharedPreferences file, under the
 * keys "0", "1" and "2". A missing key reads as the default "no", which marks that slot as free.
 * setContext must be called before any other method; until then every check returns false and
 * every write does nothing. savepresetbook fills slots from file paths, addpresetbook fills the
 * first free slot, the two check methods test a product id against the filled slots, and
 * deletelocalbook clears a slot.
 */
package com.dangdang.ReaderHD.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.dangdang.ReaderHD.log.LogM;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckPresetBook {

	public static final String PRESET_BOOK_PREFERENCE = "preset_book_list";
	private Context mContext = null;
	private static CheckPresetBook mCheckPresetBook = null;
	
	private CheckPresetBook(){}
	
	public static CheckPresetBook getInstance(){
		if( mCheckPresetBook == null )
			mCheckPresetBook = new CheckPresetBook();
		return mCheckPresetBook;
	}
	
	/**
	 * Only the first context is kept; later calls are ignored even if they pass a different
	 * context.
	 */
	public void setContext( Context context ){
		if( mContext == null )
			mContext = context;
	}
	
	/**
	 * 删除与productid中数字部分相同的预置书籍记录
	 * @param productid	去除价格等的recource
	 * @return	是否删除了记录
	 */
	public boolean deletelocalbook( String productid ){
		String strNumber = null;
		if( mContext == null ){
			LogM.d( "deletelocalbook mContext == null" );
			return false;
		}
		/*
		 *  取出productid中最后一段由数字和点组成的部分
		 */
		Pattern p = Pattern.compile("[\\d.]+");
		Matcher m = p.matcher( productid );
		// Each match overwrites the previous one, so only the last one is kept; for "abc123_4.5x"
		// the matches are "123" then "4.5", and strNumber ends as "4.5".
		while( m.find() ){
			strNumber = m.group();
		}
		if( strNumber == null ){
			LogM.d( "deletelocalbook strNumber == null" );
			return false;
		}
		
		SharedPreferences shpf = mContext.getSharedPreferences( PRESET_BOOK_PREFERENCE, 0 );
		
		// Scans only keys "0" to "2" and skips free slots. Writing null removes the key, so the
		// cleared slot reads as "no" again and addpresetbook can reuse it. Only the first matching
		// slot is cleared.
		for( int i = 0; i < 3; ){
			if( "no".equals( shpf.getString(Integer.toString(i), "no") ) == true ){
				i++;
				continue;
			}
			if( shpf.getString(Integer.toString(i), "no") != null ){
				if ( strNumber.equals(shpf.getString(Integer.toString(i), "no") )
					){
					SharedPreferences.Editor editor= shpf.edit();
					editor.putString( Integer.toString(i), null );
					editor.commit();
					return true;
				}
			}
			i++;
		}
		return false;
	}
	
	public boolean checklocalbook(String productid) {
		if( mContext == null ){
			LogM.d( "checklocalbook mContext == null" );
			return false;
		}
		SharedPreferences shpf = mContext.getSharedPreferences( PRESET_BOOK_PREFERENCE, 0 );
		
		for( int i = 0; i < 3; i++ ){
			if( "no".equals( shpf.getString(Integer.toString(i), "no") ) == true )
				continue;
			// Needs an exact match, unlike checkPrestBook below.
			if ( productid.equals(shpf.getString(Integer.toString(i), "no") )
					){
				return true;
			}
		}
		return false;
	}
	
	public boolean checkPrestBook(String productid) {
		if( mContext == null ){
			LogM.d( "checklocalbook mContext == null" );
			return false;
		}
		SharedPreferences shpf = mContext.getSharedPreferences( PRESET_BOOK_PREFERENCE, 0 );
		
		for( int i = 0; i < 3; i++ ){
			if( "no".equals( shpf.getString(Integer.toString(i), "no") ) == true )
				continue;
			// Matches when the stored id is any substring of productid; for example a stored
			// "978123" matches "ebook978123.epub".
			if ( productid.contains(shpf.getString(Integer.toString(i), "no") )
					){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 保存预置书籍的信息（ISBN号）
	 * @param booksID
	 * @param count
	 * @param deleteDir
	 */
	public void savepresetbook( String[] booksID, int count,
			String deleteDir )
	{
		if( mContext == null ){
			LogM.d( "savepresetbook mContext == null" );
			return;
		}
		SharedPreferences shpf = mContext.getSharedPreferences( PRESET_BOOK_PREFERENCE, 0 );
		 SharedPreferences.Editor shpf_editor = shpf.edit();
		 
		 /*
		  * 保存预置图书的ISBN值到本地参数。
		  */
		 for( int i = 0; i < count; i++ ){
			 final String bookid = booksID[i];
			 final String remove = deleteDir;
			 // Only paths that start with deleteDir are stored, with that prefix removed;
			 // "/sdcard/preset/978123" with deleteDir "/sdcard/preset/" stores "978123". The key
			 // is the array index, so a skipped path leaves its slot untouched. With count above
			 // 3, the extra keys are never read by the lookups.
			 if( bookid.startsWith(remove) ){
				 String newbookid = bookid.substring( remove.length() );
				 shpf_editor.putString( Integer.toString(i), newbookid );
			 }
		 }
		 
		 shpf_editor.commit();
	}
	
	/**
	 * 添加新的预置书籍ISBN到本地列表
	 * @param bookid
	 */
	public void addpresetbook( String bookid ){
		if( mContext == null ){
			LogM.d( "addpresetbook mContext == null" );
			return;
		}
		// A duplicate id is ignored, so the same book never fills two slots.
		if( checklocalbook( bookid ) == true )
			return;
		
		SharedPreferences shpf = mContext.getSharedPreferences( PRESET_BOOK_PREFERENCE, 0 );
		 SharedPreferences.Editor shpf_editor = shpf.edit();
		 /*
		  * 以当前条目数作为新条目的键
		  */
		 int size = shpf.getAll().size();
		 // The key is the first free key of "0" to "2"; only when all three are taken does it fall
		 // back to the count of all stored entries, which the lookups above never scan.
		 for( int i = 0; i < 3; i++ ){
			 if( "no".equals( shpf.getString(Integer.toString(i), "no") ) == true ){
				 size = i;
				 break;
			 }
		 }
		 shpf_editor.putString( Integer.toString(size), bookid );
		 shpf_editor.commit();
	}
}
