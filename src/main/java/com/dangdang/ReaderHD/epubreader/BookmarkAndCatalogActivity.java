/*
 * Shows a book's bookmarks and table of contents in two tabs and, when an entry is picked, hands
 * its location back to the calling activity as a result and finishes. The book id, its bought flag
 * and its navigation points come from static fields of EpubReaderActivity. Bookmarks are loaded
 * and changed through BookMarkService. A long press on a bookmark opens a context menu to delete
 * one or all bookmarks or to edit a note, and note edits go through a reused BookMarkDialog and
 * are written back by bookmark id.
 */
package com.dangdang.ReaderHD.epubreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.adapter.BookmarkAdapter;
import com.dangdang.ReaderHD.adapter.CatalogAdapter;
import com.dangdang.ReaderHD.domain.BookMark;
import com.dangdang.ReaderHD.epubreader.bookinfo.NavigationPoint;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.service.BookMarkService;
import com.dangdang.ReaderHD.uiframework.BookMarkDialog;
import com.dangdang.ReaderHD.umeng.UmengStatistics;
import com.dangdang.ReaderHD.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAndCatalogActivity extends Activity {

	/**
	 * Values for the "indentify_id" intent extra that chooses the first tab; the tab click handler
	 * sets the same values.
	 */
	public static final int INDENTIFY_ID_BOOKMARK = 0x0101;
	public static final int INDENTIFY_ID_CATALOG = 0x0102;
	
	private int mIndentifyId = -1;
	
	private ViewFlipper mViewFlipper;
	private TextView mTitleView;
	private TextView mBookMarkView;
	private TextView mCatalogView;
	
	private ListView mBMarkList;
	private BookmarkAdapter mBMarkAdapter;
	private BookMarkService bMarkService;
	private List<BookMark> datas;
	private BookMarkDialog bMarkDialog;
	/**
	 * Bookmark list index chosen for note editing; the edit menu item sets it and the dialog's
	 * confirm reads it, so confirm must come after that menu action.
	 */
	private int selectPosition = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before initLayout, which loads bookmarks through this service.
		bMarkService = new BookMarkService(getApplicationContext());
		 
		this.setContentView(R.layout.part_bookmark_catalog);
		initLayout();
		// A missing extra gives -1 and falls back to the catalog; any other value except the
		// bookmark id also shows the catalog, through switchTabByIndentifyId.
		mIndentifyId = getIntent().getIntExtra("indentify_id", -1);
		LogM.d("indentify_id:" + mIndentifyId);
		// Default to the catalog tab
		if(mIndentifyId < 0){
			mIndentifyId = INDENTIFY_ID_CATALOG;
		}
		this.switchTabByIndentifyId(mIndentifyId);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		UmengStatistics.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		UmengStatistics.onResume(this);
	}
	
	private void initLayout() {
		mViewFlipper = (ViewFlipper) this.findViewById(R.id.content_list_box);
		mTitleView = (TextView) this.findViewById(R.id.txt_action_bar_center);
		mBookMarkView = (TextView) this.findViewById(R.id.txt_bookmark_tab);
		mCatalogView = (TextView) this.findViewById(R.id.txt_catalog_tab);
		
		// Set listener
		mBookMarkView.setOnClickListener(ocl);
		mCatalogView.setOnClickListener(ocl);
	    
		// Get book name
		String bookName = this.getIntent().getStringExtra("book_name");
		mTitleView.setText(bookName);
		
		// Init data
		initCatalogList();
		// Fill bookmark
		initBookMarkList();
	}
	
	private void initBookMarkList(){
		// Bookmarks are looked up by book id together with whether the book was bought, passed as
		// 1 or 0.
		int boughtFlag = EpubReaderActivity.isBoughtBook ? 1 : 0;
		datas = bMarkService.getBookMarkList(EpubReaderActivity.bookId, boughtFlag);
		mBMarkList = (ListView) this.findViewById(R.id.list_bookmark); 
		mBMarkAdapter = new BookmarkAdapter(this,datas);
		mBMarkList.setAdapter(mBMarkAdapter);
		mBMarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes datas directly, so datas must stay in step with the adapter
				// after deletions.
				BookMark bookmark = datas.get(position);
				redirectBack(bookmark.chapterHref, bookmark.progressInChapter, true);
			}
		});
		// Only the bookmark list is registered here, so context menu positions refer to datas.
		registerForContextMenu(mBMarkList);
	}
	
	// Init data
	private void initCatalogList() {
		ArrayList<NavigationPoint> navigations = EpubReaderActivity.mBookInfo.getNavigations();
		
		ListView catalogList = (ListView) findViewById(R.id.list_catalog);
		catalogList.setAdapter(new CatalogAdapter(this, navigations));
		catalogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CatalogAdapter adapter = (CatalogAdapter) parent.getAdapter();
				NavigationPoint nav = (NavigationPoint) adapter.getItem(position);
				// Catalog jumps start at chapter progress 0 and pass on the point's own mIsCatalog
				// flag.
				redirectBack(nav.mSrc, 0, nav.mIsCatalog);
			}
		});
	}
	
	final View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.txt_bookmark_tab: {
				mIndentifyId = INDENTIFY_ID_BOOKMARK;
				switchTabByIndentifyId(mIndentifyId);
			}
				break;
			case R.id.txt_catalog_tab: {
				mIndentifyId = INDENTIFY_ID_CATALOG;
				switchTabByIndentifyId(mIndentifyId);
			}
				break;
			default:
				break;
			}
		}
	};
	
	// Switch tab
	private void switchTabByIndentifyId(int tabid) {
		// Shows flipper child 0 for the bookmark id and child 1 for anything else, and marks the
		// matching tab selected.
		if (INDENTIFY_ID_BOOKMARK == tabid) {
			mBookMarkView.setSelected(true);
			mCatalogView.setSelected(false);
			mViewFlipper.setDisplayedChild(0);
		} else {
			mBookMarkView.setSelected(false);
			mCatalogView.setSelected(true);
			mViewFlipper.setDisplayedChild(1);
		}
	}
	
	/**
	 * Splits href at its last '#': "ch3.html#sec2" gives chapter_dir "ch3.html" and location_hash
	 * "sec2". With no '#', the whole href becomes the directory and the hash extra is null. The
	 * four extras go back with RESULT_OK and the activity closes.
	 */
	private void redirectBack(String href, float progress, boolean iscatelog) {
		String location_hash = null;
		int sharp = href.lastIndexOf("#");

		if (sharp != -1) {
			location_hash = href.substring(sharp + 1, href.length());
		}

		String chapterDir;

		if (sharp != -1) {
			chapterDir = href.substring(0, sharp);
		} else {
			chapterDir = href;
		}
		
		Intent data = new Intent();
		data.putExtra("chapter_dir", chapterDir);
		data.putExtra("progress", progress);
		data.putExtra("location_hash", location_hash);
		data.putExtra("iscatelog", iscatelog);
		
		BookmarkAndCatalogActivity.this.setResult(RESULT_OK, data);
		BookmarkAndCatalogActivity.this.finish();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.bookmark_item_menu, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The cast assumes the menu came from the bookmark ListView; the delete-all case does not
		// use it.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.context_menu_delete_all_bookmark:
		{
			// 删除全部书签
			bMarkService.deleteBookMark(EpubReaderActivity.bookId);
			// Empties the in-memory list after the stored bookmarks are deleted, so the view and
			// later positions match.
			datas.clear();
			mBMarkAdapter.notifyDataSetChanged();
		}
		break;
		case R.id.context_menu_delete_bookmark: {			
			// The entry leaves the list first, and its addTime identifies which stored bookmark to
			// delete.
			BookMark bMark = datas.remove(menuInfo.position);
			// 删除单个书签
			bMarkService.deleteBookMark(EpubReaderActivity.bookId, bMark.addTime);
			mBMarkAdapter.notifyDataSetChanged();
		}
		break;
		case R.id.context_menu_edit_note:
		{
			selectPosition = menuInfo.position;
			BookMark bookMark = datas.get(selectPosition);
			// progressInBook is stored scaled by 100: 4525 becomes 45.25, and the dialog shows it
			// with a '%' appended.
			float progressInBook = (float)bookMark.progressInBook / 100.0f;
			String text = Utils.formatResourceText(getString(R.string.mark_info_percent), String.valueOf(progressInBook));
			showBookMarkDialog(bookMark.content, text);
		}
		break;
		
		}
		
		return true;
	}
	
private void showBookMarkDialog(String content,String progressText) {
		
		// One dialog is created lazily and reused; its confirm listener is replaced on every show.
		if (bMarkDialog == null) {
			bMarkDialog = new BookMarkDialog(this,R.style.dialog_transbg);
		}
		
		bMarkDialog.setOnSureClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Update bookmark
				String content = bMarkDialog.getMarkCotent();
				updateBookMark(content);
				// Clean text
				bMarkDialog.getEditText().setText("");
				bMarkDialog.dismiss();
			}
		});
		bMarkDialog.getEditText().setText(content);
		// Puts the cursor after the existing note, or at 0 when there is none.
		int selection = (content!=null)?content.length():0;
		
		bMarkDialog.getEditText().setSelection(selection);
		bMarkDialog.getProgressText().setText(progressText + "%");
		bMarkDialog.show();
	}
	
	private void updateBookMark(String content) {
		BookMark bookMark = datas.get(selectPosition);
		// Writes only when the note is non-null and changed, so confirming an unchanged note makes
		// no store call and shows no toast.
		if (content != null && !content.equals(bookMark.content)) {
			bookMark.content = content;
			bMarkService.updateBookMarkById(bookMark.id, content);
			showMarkToast(R.string.bookmark_has_update);
			// Notify data change
			mBMarkAdapter.notifyDataSetChanged();
		}
	}
	
	private void showMarkToast(int resid){
		// Builds the toast from the toast_msg layout instead of the default view, stretched across
		// the width.
		Toast markToast = new Toast(this);
		LinearLayout toastView = (LinearLayout) getLayoutInflater().inflate(R.layout.toast_msg, null);
		TextView msgText = (TextView) toastView.findViewById(R.id.txt_toast_msg);
		msgText.setText(resid);
		markToast.setView(toastView);
		markToast.setDuration(Toast.LENGTH_SHORT);
		markToast.setGravity(Gravity.FILL_HORIZONTAL, 0, 0);
		markToast.show();
	}
	
}
