/*
 * Drives the app's shelf and app-wide jobs through real activities, dialogs and broadcasts, then
 * checks what they leave behind: preferences, database rows, files on disk, started intents,
 * toasts and broadcasts. Most tests open the shelf or DDMain through the support class and read
 * results back through the app's own services, such as ConfigManager, DownloadService and
 * ShelfBookStoreService. Tests that edit the stub server's catalog put the old values back in a
 * finally block, because that catalog outlives each test. ShadowDialog is reset between shelf
 * openings so that title lookups find only dialogs shown since. The static helpers at the end find
 * views by book title, build the detail page's JSON, decrypt chapters, and fake the build channel
 * and installed packages.
 */
package com.dangdang.ReaderHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.activity.BookShelfActivity;
import com.dangdang.ReaderHD.activity.BookShelfUndownloadActivity;
import com.dangdang.ReaderHD.activity.BookStoreDetailActivity;
import com.dangdang.ReaderHD.activity.UpgradeActivity;
import com.dangdang.ReaderHD.adapter.BookShelfUndownloadGridAdapter;
import com.dangdang.ReaderHD.domain.PersonalMsg;
import com.dangdang.ReaderHD.domain.ShelfBook;
import com.dangdang.ReaderHD.domain.ShelfBookStore;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.drm.Aes;
import com.dangdang.ReaderHD.drm.Base64Utils;
import com.dangdang.ReaderHD.drm.CertificateManager;
import com.dangdang.ReaderHD.epubreader.EpubReaderActivity;
import com.dangdang.ReaderHD.network.command.CommandManager;
import com.dangdang.ReaderHD.network.command.RequestExecutor;
import com.dangdang.ReaderHD.network.command.RequestManager;
import com.dangdang.ReaderHD.network.command.ResourceManager;
import com.dangdang.ReaderHD.network.command.ResponseManager;
import com.dangdang.ReaderHD.network.download.DownloadManager;
import com.dangdang.ReaderHD.network.download.DownloadManagerFactory;
import com.dangdang.ReaderHD.service.BookTypeInfoService;
import com.dangdang.ReaderHD.service.DownloadService;
import com.dangdang.ReaderHD.service.NewBookOpenAccessService;
import com.dangdang.ReaderHD.service.PersonalMsgService;
import com.dangdang.ReaderHD.service.ShelfBookStoreService;
import com.dangdang.ReaderHD.utils.AccountManager;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.dangdang.ReaderHD.utils.DownloadBookHandle;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShelfArea;

/**
 * The shelf and app-wide jobs as a user runs them from DDMain and the bookshelf, against the stub
 * store server: one test a job, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ShelfJobsTest extends JobTestSupport {

	/**
	 * Each test is a fresh install in a new process: the app's singletons that keep the previous
	 * test's context (and so its database files) are dropped.
	 */
	@Before
	public void newProcess() throws Exception {
		// Only these four are dropped before every test; the network and download managers carry
		// over from one test to the next unless a test drops them itself, as the exit test does.
		dropSingletons(ShelfBookStoreService.class, DownloadBookHandle.class, ConfigManager.class, NewBookOpenAccessService.class);
	}

	/** No newer version, nothing opens; a newer one opens UpgradeActivity, which downloads the package for the installer. */
	@Test
	public void upgradeOfferedDownloadedAndHandedToInstaller() throws Exception {
		// This first launch runs against the catalog as it stands, which offers no newer version,
		// so the only visible result is the no-update toast.
		Robolectric.buildActivity(DDMain.class).setup();
		waitFor(() -> app().getString(R.string.noupdate_tip).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(app().getString(R.string.noupdate_tip), ShadowToast.getTextOfLatestToast());
		// started returns null here, so DDMain did not ask for UpgradeActivity.
		assertNull(started(UpgradeActivity.class.getName()));
		// CommandManager keys commands by URL and forgets the first check's only after its answer
		// went out: let that happen before the same check is sent again
		waitFor(() -> false, 300);

		// org.json hands back the nested object itself, so a change to offer is seen by the
		// server's next answer and has to be undone in the finally block.
		JSONObject offer = server.catalog.getJSONObject("app");
		String current = offer.getString("no");
		// The version the package download below must match: the file's content is later checked
		// to be "package 1.1".
		offer.put("no", "1.1");
		try {
			Robolectric.buildActivity(DDMain.class).setup();
			List<Intent> upgrade = new ArrayList<Intent>();
			// Each poll appends the latest started intent and passes only once that entry is
			// non-null; a list is used because the lambda cannot assign a local variable.
			waitFor(() -> upgrade.add(started(UpgradeActivity.class.getName())) && upgrade.get(upgrade.size() - 1) != null);
			Intent open = upgrade.get(upgrade.size() - 1);
			// The extra marks an offer raised by the start-up check.
			assertEquals("Launch", open.getStringExtra("entry"));
			// The recorded intent is replayed into a real UpgradeActivity, so its screen can be
			// checked and clicked.
			Activity screen = Robolectric.buildActivity(UpgradeActivity.class, open).setup().get();
			assertEquals(offer.getString("desc"), ((TextView) screen.findViewById(R.id.upgrade_tip_desc)).getText().toString());
			TextView start = screen.findViewById(R.id.upgrade_start_btn);
			assertEquals(app().getString(R.string.upgrade), start.getText().toString());

			// Clicking starts the package download; the install intent is caught with the same
			// list polling as above.
			start.performClick();
			List<Intent> install = new ArrayList<Intent>();
			waitFor(() -> install.add(started(Intent.ACTION_VIEW)) && install.get(install.size() - 1) != null);
			Intent view = install.get(install.size() - 1);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("application/vnd.android.package-archive", view.getType());
			// The view intent's URI path is the downloaded file, and its bytes are the stub
			// server's body for version 1.1.
			assertEquals("package 1.1", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));
			// Once the download is done the same button reads "install".
			assertEquals(app().getString(R.string.install), start.getText().toString());
		} finally {
			// Put back so that later launches in this or other tests see no update.
			offer.put("no", current);
		}
	}

	/** A newer reader CSS on the server is downloaded and recorded; the same version is not fetched again. */
	@Test
	public void readerCssKeptCurrent() throws Exception {
		// Built on the same preferences the app writes, so the recorded CSS path can be read after
		// each launch.
		ConfigManager config = new ConfigManager(app());
		Robolectric.buildActivity(DDMain.class).setup();
		String bundled = config.getPreferences().getString("reader_epub_css_version", "");
		// After the first launch the recorded path names the bundled copy, whose name ends in
		// epubCss_00.
		assertTrue(bundled, bundled.endsWith("epubCss_00"));

		// The live catalog entry: text and version are changed below and both restored in finally.
		JSONObject css = server.catalog.getJSONObject("css");
		String text = css.getString("text");
		try {
			Robolectric.buildActivity(DDMain.class).setup();
			// The recorded path switches to the 1.0 file only once it has been downloaded.
			waitFor(() -> config.getPreferences().getString("reader_epub_css_version", "").endsWith("epubCss_1.0"));
			File v10 = new File(config.getPreferences().getString("reader_epub_css_version", ""));
			assertEquals(text, new String(Files.readAllBytes(v10.toPath()), StandardCharsets.UTF_8));
			// Recording the downloaded version deletes the bundled file the old path pointed to.
			assertFalse("the bundled copy is removed", new File(bundled).exists());

			// New text under the same version: if the app fetched it again, the file would change.
			css.put("text", "p{color:red}");
			// Removing the record lets its reappearance show that the server has answered this
			// launch's version check.
			server.files.remove("epub.css");
			Robolectric.buildActivity(DDMain.class).setup();
			waitFor(() -> server.files.containsKey("epub.css")); // the server has answered the version
			// The condition never holds, so this only lets time pass, long enough for a download
			// that should not happen.
			waitFor(() -> false, 500);
			// Path and content unchanged show that a version already held is not fetched again.
			assertEquals(v10.getPath(), config.getPreferences().getString("reader_epub_css_version", ""));
			assertEquals(text, new String(Files.readAllBytes(v10.toPath()), StandardCharsets.UTF_8));

			// A new version number, so this launch must fetch the changed text into a file named
			// for 1.1.
			css.put("version", "1.1");
			Robolectric.buildActivity(DDMain.class).setup();
			waitFor(() -> config.getPreferences().getString("reader_epub_css_version", "").endsWith("epubCss_1.1"));
			File v11 = new File(config.getPreferences().getString("reader_epub_css_version", ""));
			assertEquals("p{color:red}", new String(Files.readAllBytes(v11.toPath()), StandardCharsets.UTF_8));
			// The 1.0 file is deleted once 1.1 is recorded.
			assertFalse(v10.exists());
		} finally {
			// Both fields go back to the catalog's values so other tests see version 1.0 with its
			// text.
			css.put("text", text).put("version", "1.0");
		}
	}

	/** Back on the shelf asks first; "exit" leaves the app with running downloads saved as paused. */
	@Test
	public void exitFromShelfBackDialogPausesDownloads() throws Exception {
		BookShelfActivity shelf = openShelf();
		DownloadService downloads = new DownloadService(shelf);
		// A row saved directly with DOWNLOADING status stands for a running download, so the exit
		// path has something to pause.
		downloads.saveDownload("1900100001", server.base + "/files/x", "/tmp", 10, 100,
				DownloadManager.Status.DOWNLOADING.getStatus(), "", "u", DownloadService.DType.BOOK_FULL);

		// Back does not leave at once; it shows the quit dialog, whose message is checked next.
		shelf.onBackPressed();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.shelf_quit_dangdang_reader), text(ask, R.id.dialog_content_tip));
		ask.findViewById(R.id.make_sure).performClick(); // "cancel": stays
		// The cancelling button leaves the shelf running.
		assertFalse(shelf.isFinishing());

		// A second Back shows a fresh quit dialog, fetched below as the latest one.
		shelf.onBackPressed();
		// Kept so that the JVM's own security manager is restored whatever the click does.
		SecurityManager before = System.getSecurityManager();
		List<Integer> exits = new ArrayList<Integer>();
		// Allows every permission but turns System.exit into a recorded status and an exception,
		// so the test JVM keeps running past the app's exit call.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit");
			}
		});
		try {
			// The button with this id is the one that exits.
			ShadowDialog.getLatestDialog().findViewById(R.id.make_cancle).performClick();
		} finally {
			// Restored before any assertion, so a failing check cannot leave exit calls trapped
			// for later tests.
			System.setSecurityManager(before);
			// the process would end here: the next test starts with new network and download managers
			dropSingletons(CommandManager.class, RequestManager.class, ResponseManager.class, RequestExecutor.class,
					ResourceManager.class, DownloadManagerFactory.class);
		}
		// Exactly one exit was asked for, with status 0.
		assertEquals(List.of(0), exits);
		assertTrue(shelf.isFinishing());
		// The row saved above as downloading is now stored as paused.
		assertEquals(DownloadManager.Status.PAUSE.getStatus(), downloads.getStatusByIndentityId("1900100001"));
	}

	/** On channel 40073 the shelf warns of network cost at each start until "don't show again" is ticked. */
	@Test
	public void networkCostWarningUntilTicked() throws Exception {
		// Sets the manifest channel and clears ConfigManager's cached value, so the shelf reads
		// 40073.
		setChannel("40073");
		openShelf();
		// Found by its title among the dialogs showing now.
		Dialog warn = dialogTitled(R.string.shelf_must_tips);
		assertEquals(app().getString(R.string.net_connect_tip), text(warn, R.id.dialog_content_tip));
		warn.findViewById(R.id.make_sure).performClick();
		// Confirming without the tick only closes the dialog; the next start shows it again.
		assertFalse(warn.isShowing());

		// Clears the recorded dialogs so the lookup below cannot return one from the earlier
		// shelf.
		ShadowDialog.reset();
		openShelf();
		warn = dialogTitled(R.string.shelf_must_tips);
		// Ticking before confirming is what stores pref_connect_tip as false.
		warn.findViewById(R.id.checkbox_selected).performClick(); // don't show again
		warn.findViewById(R.id.make_sure).performClick();
		assertFalse(new ConfigManager(app()).getPreferences().getBoolean("pref_connect_tip", true));

		ShadowDialog.reset();
		openShelf();
		// With the preference false the third start shows no warning.
		assertNull(dialogTitled(R.string.shelf_must_tips));

		setChannel("10000");
		// The preference goes back to true so that only the channel can account for the missing
		// warning.
		new ConfigManager(app()).getPreferences().edit().putBoolean("pref_connect_tip", true).commit();
		ShadowDialog.reset();
		openShelf();
		assertNull("other channels never warn", dialogTitled(R.string.shelf_must_tips));
	}

	/** On channel 40073 an installed old phone reader (1.2.3-1.2.5) is offered for uninstalling. */
	@Test
	public void oldReaderUninstallPrompt() throws Exception {
		setChannel("40073");
		// Turns the network-cost warning off, so the uninstall prompt is the only dialog these
		// starts can show.
		new ConfigManager(app()).getPreferences().edit().putBoolean("pref_connect_tip", false).commit();
		// 1.2.6 is outside the 1.2.3 to 1.2.5 range, so no prompt is expected.
		installPackage("com.dangdang.reader", "1.2.6", 26);
		openShelf();
		assertNull("a newer phone reader stays", dialogTitled(R.string.jw_string_good_tip));

		// The new record replaces 1.2.6 with 1.2.4, inside the range.
		installPackage("com.dangdang.reader", "1.2.4", 24);
		ShadowDialog.reset();
		BookShelfActivity shelf = openShelf();
		Dialog ask = dialogTitled(R.string.jw_string_good_tip);
		assertEquals(app().getString(R.string.jw_string_uninstall_special_tip), text(ask, R.id.dialog_content_tip));
		// The cancel row is hidden, so the dialog has one button.
		assertEquals(View.GONE, ask.findViewById(R.id.make_cancel_layout).getVisibility());
		ask.findViewById(R.id.make_sure).performClick();
		Intent uninstall = started(Intent.ACTION_DELETE);
		// The delete intent names the package by a package: URI.
		assertEquals("package:com.dangdang.reader", uninstall.getDataString());
		assertFalse(ask.isShowing());
	}

	/** The search box, a category and the sort buttons pick and order the shelf's books. */
	@Test
	public void searchFilterAndSortShelf() throws Exception {
		BookShelfActivity shelf = openShelf();
		EditText search = shelf.findViewById(R.id.bookshelf_content_search_edit);
		// idle runs the work the text change posts, so the grid is filtered before the titles are
		// read.
		search.setText("书城");
		idle();
		// The search text leaves only the bundled book whose name is string 13.
		assertEquals(List.of(app().getString(R.string.inbuild_book_name_13)), titles(shelf));
		search.setText("");
		idle();

		shelf.findViewById(R.id.bookshelf_sort_byname).performClick();
		// Sorting posts a reload; waiting for three titles means all bundled books are back.
		waitFor(() -> titles(shelf).size() == 3);
		assertEquals(List.of("书城购书指南", "书架使用指南", "阅读操作指南"), titles(shelf));

		createCategory(shelf, "工具书");
		moveToCategory(shelf, "书架使用指南", "工具书");
		ListView categories = shelf.findViewById(R.id.bookshelf_category_view_listview);
		// The first category row stands for the only category, just made.
		categories.performItemClick(categories.getChildAt(0), 0, 0);
		idle();
		assertEquals(List.of("书架使用指南"), titles(shelf));
		search.setText("书城");
		idle();
		// Search and category filter together: the category's single book does not match the
		// search text, so nothing is shown.
		assertEquals(List.of(), titles(shelf));
	}

	/** A category is created (a taken name is refused), renamed, given a book, emptied and deleted. */
	@Test
	public void manageShelfCategories() throws Exception {
		BookShelfActivity shelf = openShelf();
		BookTypeInfoService types = new BookTypeInfoService(shelf);
		ShelfBookStoreService books = ShelfBookStoreService.getInstance(shelf);
		createCategory(shelf, "工具书");
		// One category exists after the first creation.
		assertEquals(1, types.getAllBookType().size());
		createCategory(shelf, "工具书");
		// The same name again is refused with a toast and adds no row.
		assertEquals(app().getString(R.string.shelf_category_existed), ShadowToast.getTextOfLatestToast());
		assertEquals(1, types.getAllBookType().size());
		// The refused name leaves its create dialog showing, so it is closed by hand.
		ShadowDialog.getLatestDialog().dismiss();

		ListView categories = shelf.findViewById(R.id.bookshelf_category_view_listview);
		// Until it is measured and laid out the list has no child rows, and getChildAt(0) would
		// return null.
		layout(categories);
		// The listener is called directly with the first row, which opens the modify dialog.
		categories.getOnItemLongClickListener().onItemLongClick(categories, categories.getChildAt(0), 0, 0);
		Dialog modify = ShadowDialog.getLatestDialog();
		// The modify dialog opens with the category's current name.
		assertEquals("工具书", ((EditText) modify.findViewById(R.id.book_shelf_category_dialog_edit)).getText().toString());
		((EditText) modify.findViewById(R.id.book_shelf_category_dialog_edit)).setText("指南");
		modify.findViewById(R.id.book_shelf_category_dialog_modify).performClick();
		// The id is kept to show below that the renamed category keeps its books.
		int typeId = types.getBookTypeByName("指南").getTypeId();
		// The old name no longer finds a category.
		assertNull(types.getBookTypeByName("工具书"));

		moveToCategory(shelf, "阅读操作指南", "指南");
		moveToCategory(shelf, "书城购书指南", "指南");
		// has_key_1900028435 is the book titled 阅读操作指南, now filed under the renamed category.
		assertEquals(typeId, books.getBookById("has_key_1900028435").getmBookTypeId());
		Dialog menu = bookMenu(shelf, "阅读操作指南");
		assertEquals(View.VISIBLE, menu.findViewById(R.id.book_shelf_item_menu_cancel_category).getVisibility());
		// Its menu offers to take the book out of its category, and doing so sets its type id to
		// 0.
		menu.findViewById(R.id.book_shelf_item_menu_cancel_category).performClick();
		assertEquals(0, books.getBookById("has_key_1900028435").getmBookTypeId());
		// An uncategorised book's menu hides that entry; the menu is closed afterwards.
		assertEquals(View.GONE, bookMenu(shelf, "阅读操作指南").findViewById(R.id.book_shelf_item_menu_cancel_category).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();

		categories.getOnItemLongClickListener().onItemLongClick(categories, categories.getChildAt(0), 0, 0);
		// Deleting the category from its long-press dialog empties the list and uncategorises its
		// remaining book.
		ShadowDialog.getLatestDialog().findViewById(R.id.book_shelf_category_dialog_delete).performClick();
		assertEquals(0, types.getAllBookType().size());
		assertEquals(0, categories.getAdapter().getCount());
		// has_key_1900010361 is the book still in the category, and it falls back to type 0.
		assertEquals(0, books.getBookById("has_key_1900010361").getmBookTypeId());
		// Deleting a category keeps its books on the shelf: all three are still listed.
		assertEquals(3, titles(shelf).size());
	}

	/** One book is deleted with its files and launcher shortcut, then all books at once. */
	@Test
	public void deleteOneBookThenAllBooks() throws Exception {
		BookShelfActivity shelf = openShelf();
		ShelfBookStoreService books = ShelfBookStoreService.getInstance(shelf);
		// Kept to show that deleting the book removes its directory.
		String dir = books.getBookById("has_key_1900028435").getmBookDir();
		assertTrue(new File(dir).isDirectory());

		// The menu's delete entry asks for confirmation before anything is removed.
		bookMenu(shelf, "阅读操作指南").findViewById(R.id.book_shelf_item_menu_delete).performClick();
		idle();
		Dialog sure = ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.jw_string_book_delete_tip), text(sure, R.id.dialog_content_tip));
		sure.findViewById(R.id.make_sure).performClick();
		idle();
		// The remaining two keep their order.
		assertEquals(List.of("书架使用指南", "书城购书指南"), titles(shelf));
		assertNull(books.getBookById("has_key_1900028435"));
		assertFalse(new File(dir).exists());
		// Deleting a book also broadcasts removal of its launcher shortcut, matched by the book's
		// name.
		Intent removed = shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.UNINSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
		assertEquals("阅读操作指南", removed.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		// Delete-all is reached from any book's menu and also asks for confirmation first.
		bookMenu(shelf, "书架使用指南").findViewById(R.id.book_shelf_item_menu_delete_all).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.make_sure).performClick();
		// Clearing finishes in the background; the success toast marks its end.
		waitFor(() -> app().getString(R.string.clearall_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of(), titles(shelf));
		// The store is empty too, not only the grid.
		assertTrue(books.getAllBookByDefault().isEmpty());
	}

	/** The shortcut menu asks the launcher for an icon that opens the reader on this book. */
	@Test
	public void shortcutBroadcastOpensReaderOnBook() throws Exception {
		BookShelfActivity shelf = openShelf();
		// The shortcut is asked for through the launcher's install-shortcut broadcast.
		bookMenu(shelf, "书架使用指南").findViewById(R.id.book_shelf_item_menu_shortcut).performClick();
		Intent add = shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
		assertEquals("书架使用指南", add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNotNull(add.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
		// The shortcut's intent opens EpubReaderActivity on this book's id and file.
		Intent open = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("com.dangdang.ReaderHD.epubreader.EpubReaderActivity", open.getComponent().getClassName());
		assertEquals("has_key_1900063265", open.getStringExtra("productid"));
		// book_dir names the book's file itself, not a directory.
		assertTrue(new File(open.getStringExtra("book_dir")).isFile());
		assertEquals(app().getString(R.string.jw_string_item_menu_shortcut), ShadowToast.getTextOfLatestToast());
	}

	/** Sharing hands the system chooser a text with the book's name and its store link. */
	@Test
	public void shareBookLinkThroughChooser() throws Exception {
		BookShelfActivity shelf = openShelf();
		// Sharing starts a chooser activity rather than a plain send.
		bookMenu(shelf, "书城购书指南").findViewById(R.id.book_shelf_item_menu_share).performClick();
		Intent chooser = shadowOf(shelf).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(app().getString(R.string.share_dialog_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The text starts with the book's name and a space and ends with its product id in the
		// link.
		assertTrue(text, text.startsWith("书城购书指南 ") && text.endsWith("product_id=1900010361"));
	}

	/** The strip shows the server's shelf recommendations and opens one; switched off it is hidden. */
	@Test
	public void recommendationStripAndItsSwitch() throws Exception {
		BookShelfActivity shelf = openShelf();
		ViewGroup strip = shelf.findViewById(R.id.bookshelf_recommend_layout);
		// The strip fills from the server after the shelf opens; three items come back.
		waitFor(() -> strip.getChildCount() == 3);
		assertEquals(3, strip.getChildCount());
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.bookshelf_content_recommend_layout).getVisibility());
		// The second item stands for product 1900100003 and opens its detail page marked as coming
		// from outside.
		strip.getChildAt(1).performClick();
		Intent detail = shadowOf(shelf).getNextStartedActivity();
		assertEquals(BookStoreDetailActivity.class.getName(), detail.getComponent().getClassName());
		BookStoreDetailActivity.BookInfoObject book = (BookStoreDetailActivity.BookInfoObject) detail.getSerializableExtra("book_object");
		assertEquals("1900100003", book.mHashMap.get("productId"));
		assertEquals(DangdangConfig.FromStyle.EXTERNAL, book.mHashMap.get("fromModle"));

		// the switch in the personal centre turns the strip off; back on the shelf it is gone
		shelf.findViewById(R.id.main_button_person).performClick();
		Intent personal = started(BookPersonalActivity.class.getName());
		// The shelf is paused while the personal centre covers it, so resuming it later reruns its
		// resume work.
		shelfScreen.pause();
		// The started intent is replayed into a real personal-centre activity.
		Activity me = Robolectric.buildActivity(BookPersonalActivity.class, personal).setup().get();
		idle();
		View slip = me.findViewById(R.id.slipbutton_switch_recommendview);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point make a tap on the slip button, which turns the switch
		// off.
		slip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		slip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		// The switch is stored through ConfigManager.
		assertFalse(new ConfigManager(app()).isOpenBookRecommend());
		me.finish();
		// Resuming the shelf after the change hides the recommendation area.
		shelfScreen.resume();
		assertEquals(View.GONE, shelf.findViewById(R.id.bookshelf_content_recommend_layout).getVisibility());
	}

	/** After login the cloud shelf lists what the server says the user bought; "download all" puts them on the shelf. */
	@Test
	public void syncBoughtBooksAndDownloadAll() throws Exception {
		BookShelfActivity shelf = openShelf();
		// Logs in reader15, and the server then counts 1900100001 and 1900100004 as bought by that
		// user.
		login("reader15", "1900100001", "1900100004");
		shelf.findViewById(R.id.bookshelf_undownload_viewbtn).performClick();
		Intent open = started(BookShelfUndownloadActivity.class.getName());
		// The shelf is paused as the cloud shelf covers it, and resumed when it is closed below.
		shelfScreen.pause();
		BookShelfUndownloadActivity cloud = Robolectric.buildActivity(BookShelfUndownloadActivity.class, open).setup().get();
		GridView grid = cloud.findViewById(R.id.bookshelf_undownload_gridview);
		BookShelfUndownloadGridAdapter list = (BookShelfUndownloadGridAdapter) grid.getAdapter();
		// Both books must be listed and the download-all button shown before it is clicked.
		waitFor(() -> list.getmListSize() == 2 && cloud.findViewById(R.id.bookshelf_undownload_downall).isShown());
		assertEquals(List.of("山河故人", "丝路简史"), List.of(((SingleBook) list.getItem(0)).bookName, ((SingleBook) list.getItem(1)).bookName));
		// A row built fresh from the adapter, since the grid may not have laid out its own.
		TextView name = list.getView(1, null, grid).findViewById(R.id.bookshelf_undownload_book_name);
		assertEquals("丝路简史", name.getText().toString());

		cloud.findViewById(R.id.bookshelf_undownload_downall).performClick();
		ShelfBookStoreService books = ShelfBookStoreService.getInstance(shelf);
		DownloadService downloads = new DownloadService(shelf);
		// Both downloads must finish and the cloud list must empty, as each book leaves it once
		// downloaded.
		waitFor(() -> finished(downloads, "1900100001") && finished(downloads, "1900100004") && list.getmListSize() == 0);
		assertEquals(View.VISIBLE, cloud.findViewById(R.id.bookshelf_undownload_nobooks).getVisibility());
		for (String pid : new String[] {"1900100001", "1900100004"}) {
			ShelfBookStore row = books.getBookById(pid);
			// Type 2 here, against 1 for a trial in the download test, and each row is tied to the
			// logged-in user.
			assertEquals(2, row.getmBookDownType());
			assertEquals("reader15", row.getmUserId());
			// Each book's file is pid.epub in its own directory, and it is not empty.
			assertTrue(new File(row.getmBookDir(), pid + ".epub").length() > 0);
		}

		// Closing returns to the shelf by starting it; resuming the paused shelf reloads its grid.
		cloud.findViewById(R.id.bookshelf_undownload_close_btn).performClick();
		assertNotNull(started(BookShelfActivity.class.getName()));
		shelfScreen.resume();
		// The three bundled books plus the two downloaded ones.
		waitFor(() -> titles(shelf).size() == 5);
		assertTrue(titles(shelf).containsAll(List.of("山河故人", "丝路简史")));

		// a later purchase: the cloud shelf lists only what is not downloaded in full yet
		server.bought.get("reader15").add("1900100002");
		// The cloud shelf is opened again from the shelf's button.
		shelf.findViewById(R.id.bookshelf_undownload_viewbtn).performClick();
		BookShelfUndownloadActivity again = Robolectric.buildActivity(BookShelfUndownloadActivity.class,
				started(BookShelfUndownloadActivity.class.getName())).setup().get();
		BookShelfUndownloadGridAdapter rest = (BookShelfUndownloadGridAdapter) ((GridView) again.findViewById(R.id.bookshelf_undownload_gridview)).getAdapter();
		// Waits for the list to load, then checks it holds only the new purchase.
		waitFor(() -> rest.getmListSize() > 0);
		assertEquals(1, rest.getmListSize());
		assertEquals("长夜行舟", ((SingleBook) rest.getItem(0)).bookName);
	}

	/**
	 * A trial and a bought full book are downloaded to the shelf as the detail page asks
	 * (its broadcasts); the full one is paused while on its way and resumed; the reader opens it, and
	 * the book's encrypted chapters open with the key its certificate gives this device.
	 */
	@Test
	public void downloadTrialAndFullBookPauseResumeAndOpen() throws Exception {
		BookShelfActivity shelf = openShelf();
		login("reader16", "1900100003");
		DownloadService downloads = new DownloadService(shelf);
		ShelfBookStoreService books = ShelfBookStoreService.getInstance(shelf);

		shelfScreen.pause(); // the detail page covers the shelf
		// The trial download asks for neither login nor ownership in the server's reply; it yields
		// type 1 and only the intro chapter.
		shelf.sendBroadcast(new Intent(BookShelfActivity.ACTION_DOWNLOAD_TRYREAD)
				.putExtra(BookShelfActivity.KEY_INTENT_DOWNLOAD_PID, "1900100006").putExtra(BookShelfActivity.KEY_INTENT_DOWNLOAD_JSON, detailJson("1900100006", "细胞里的城市")));
		waitFor(() -> finished(downloads, "1900100006"));
		assertEquals(1, books.getBookById("1900100006").getmBookDownType());
		assertEquals(List.of("简介"), chapters(books.getBookById("1900100006"), "1900100006"));

		// Holding the gate keeps the server from answering the full book's file request; it is
		// released in finally so a failure cannot leave the server waiting.
		ShelfArea.bookFileGate.acquire(); // the full book's file waits on the server
		try {
			shelf.sendBroadcast(new Intent(BookShelfActivity.ACTION_DOWNLOAD_FULLREAD)
					.putExtra(BookShelfActivity.KEY_INTENT_DOWNLOAD_PID, "1900100003").putExtra(BookShelfActivity.KEY_INTENT_DOWNLOAD_JSON, detailJson("1900100003", "宋朝的一天")));
			// The download row appears before any file data arrives.
			waitFor(() -> downloads.getDownload("1900100003") != null);
			shelfScreen.resume();
			waitFor(() -> titles(shelf).containsAll(List.of("细胞里的城市", "宋朝的一天")));
			// While the server is held, the download is still pending.
			assertEquals(DownloadManager.Status.PENDING.getStatus(), downloads.getStatusByIndentityId("1900100003"));
			// Clicking the item's button while it is on its way pauses the download.
			downloadButton(shelf, "宋朝的一天").performClick();
			waitFor(() -> DownloadManager.Status.PAUSE.getStatus().equals(downloads.getStatusByIndentityId("1900100003")));
			assertEquals(DownloadManager.Status.PAUSE.getStatus(), downloads.getStatusByIndentityId("1900100003"));
		} finally {
			ShelfArea.bookFileGate.release();
		}
		// After the gate is released, a second click resumes the download, which then completes.
		downloadButton(shelf, "宋朝的一天").performClick();
		waitFor(() -> finished(downloads, "1900100003"));
		ShelfBookStore full = books.getBookById("1900100003");
		assertEquals(2, full.getmBookDownType());
		// The full book holds the intro and two chapters, each decrypted with the book's key.
		assertEquals(List.of("简介", "第一章", "第二章"), chapters(full, "1900100003"));

		GridView grid = shelf.findViewById(R.id.bookshelf_content_gridview);
		// Waits until the shelf item reports complete progress; the click below then starts the
		// reader.
		waitFor(() -> ((ShelfBook) grid.getAdapter().getItem(titles(shelf).indexOf("宋朝的一天"))).getmDownProgress() >= 1);
		int pos = titles(shelf).indexOf("宋朝的一天");
		// The item click is made with a freshly built row for the book's position.
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		Intent read = started(EpubReaderActivity.class.getName());
		assertNotNull(read);
		assertEquals("1900100003", read.getStringExtra("productid"));
		assertEquals(new File(full.getmBookDir(), "1900100003.epub").getPath(), read.getStringExtra("book_dir"));
		// The reader is told the book is bought.
		assertTrue(read.getBooleanExtra("is_bought", false));
	}

	/**
	 * After a paid order the service polls how many books the user owns; when the count
	 * passes what was owned before paying, the message is recorded and the shelf's badge raised.
	 */
	@Test
	public void boughtBooksBecomeReadableRaiseBadge() throws Exception {
		BookShelfActivity shelf = openShelf();
		// reader17 owns one book before the order.
		login("reader17", "1900100001");
		DDAplication application = (DDAplication) app();
		application.setAlreadyBuySuccessNum(1); // counted by the cart before paying
		server.bought.get("reader17").add("1900100004"); // the paid order opens the book
		// The service's static flags outlive a test, so they are set here and cleared in finally.
		NewBookOpenAccessService.isRunning = true;
		NewBookOpenAccessService.isresult = false;
		NewBookOpenAccessService.mNum = 0;
		// The service is created and given one start command, after which it polls the server.
		ServiceController<NewBookOpenAccessService> poll = Robolectric.buildService(NewBookOpenAccessService.class,
				new Intent(NewBookOpenAccessService.ACTION_NEWBOOK_OPEN_ACESS)).create().startCommand(0, 1);
		try {
			// The badge is shown once the owned count passes the one counted before paying.
			waitFor(() -> shelf.findViewById(R.id.main_button_person_msglayout).isShown());
			assertEquals(1, application.getPromptNewBookNum());
			// The badge shows the number of new books, 1.
			assertEquals("1", ((TextView) shelf.findViewById(R.id.main_button_person_msg)).getText().toString());
			List<PersonalMsg> msgs = new PersonalMsgService(app()).getMsgs(0);
			assertEquals(1, msgs.size());
			// The recorded message ends with the text that tells of reading rights being opened.
			assertTrue(msgs.get(0).getMsgContent(), msgs.get(0).getMsgContent().endsWith("开通阅读权限！"));
			assertTrue("polling stops once the books are open", NewBookOpenAccessService.isresult);
		} finally {
			NewBookOpenAccessService.isRunning = false;
			// Stops polling before the service is destroyed, so it does not run on into later
			// tests.
			poll.destroy();
		}
	}

	/**
	 * The full key is the server's to refuse: for a book the user does not own the download fails
	 * with a tip; with a token the server no longer knows, the user is logged out and sent to log in.
	 */
	@Test
	public void fullBookRefusedWhenNotOwnedOrTokenBad() throws Exception {
		BookShelfActivity shelf = openShelf();
		login("reader18", "1900100001");
		DownloadService downloads = new DownloadService(shelf);
		// reader18 does not own 1900100006, so the server refuses its full key.
		shelf.sendBroadcast(new Intent(BookShelfActivity.ACTION_DOWNLOAD_FULLREAD)
				.putExtra(BookShelfActivity.KEY_INTENT_DOWNLOAD_PID, "1900100006").putExtra(BookShelfActivity.KEY_INTENT_DOWNLOAD_JSON, detailJson("1900100006", "细胞里的城市")));
		waitFor(() -> app().getString(R.string.downloadfailed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(app().getString(R.string.downloadfailed), ShadowToast.getTextOfLatestToast());
		// A refused book leaves no download row.
		assertNull(downloads.getDownload("1900100006"));
		// A plain refusal does not log the user out.
		assertTrue(new AccountManager(app()).checkTokenValid());

		// The server forgets the token, so the next key request is refused as a bad token.
		server.tokens.remove("token-reader18");
		shelf.sendBroadcast(new Intent(BookShelfActivity.ACTION_DOWNLOAD_FULLREAD)
				.putExtra(BookShelfActivity.KEY_INTENT_DOWNLOAD_PID, "1900100001").putExtra(BookShelfActivity.KEY_INTENT_DOWNLOAD_JSON, detailJson("1900100001", "山河故人")));
		List<Intent> login = new ArrayList<Intent>();
		// Polls with the same list trick until the login screen is started.
		waitFor(() -> login.add(started(BookPersonalActivity.class.getName())) && login.get(login.size() - 1) != null);
		// The login screen is told why it opens.
		assertEquals("login_tokenbad", login.get(login.size() - 1).getStringExtra("key_personal"));
		assertEquals(app().getString(R.string.bookinfo_token_bad), ShadowToast.getTextOfLatestToast());
		// The bad token logs the user out, and no download row is made.
		assertFalse(new AccountManager(app()).checkTokenValid());
		assertNull(downloads.getDownload("1900100001"));
	}

	// ---------------------------------------------------------------------------------------------

	/** The JSON of a book as the detail page passes it with its download broadcasts. */
	static String detailJson(String pid, String name) throws Exception {
		// Cover URLs point at the stub server's cover path for this product.
		return new JSONObject().put("productId", pid).put("bookName", name).put("author", "作者")
				.put("publishDate", "2012-01-01").put("cover", server.base + "/cover/" + pid + "_l.jpg").toString();
	}

	/** The titles of the book's chapters, decrypted with the key of its certificate and this device's private key. */
	static List<String> chapters(ShelfBookStore book, String pid) throws Exception {
		// The book's certificate file is opened with this device's private key to give the chapter
		// key.
		String key = CertificateManager.fetchDecryptKey(new File(book.getmBookDir(), "book_key").getPath(),
				new ConfigManager(app()).getPrivateKey());
		List<String> out = new ArrayList<String>();
		try (ZipFile epub = new ZipFile(new File(book.getmBookDir(), pid + ".epub"))) {
			// The file must carry the marker entry with version=1.0.
			assertEquals("version=1.0", new String(epub.getInputStream(epub.getEntry("dangdang")).readAllBytes(), StandardCharsets.UTF_8).trim());
			String container = new String(epub.getInputStream(epub.getEntry("META-INF/container.xml")).readAllBytes(), StandardCharsets.UTF_8);
			// Chapters are read in order from 1 until the first missing number, so a gap ends the
			// list.
			for (int i = 1; epub.getEntry("OEBPS/chapter" + i + ".xhtml") != null; i++) {
				// container.xml must mark each chapter as encrypted.
				assertTrue(container.contains("OEBPS/chapter" + i + ".xhtml\" encrypt=\"true\""));
				byte[] data = epub.getInputStream(epub.getEntry("OEBPS/chapter" + i + ".xhtml")).readAllBytes();
				// The key is Base64 text; its decoded bytes decrypt the chapter with AES.
				String html = new String(new Aes().decrypt(Base64Utils.decode(key), data), StandardCharsets.UTF_8);
				// The chapter title is the text between the first h1 tags; 4 skips the four
				// characters of the opening tag.
				out.add(html.substring(html.indexOf("<h1>") + 4, html.indexOf("</h1>")));
			}
		}
		return out;
	}

	/** The download/pause button of the book with this title on the shelf. */
	static View downloadButton(BookShelfActivity shelf, String title) {
		GridView grid = shelf.findViewById(R.id.bookshelf_content_gridview);
		int pos = titles(shelf).indexOf(title);
		// Built fresh by the adapter, not taken from the grid's children, so it works even if the
		// grid has not laid out.
		return grid.getAdapter().getView(pos, null, grid).findViewById(R.id.bookshelf_content_item_playview);
	}

	/** The channel the build reports (manifest meta-data UMENG_CHANNEL), as a build for that channel has it. */
	static void setChannel(String channel) throws Exception {
		// The package manager's own record is changed, so later reads of the app's meta-data see
		// the new channel.
		ApplicationInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo;
		// The bundle may be missing when the manifest has no meta-data.
		if (info.metaData == null) {
			info.metaData = new Bundle();
		}
		info.metaData.putString("UMENG_CHANNEL", channel);
		// ConfigManager keeps the channel it read in a static field; clearing it makes the next
		// read take the new meta-data.
		Field cached = ConfigManager.class.getDeclaredField("sChannelId");
		cached.setAccessible(true);
		cached.set(null, null);
	}

	/** Puts a package record in the host's package manager, as installing that package would. */
	static void installPackage(String name, String versionName, int versionCode) {
		// The application info carries the package name too, as a real install record would.
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = name;
		pkg.versionName = versionName;
		pkg.versionCode = versionCode;
		pkg.applicationInfo = new ApplicationInfo();
		pkg.applicationInfo.packageName = name;
		shadowOf(app().getPackageManager()).installPackage(pkg);
	}

	/** The showing dialog with this title, or null. */
	static Dialog dialogTitled(int title) {
		// Every shown dialog since the last reset is checked, and only one still showing can
		// match.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			View t = d.findViewById(R.id.dialog_title);
			// Dialogs without a text title view are skipped.
			if (d.isShowing() && t instanceof TextView && app().getString(title).equals(((TextView) t).getText().toString())) {
				return d;
			}
		}
		return null;
	}

	static boolean finished(DownloadService downloads, String pid) {
		// A row is finished only when its stored status equals FINISH; a missing row does not
		// count.
		return DownloadManager.Status.FINISH.getStatus().equals(downloads.getStatusByIndentityId(pid));
	}

	static String text(Dialog d, int id) {
		return ((android.widget.TextView) d.findViewById(id)).getText().toString();
	}

	/** Long-presses the book with this title and returns its menu dialog. */
	static Dialog bookMenu(BookShelfActivity shelf, String title) {
		GridView grid = shelf.findViewById(R.id.bookshelf_content_gridview);
		// Measured at 1280 by 800, as the screen qualifiers give, so the grid can lay out its
		// items.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1280, 800);
		int pos = titles(shelf).indexOf(title);
		View item = grid.getAdapter().getView(pos, null, grid);
		// The long-press listener is called directly with a freshly built row for the book's
		// position.
		grid.getOnItemLongClickListener().onItemLongClick(grid, item, pos, pos);
		// idle lets the menu dialog show before it is taken as the latest one.
		idle();
		return ShadowDialog.getLatestDialog();
	}

	static void layout(View v) {
		// The same 1280 by 800 size as the screen qualifiers.
		v.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 1280, 800);
	}

	static void createCategory(BookShelfActivity shelf, String name) {
		ListView categories = shelf.findViewById(R.id.bookshelf_category_view_listview);
		// The create button lives elsewhere in the window, so it is found from the list's root
		// view.
		View create = ((View) categories.getParent()).getRootView().findViewById(R.id.bookshelf_category_view_createbtn);
		create.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.book_shelf_category_dialog_create)).setText(name);
		// After OK, idle lets the new category reach the list before the caller checks it.
		d.findViewById(R.id.book_shelf_category_dialog_ok).performClick();
		idle();
	}

	static void moveToCategory(BookShelfActivity shelf, String title, String category) {
		bookMenu(shelf, title).findViewById(R.id.book_shelf_item_menu_category).performClick();
		idle();
		// The category choice is an AlertDialog whose list holds one entry for each category.
		AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = choose.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Entries are compared by their string form, and the one naming the category is
			// clicked.
			if (category.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				shadowOf(list).performItemClick(i);
			}
		}
		idle();
	}
}
