/*
 * Seeds two users' books, bookmarks and font downloads, runs UnbindingService once for one of
 * them, then inspects the shelf database, the files, the bookmark and download stores and the
 * broadcasts the application sent. setUp must clear the shelf singleton before the test calls
 * getInstance, so the service and the test share the database of this test's application. The
 * helpers save a book with files where the app keeps them, save a bookmark, and read bookmarks
 * back, each closing its own database helper.
 */
package com.dangdang.ReaderHD.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dangdang.ReaderHD.activity.BookShelfActivity;
import com.dangdang.ReaderHD.domain.BookMark;
import com.dangdang.ReaderHD.domain.ShelfBookStore;
import com.dangdang.ReaderHD.network.download.DownloadManager;
import com.dangdang.ReaderHD.utils.DangdangFileManager;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Unbinding a device: once the server confirmed Unbind, BookPersonalMainFragment.notifyUnbind
 * starts UnbindingService with the user's name in "action_username". The service must drop that
 * user's shelf rows, book folders and bookmarks, leave other users' books alone, clear the paid
 * download records (LoginAndBindAfterHandle.afterUnBind) and tell the shelf to reload.
 */
@RunWith(RobolectricTestRunner.class)
public class UnbindingServiceTest {

	/**
	 * Two users, so the asserts can tell a delete limited to one user from a wipe of the whole
	 * shelf.
	 */
	private static final String USER = "reader_a@example.com";
	private static final String OTHER = "reader_b@example.com";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// the shelf service is a process-wide singleton holding the first caller's context; start
		// from this test's application so its database is the one the service opens
		ReflectionHelpers.setStaticField(ShelfBookStoreService.class, "service", null);
	}

	@Test
	public void unbindRemovesOnlyThatUsersBooksAndRefreshesShelf() throws Exception {
		// Because setUp cleared the static field, this call builds a new singleton on app; the
		// service later gets the same instance.
		ShelfBookStoreService shelf = ShelfBookStoreService.getInstance(app);
		// Each book gets its own folder, keyed by product id and user; the folder is returned so
		// its existence can be checked after unbinding.
		File userBook = saveBookWithFiles(shelf, "1900000001", USER);
		File otherBook = saveBookWithFiles(shelf, "1900000002", OTHER);
		saveBookmark("1900000001", userBook);
		saveBookmark("1900000002", otherBook);

		// The two records differ in download type (FONT_CHARGE and FONT_FREE) and status; the
		// asserts below expect only the charged one to be dropped.
		DownloadService downloads = new DownloadService(app);
		downloads.saveDownload("font_pay", "http://localhost/f1", "/tmp/f1.zip", 0, 10,
				DownloadManager.Status.PAUSE.getStatus(), "", USER, DownloadService.DType.FONT_CHARGE);
		downloads.saveDownload("font_free", "http://localhost/f2", "/tmp/f2.zip", 10, 10,
				DownloadManager.Status.FINISH.getStatus(), "", USER, DownloadService.DType.FONT_FREE);

		// the intent as BookPersonalMainFragment.notifyUnbind builds it
		Intent intent = new Intent(app, UnbindingService.class);
		intent.putExtra("action_username", USER);
		ServiceController<UnbindingService> controller = Robolectric.buildService(UnbindingService.class, intent);
		// onHandleIntent runs on the test thread here, so all deletes and the broadcast are done
		// when it returns and no looper idling is needed.
		controller.create().get().onHandleIntent(controller.getIntent());

		assertTrue("unbound user's shelf rows are gone", shelf.getBookWithUserId(USER).isEmpty());
		assertFalse("unbound user's book folder is deleted", userBook.exists());
		assertTrue("unbound user's bookmarks are deleted", bookmarks("1900000001").isEmpty());

		List<ShelfBookStore> others = shelf.getBookWithUserId(OTHER);
		assertEquals("other user's shelf row stays", 1, others.size());
		assertEquals("1900000002", others.get(0).getmBookId());
		// Checks the epub inside the folder, not only the folder, so a delete of the other user's
		// files would also fail here.
		assertTrue("other user's book folder stays", new File(otherBook, "1900000002.epub").isFile());
		assertEquals("other user's bookmark stays", 1, bookmarks("1900000002").size());

		assertNull("paid download records are dropped on unbind", downloads.getDownload("font_pay"));
		assertNotNull("free font download records stay", downloads.getDownload("font_free"));

		boolean refreshed = false;
		// Robolectric's shadow records every broadcast sent through the application; one intent
		// with the refresh action is enough.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (BookShelfActivity.BROADCAST_NOTIFY_REFRESH_BOOK_UNBINDING.equals(sent.getAction())) {
				refreshed = true;
			}
		}
		assertTrue("the shelf is told to reload after unbinding", refreshed);
	}

	/** Saves a finished book of user in the shelf DB with its folder and epub where the app keeps them. */
	private File saveBookWithFiles(ShelfBookStoreService shelf, String productId, String user) {
		// The folder comes from getFullProductDir, so the service finds the files where it looks
		// for them.
		File dir = new File(DangdangFileManager.getFullProductDir(app, productId, user));
		assertTrue(DangdangFileManager.writeStringToFile("epub", new File(dir, productId + ".epub")));
		assertTrue(DangdangFileManager.writeStringToFile("key", new File(dir, "book_key")));
		long now = System.currentTimeMillis();
		ShelfBookStore book = new ShelfBookStore(productId, 0, user, 4, 0f, 1, 1, dir.getAbsolutePath(),
				"", "author", "author", "name " + productId, "name", "2012-01-01", "{}", now, 0, now);
		assertTrue(shelf.saveBook(book));
		return dir;
	}

	private void saveBookmark(String productId, File bookDir) {
		BookMark mark = new BookMark();
		mark.bookId = productId;
		// isBought 1 matches the second argument bookmarks() passes to getBookMarkList, so the
		// saved mark is found again.
		mark.isBought = 1;
		mark.bookdir = bookDir.getAbsolutePath();
		mark.chapterHref = "ch1.html";
		mark.progressInChapter = 0.5f;
		mark.content = "mark";
		mark.addTime = System.currentTimeMillis();
		BookMarkService service = new BookMarkService(app);
		assertTrue(service.saveBookMark(mark));
		// Closing the helper right after saving leaves no bookmark database connection open while
		// the unbinding service runs.
		service.closeDbHelper();
	}

	private List<BookMark> bookmarks(String productId) {
		BookMarkService service = new BookMarkService(app);
		try {
			// The finally block closes the helper even when the query throws, and only after the
			// list has been read.
			return service.getBookMarkList(productId, 1);
		} finally {
			service.closeDbHelper();
		}
	}
}
