/*
 * Installs three bundled books onto the shelf in a background AsyncTask. For each book it copies
 * the epub from raw resources into the book's own folder under the undefine user book directory,
 * writes a decode key file and a cover image, and saves a ShelfBookStore record through the given
 * service. It then copies the bundled epub stylesheet and records its path in preferences and in
 * the application object. On failure, onPostExecute counts attempts in the p_book_shelf
 * preferences; on success it registers the preset books and broadcasts a shelf refresh.
 */
package com.dangdang.ReaderHD.domain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dangdang.ReaderHD.DDAplication;
import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.database.CheckPresetBook;
import com.dangdang.ReaderHD.service.ShelfBookStoreService;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DangdangFileManager;
import com.dangdang.ReaderHD.utils.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class InbuildBooks {
	/**
	 * Parallel arrays: index i in every array describes the same book, so each array must hold
	 * BOOKS_LENGTH entries. A 0 author or publish-date id selects the generic fallback string, and
	 * a 0 cover id skips the cover.
	 */
	int[] mBooksRawID = {R.raw.bp_132435602975724175_free, R.raw.bp_131674829571182603_free, R.raw.bp_132342013083811266_free};
	int[] mBooksNameID = {R.string.inbuild_book_name_14, R.string.inbuild_book_name_13, R.string.inbuild_book_name_11};
	int[] mBooksAuthorID = {R.string.inbuild_book_author_14, R.string.inbuild_book_author_13, R.string.inbuild_book_author_11};
	int[] mBooksPublishDateID = {R.string.inbuild_book_publishdate_14, R.string.inbuild_book_publishdate_13, R.string.inbuild_book_publishdate_11};
	/**
	 * Each id starts with PUBLIC_KEY_PREFIX and also names the book's folder and epub file.
	 */
	String[] mBooksID = {"has_key_1900063265","has_key_1900010361","has_key_1900028435"};
	String[] mBooksKey = {"BOOK_DECODE_KEY_PLACEHOLDER_1","BOOK_DECODE_KEY_PLACEHOLDER_2","BOOK_DECODE_KEY_PLACEHOLDER_3"};
	int[] mBooksCoverID = {R.raw.cover_1900063265,R.raw.cover_1900010361,R.raw.cover_132342013083811266};
	Context mContext = null;
	ConfigManager mConfigManager = null;
	private ShelfBookStoreService mBookStoreService = null;
	private static CheckPresetBook mPresetbook = CheckPresetBook.getInstance();
	
    public static final String PUBLIC_KEY_PREFIX = "has_key";
    public static final String HELP_ID = "help";
	public static final int BOOKS_LENGTH = 3;
	
	public InbuildBooks(Context context, ShelfBookStoreService bookStoreService) {
		mContext = context;
		mConfigManager = new ConfigManager(mContext);
		mBookStoreService = bookStoreService;
	}
	
	/**
	 * Exceptions thrown while starting the task are only logged. The work itself runs off the UI
	 * thread.
	 */
	public void execute() {
		try {
			new AsynInbuildBook().execute();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the stylesheet path under reader_epub_css_version with a synchronous commit.
	 */
	public void updateEpubCss(String cssVersion){
		SharedPreferences sp = mConfigManager.getPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("reader_epub_css_version", cssVersion);
		editor.commit();
	}
	
	class AsynInbuildBook extends AsyncTask<Void, Void, Boolean> {
		String mBookid;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
			mBookid = HELP_ID;
			// Books go to <root>undefine/<USER_BOOK_DIR><id>/<id>.epub.
			String rootPath = DangdangFileManager.getRootPath(mContext)
					+ "undefine" + File.separator
					+ DangdangFileManager.USER_BOOK_DIR;
			boolean writed = true;
			for(int i = 0; i < BOOKS_LENGTH; i++) {
				File filePath = new File(rootPath + mBooksID[i]+ File.separator + mBooksID[i] +".epub");
				// Any existing copy is deleted first, so running the task again overwrites it.
				if(filePath.exists()) {
					DangdangFileManager.deleteBook(filePath);
				}
				File parentDir = new File(rootPath + mBooksID[i]);
				if(!parentDir.exists()) {
					parentDir.mkdirs();
				}
				
				// All three copies are attempted even after one fails; writed then makes the task
				// return null.
				boolean write = DangdangFileManager.writeStringToFile(
						mContext.getResources().openRawResource(
								mBooksRawID[i]), filePath);
				if(!write) {
					writed = false;
				}
			}
			if(!writed) {
				// null, not false, signals failure to onPostExecute.
				return null;
			}
			for(int i = 0; i < BOOKS_LENGTH; i++) {
				String filePath = rootPath + mBooksID[i]+ File.separator + "book_decode_key";
				File keyFile = new File(filePath);
				// Unlike the epub loop, the first failed key write ends the task at once.
				boolean write = DangdangFileManager.writeStringToFile(mBooksKey[i], keyFile);
				if(!write) {
					return null;
					
				}
			}
			for (int i = 0; i < BOOKS_LENGTH; i++) {
				// Cover write results are not checked, so a missing cover does not fail the
				// install.
				if (mBooksCoverID[i] != 0) {
					DangdangFileManager.writeStringToFile(
						mContext.getResources().openRawResource(mBooksCoverID[i]), 
						new File(rootPath + mBooksID[i] + File.separator + "cover.jpg"));
				}
			}
			for(int i = 0; i < BOOKS_LENGTH; i++) {
				JSONObject json = new JSONObject();
				json.put("bookName", mContext.getString(mBooksNameID[i]));
				if(mBooksAuthorID[i] != 0) {
					json.put("author", mContext.getString(mBooksAuthorID[i]));
				}
				else {
					json.put("author", mContext.getString(R.string.inbuild_book_author));
				}
				if(mBooksPublishDateID[i] != 0) {
					json.put("publishDate", mContext.getString(mBooksPublishDateID[i]));
				}
				else {
					json.put("publishDate", mContext.getString(R.string.inbuild_book_publish_date));
				}
				String filePath = rootPath+mBooksID[i]+ File.separator + mBooksID[i];
				filePath += ".epub";
				File file = new File(filePath);
				// Each record belongs to dangdang_default_user and holds the epub's byte size and
				// the book folder as its path. Author and title are also stored in the form
				// returned by Utils.getPingYin.
				mBookStoreService.saveBook(new ShelfBookStore(mBooksID[i], 0, "dangdang_default_user",
						file.length(), 0.0f, 0,
						1, rootPath+mBooksID[i], "", 
						json.getString("author"),
						Utils.getPingYin(json.getString("author")), json.getString("bookName"), 
						Utils.getPingYin(json.getString("bookName")), json.getString("publishDate"),
						json.toString(), 0L, 0L, 2524579200000L));
			}
			// The bundled stylesheet is copied to epubCss_00 under the epub CSS path. The cast of
			// mContext to Activity below throws for any other Context, and the catch turns that
			// into failure after the preference has already been written.
			String css2 = DROSUtility.getEpubCssPath() + "epubCss_00";
            File filePath = new File(css2);
            DangdangFileManager.writeStringToFile(mContext.getResources().openRawResource(R.raw.epubcss_00), filePath);

            updateEpubCss(css2);
            ((DDAplication) ((Activity) mContext).getApplication()).setEpubCss(css2);
			}catch (JSONException e) {
				e.printStackTrace();
				return null;
			}catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// On failure, add_help_account counts attempts: stored counts 0, 1 and 2 become 1, 2
			// and 3, and once the count reads 3 the add_help11 flag is set instead.
			if(result == null) {
				SharedPreferences sp = mContext.getSharedPreferences("p_book_shelf", Context.MODE_PRIVATE);
				int count = sp.getInt("add_help_account", 0);
				SharedPreferences.Editor editor = sp.edit();
				if( count > 2) {
					editor.putBoolean("add_help11", true);
					
				}
				else {
					count++;
					editor.putInt("add_help_account", count);
				}
				editor.commit();
			}				
			else if(result) {
				// On success, record the preset ids with the has_key_ prefix, set add_help11 and
				// broadcast the shelf refresh action.
				mPresetbook.setContext(mContext);
				mPresetbook.savepresetbook(mBooksID, BOOKS_LENGTH, "has_key_");
				SharedPreferences sp = mContext.getSharedPreferences("p_book_shelf", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("add_help11", true);
				editor.commit();
				Intent refreshBook = new Intent("hd.dangdang.broadcast.action.refresh.book");
                mContext.sendBroadcast(refreshBook);			
			}
		}
		
	}
}
