package com.dangdang.ReaderHD.service;

import android.app.IntentService;
import android.content.Intent;

import com.dangdang.ReaderHD.activity.BookShelfActivity;
import com.dangdang.ReaderHD.domain.ShelfBookStore;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.utils.DangdangFileManager;
import com.dangdang.ReaderHD.utils.LoginAndBindAfterHandle;

import java.io.File;
import java.util.List;

/**
 * 解绑后台服务。
 * Started by BookPersonalMainFragment.notifyUnbind once the server has confirmed the Unbind request,
 * with the unbound user's name in the extra "action_username". This device no longer holds that
 * user's licences, so the service removes the user's downloaded books (files, bookmarks and shelf
 * rows), runs LoginAndBindAfterHandle.afterUnBind (pauses downloads, drops download records and paid
 * fonts, restores the default font), tells the shelf to reload and stops itself.
 */
public class UnbindingService extends IntentService {

	private static final LogM logger = LogM.getLog(UnbindingService.class);

	public static final String EXTRA_USERNAME = "action_username";

	public UnbindingService() {
		super("UnbindingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String username = intent.getStringExtra(EXTRA_USERNAME);
		logger.i(false, "unbind user " + username);

		ShelfBookStoreService bookService = ShelfBookStoreService.getInstance(this);
		List<ShelfBookStore> books = bookService.getBookWithUserId(username);
		for (ShelfBookStore book : books) {
			DangdangFileManager.deleteBookmark(getApplicationContext(), book.getmBookId());
			if (book.getmBookDir() != null) {
				DangdangFileManager.deleteBook(new File(book.getmBookDir()));
			}
		}
		bookService.deleteBooksWithUserId(username);

		new LoginAndBindAfterHandle(getApplicationContext()).afterUnBind();

		sendBroadcast(new Intent(BookShelfActivity.BROADCAST_NOTIFY_REFRESH_BOOK_UNBINDING));
	}
}
