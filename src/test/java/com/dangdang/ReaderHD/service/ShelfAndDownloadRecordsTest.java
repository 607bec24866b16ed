package com.dangdang.ReaderHD.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.dangdang.ReaderHD.activity.BookShelfActivity;
import com.dangdang.ReaderHD.domain.ShelfBook;
import com.dangdang.ReaderHD.network.download.DownloadManager.Status;
import com.dangdang.ReaderHD.service.DownloadService.DType;
import com.dangdang.ReaderHD.utils.DangdangFileManager;
import com.dangdang.ReaderHD.utils.FontListHandle;
import com.dangdang.ReaderHD.utils.LoginAndBindAfterHandle;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the shelf keeps on disk: download rows (dddownload.db through DownloadService) and shelf
 * book rows (ddbookshelf.db through ShelfBookStoreService), written and read the way the shelf,
 * the font list and the login handling use them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfAndDownloadRecordsTest {

	private Application app;

	/** A fresh install: singletons still holding an earlier test's context (and its files) go. */
	@Before
	public void setUp() throws Exception {
		for (Class<?> c : new Class<?>[] { ShelfBookStoreService.class, FontListHandle.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Rows saved and updated as the shelf's download listener does are read back by a new service;
	 * logout turns running and waiting downloads into paused ones (the same rewrite the app's exit
	 * does) and drops a bought default font; unbinding keeps only free fonts.
	 */
	@Test
	public void downloadStatusOutlivesServiceAndLogoutPausesRunningOnes() {
		DownloadService shelf = new DownloadService(app);
		String pending = Status.PENDING.getStatus();
		shelf.saveDownload("b1", "http://h/b1", "/d/b1.epub", 0, 0, pending, "{\"bookName\":\"围城\"}", "u", DType.BOOK_FULL);
		shelf.saveDownload("b2", "http://h/b2", "/d/b2.epub", 0, 0, pending, "{}", "u", DType.BOOK_FULL);
		shelf.saveDownload("b3", "http://h/b3", "/d/b3.epub", 0, 0, pending, "{}", "u", DType.BOOK_FULL);
		shelf.updateStatusById("b1", Status.DOWNLOADING.getStatus());
		shelf.updateStatusById("b3", Status.FINISH.getStatus());
		shelf.saveDownload("f1", "http://h/f1", "/d/f1.zip", 9, 9, Status.FINISH.getStatus(), "{}", "u", DType.FONT_FREE);
		shelf.saveDownload("f2", "http://h/f2", "/d/f2.zip", 9, 9, Status.FINISH.getStatus(), "{}", "u", DType.FONT_CHARGE);
		FontListHandle.getHandle(app).setDefaultFont("f2");

		DownloadService fresh = new DownloadService(app);
		assertEquals(Status.DOWNLOADING, Status.convert(fresh.getStatus("http://h/b1")));
		assertEquals(Status.PENDING, Status.convert(fresh.getStatusByIndentityId("b2")));
		assertEquals("围城", fresh.getDownloadProductName("b1"));

		new LoginAndBindAfterHandle(app).afterLogout();
		DownloadService after = new DownloadService(app);
		assertEquals(Arrays.asList("pause", "pause", "finish", "finish"),
				Arrays.asList(after.getStatusByIndentityId("b1"), after.getStatusByIndentityId("b2"),
						after.getStatusByIndentityId("b3"), after.getStatusByIndentityId("f2")));
		assertEquals(FontListHandle.DEFAULT_FONT_ID, FontListHandle.getHandle(app).getDefaultFontFlag());

		new LoginAndBindAfterHandle(app).afterUnBind();
		assertNotNull(after.getDownload("f1"));
		assertNull(after.getDownload("f2"));
	}

	/**
	 * Three books saved as the shelf saves a new download (getPartBookInfo into saveBookPart) and
	 * loaded as the shelf loads them for each of its sorts: default (the last-read book first, then
	 * newest download), by publish date (newest first) and by name (pinyin, not character code).
	 */
	@Test
	public void shelfRowsComeBackInEachSortOrder() {
		ShelfBookStoreService store = ShelfBookStoreService.getInstance(app);
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).get();
		save(store, shelf, "p1", "围城", "1947-05-01", 1000);
		save(store, shelf, "p2", "边城", "1934-01-01", 2000);
		save(store, shelf, "p3", "茶馆", "1957-07-01", 3000);
		store.updateReadProgressById("p1", 0.5f, 5000);

		assertEquals(Arrays.asList("围城", "茶馆", "边城"), titles(store, ShelfBookStoreService.SORT_BY_DEFAULT_TYPE));
		assertEquals(Arrays.asList("茶馆", "围城", "边城"), titles(store, ShelfBookStoreService.SORT_BY_DATE_TYPE));
		assertEquals(Arrays.asList("边城", "茶馆", "围城"), titles(store, ShelfBookStoreService.SORT_BY_BOOKNAME_TYPE));
	}

	private static void save(ShelfBookStoreService store, BookShelfActivity shelf, String id, String name, String date,
			long downloadTime) {
		String json = "{\"bookName\":\"" + name + "\",\"author\":\"a\",\"publishDate\":\"" + date + "\"}";
		store.saveBookPart(shelf.getPartBookInfo(id, 0, "u", 2, "/d/" + id, json, downloadTime));
	}

	private List<String> titles(ShelfBookStoreService store, int sortType) {
		List<String> titles = new ArrayList<String>();
		DangdangFileManager.getAllDownbookAfter(app, store, sortType, book -> titles.add(((ShelfBook) book).getmTitle()));
		return titles;
	}
}
