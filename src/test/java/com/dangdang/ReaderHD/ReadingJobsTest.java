package com.dangdang.ReaderHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.activity.BookShelfActivity;
import com.dangdang.ReaderHD.activity.BookStoreDetailActivity;
import com.dangdang.ReaderHD.activity.BookStoreGiftCardActivity;
import com.dangdang.ReaderHD.activity.BookStoreShopCarIndentActivity;
import com.dangdang.ReaderHD.activity.BookStoreShopCartPayActivity;
import com.dangdang.ReaderHD.activity.CommentActivity;
import com.dangdang.ReaderHD.activity.FontListActivity;
import com.dangdang.ReaderHD.adapter.CommentListAdapter;
import com.dangdang.ReaderHD.domain.ShelfBook;
import com.dangdang.ReaderHD.domain.ShelfBookStore;
import com.dangdang.ReaderHD.epubreader.BookmarkAndCatalogActivity;
import com.dangdang.ReaderHD.epubreader.EpubReaderActivity;
import com.dangdang.ReaderHD.epubreader.ReaderSettingActivity;
import com.dangdang.ReaderHD.epubreader.bookinfo.ChapterSpine;
import com.dangdang.ReaderHD.epubreader.webrender.EpubEbookRender;
import com.dangdang.ReaderHD.network.DangDangParams;
import com.dangdang.ReaderHD.network.download.DownloadManager;
import com.dangdang.ReaderHD.service.BookMarkService;
import com.dangdang.ReaderHD.service.DownloadService;
import com.dangdang.ReaderHD.service.ShelfBookStoreService;
import com.dangdang.ReaderHD.uiframework.StarRate;
import com.dangdang.ReaderHD.utils.AccountManager;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.dangdang.ReaderHD.utils.DownloadBookHandle;
import com.dangdang.ReaderHD.utils.FontListHandle;

import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.PersonalArea;

/**
 * The reading jobs as a user runs them: a book tapped on the shelf
 * opens in EpubReaderActivity against the stub store server, and the reader's menus, toolbars and
 * screens are used from there; then the rules they rest on. Robolectric's WebView renders nothing,
 * so the test plays the host's part: as the browser engine it reads the chapter the reader hands
 * to the WebView and answers with the script messages the page would send (page finished, its
 * width); it gives the page views their frame and draws frames while a page turns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingJobsTest extends JobTestSupport {

	/** The engine's layout: pages of each chapter file, and the loads it has answered. */
	private static final Map<String, Integer> chapterPages = new HashMap<String, Integer>();
	private static final Set<Object> answered = new HashSet<Object>();

	/** Each test is a fresh install in a new process: singletons and the reader's statics are dropped. */
	@Before
	public void newProcess() throws Exception {
		chapterPages.clear();
		answered.clear();
		for (Class<?> c : new Class<?>[] {ShelfBookStoreService.class, DownloadBookHandle.class, ConfigManager.class,
				EpubReaderActivity.class, EpubEbookRender.class, Weibo.class, FontListHandle.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, f.getType() == boolean.class ? (Object) false : f.getType() == int.class ? (Object) 0
							: f.getType().isPrimitive() ? f.get(null) : null);
				}
			}
		}
	}

	/**
	 * A help book tapped on the shelf opens in the reader, which unpacks and parses it and
	 * hands the first chapter to the WebView with the reader's style and the current CSS; taps turn
	 * pages and chapters both ways; leaving saves the progress to the shelf, and the next opening
	 * resumes there.
	 */
	@Test
	public void readHelpBookTurnPagesAndResume() throws Exception {
		ActivityController<EpubReaderActivity> screen = openBook("阅读操作指南");
		EpubReaderActivity reader = screen.get();
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(reader.mEpubRender).getLastLoadDataWithBaseURL();
		assertTrue(shown.baseUrl, shown.baseUrl.startsWith("file://") && shown.baseUrl.endsWith("/has_key_1900028435/OEBPS/chapter1.xhtml"));
		assertTrue(shown.data.contains("<h1>翻页</h1>"));
		assertTrue("the reader's page style", shown.data.contains("font-size:36px;"));
		String css = new ConfigManager(app()).getPreferences().getString("reader_epub_css_version", null);
		assertTrue("the current reader CSS replaces the book's", shown.data.contains("node.href = ' " + css + "'"));
		assertFalse("the opening dialog closes once the page is shown", reader.isFinishing());

		layOut(reader, 3, 2, 1, 2);
		assertEquals(8, EpubReaderActivity.totalPagesInBook);
		assertEquals("第1页", pageNumber(reader));
		tap(reader, 1100, 400);
		assertEquals(1270, reader.mEpubRender.getScrollX());
		assertEquals("第2页", pageNumber(reader));
		tap(reader, 1100, 400);
		tap(reader, 1100, 400); // past the chapter's last page: the next chapter
		assertTrue(reader.mEpubRender.getCurrentChapterDir().endsWith("chapter2.xhtml"));
		assertTrue(shadowOf(reader.mEpubRender).getLastLoadDataWithBaseURL().data.contains("<h1>目录与书签</h1>"));
		assertEquals("第4页", pageNumber(reader));
		tap(reader, 100, 400); // back from the chapter's first page: the previous chapter's last page
		assertTrue(reader.mEpubRender.getCurrentChapterDir().endsWith("chapter1.xhtml"));
		assertEquals("第3页", pageNumber(reader));
		tap(reader, 1100, 400);
		tap(reader, 1100, 400);
		assertEquals("第5页", pageNumber(reader));

		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // a device whose numbers take a decimal comma
		try {
			screen.pause().stop();
		} finally {
			Locale.setDefault(locale);
		}
		ShelfBookStore row = ShelfBookStoreService.getInstance(app()).getBookById("has_key_1900028435");
		assertEquals("5 of 8 pages", 62.5f, row.getmReadProgress(), 0.01f);
		screen.destroy();

		EpubReaderActivity again = openBook("阅读操作指南").get();
		assertTrue(again.mEpubRender.getCurrentChapterDir().endsWith("chapter2.xhtml"));
		assertTrue(shadowOf(again.mEpubRender).getLastLoadDataWithBaseURL().data.contains("var progress = 1.0;"));
	}

	/**
	 * Reading a downloaded book: its chapters are encrypted and the reader opens them with the
	 * key of the book's certificate and this device's private key; a book whose key is gone shows
	 * the failure dialog and closing it leaves the reader.
	 */
	@Test
	public void encryptedBookOpensWithItsKeyAndWithoutOneFails() throws Exception {
		BookShelfActivity shelf = openShelf();
		login("reader54", "1900100003");
		download(shelf, "1900100003", "宋朝的一天");
		ShelfBookStore book = ShelfBookStoreService.getInstance(app()).getBookById("1900100003");
		try (ZipFile epub = new ZipFile(new File(book.getmBookDir(), "1900100003.epub"))) {
			String stored = new String(epub.getInputStream(epub.getEntry("OEBPS/chapter1.xhtml")).readAllBytes(), StandardCharsets.ISO_8859_1);
			assertFalse("stored encrypted", stored.contains("<h1>"));
		}

		EpubReaderActivity reader = readFromShelf(shelf, "宋朝的一天").get();
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(reader.mEpubRender).getLastLoadDataWithBaseURL();
		assertTrue(shown.baseUrl.endsWith("/OEBPS/chapter1.xhtml"));
		assertTrue(shown.data, shown.data.contains("<h1>简介</h1>"));
		assertFalse("the book's own script is taken out", shown.data.contains("data-book"));
		assertTrue("the reader's script stays", shown.data.contains("<script"));

		assertTrue(new File(book.getmBookDir(), "book_key").delete());
		Intent open = new Intent(reader.getIntent());
		ActivityController<EpubReaderActivity> failed = Robolectric.buildActivity(EpubReaderActivity.class, open).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("解密图书失败，请删除后重新下载本书", shadowOf(dialog).getMessage().toString());
		assertNull("nothing is shown", failed.get().mEpubRender);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(failed.get().isFinishing());
	}

	/**
	 * The top menu's bookmark button adds a bookmark with a note at the shown page (a second
	 * one there is refused); the catalogue screen lists it and the book's chapters; a chapter
	 * chosen there is shown in the reader, and so is a bookmark; the list's menu deletes it.
	 */
	@Test
	public void bookmarksAndTableOfContents() throws Exception {
		EpubReaderActivity reader = openBook("阅读操作指南").get();
		layOut(reader, 3, 2, 1, 2);
		tap(reader, 1100, 400);
		menu(reader);
		onScreen(R.id.menu_bookmark).performClick();
		Dialog mark = ShadowDialog.getLatestDialog();
		assertEquals("阅读进度：25.0%", text(mark.findViewById(R.id.bookmark_edit_percent)));
		((EditText) mark.findViewById(R.id.bookmark_edit_content)).setText("翻页手势");
		mark.findViewById(R.id.bookmark_edit_ok).performClick();
		assertEquals(app().getString(R.string.bookmark_has_added), text(ShadowToast.getLatestToast().getView().findViewById(R.id.txt_toast_msg)));
		menu(reader);
		onScreen(R.id.menu_bookmark).performClick();
		assertEquals(app().getString(R.string.bookmark_exist), text(ShadowToast.getLatestToast().getView().findViewById(R.id.txt_toast_msg)));

		tap(reader, 1100, 400);
		menu(reader);
		onScreen(R.id.menu_catalog).performClick();
		Intent open = shadowOf(reader).getNextStartedActivityForResult().intent;
		assertEquals(BookmarkAndCatalogActivity.class.getName(), open.getComponent().getClassName());
		BookmarkAndCatalogActivity list = Robolectric.buildActivity(BookmarkAndCatalogActivity.class, open).setup().get();
		assertEquals("阅读操作指南", text(list.findViewById(R.id.txt_action_bar_center)));
		ListView catalog = list.findViewById(R.id.list_catalog);
		assertTrue("the catalogue tab opens first", catalog.isShown());
		assertEquals(List.of("翻页", "目录与书签", "字体与背景", "护眼提醒"), rowTexts(catalog, R.id.txt_bookmark_content));
		list.findViewById(R.id.txt_bookmark_tab).performClick();
		ListView marks = list.findViewById(R.id.list_bookmark);
		assertTrue(marks.isShown());
		View row = marks.getAdapter().getView(0, null, marks);
		assertEquals(1, marks.getAdapter().getCount());
		assertEquals("翻页", text(row.findViewById(R.id.txt_bookmark_content)));
		assertEquals("阅读进度：25.0%", text(row.findViewById(R.id.txt_bookmark_percent)));
		assertEquals("翻页手势", text(row.findViewById(R.id.txt_bookmark_notecontent)));

		shadowOf(catalog).performItemClick(2);
		assertTrue(list.isFinishing());
		shadowOf(reader).receiveResult(open, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertTrue(reader.mEpubRender.getCurrentChapterDir().endsWith("chapter3.xhtml"));
		assertTrue(shadowOf(reader.mEpubRender).getLastLoadDataWithBaseURL().data.contains("<h1>字体与背景</h1>"));

		menu(reader);
		onScreen(R.id.menu_catalog).performClick();
		open = shadowOf(reader).getNextStartedActivityForResult().intent;
		list = Robolectric.buildActivity(BookmarkAndCatalogActivity.class, open).setup().get();
		marks = list.findViewById(R.id.list_bookmark);
		shadowOf(marks).performItemClick(0);
		shadowOf(reader).receiveResult(open, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertTrue(reader.mEpubRender.getCurrentChapterDir().endsWith("chapter1.xhtml"));
		String page = shadowOf(reader.mEpubRender).getLastLoadDataWithBaseURL().data;
		assertTrue("at the bookmark's place in its chapter", page.contains("var progress = " + (2f * 1270 / (3 * 1270 - 30)) + ";"));

		list = Robolectric.buildActivity(BookmarkAndCatalogActivity.class, open).setup().get();
		list.findViewById(R.id.txt_bookmark_tab).performClick();
		marks = list.findViewById(R.id.list_bookmark);
		layout(list.getWindow().getDecorView());
		marks.showContextMenuForChild(marks.getChildAt(0));
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(choices.getListView()).performItemClick(1); // 删除书签
		idle();
		assertEquals(0, marks.getAdapter().getCount());
		assertEquals(0, new BookMarkService(app()).getBookMarkList("has_key_1900028435",
				reader.getIntent().getBooleanExtra("is_bought", false) ? 1 : 0).size());
	}

	/**
	 * The reader's toolbars: a bigger font size, another background and the brightness
	 * reach the page and are kept in the preferences the reader starts from; the jump bar shows
	 * the page of its position and opens the chapter there.
	 */
	@Test
	public void fontSizeBackgroundBrightnessAndJump() throws Exception {
		EpubReaderActivity reader = openBook("阅读操作指南").get();
		layOut(reader, 3, 2, 1, 2);
		ConfigManager config = new ConfigManager(app());

		menu(reader);
		onScreen(R.id.menu_font_chage).performClick();
		onScreen(R.id.font_big).performClick();
		assertEquals("javascript:changeFontSize(42)", shadowOf(reader.mEpubRender).getLastLoadedUrl());
		assertEquals(42, config.getPreferences().getInt("reader_font_size", -1));
		reader.onBackPressed(); // closes the toolbar

		menu(reader);
		onScreen(R.id.menu_change_bg).performClick();
		onScreen(R.id.img_read_bg_5).performClick();
		assertEquals("5", app().getSharedPreferences("pref_read", 0).getString("read_backgroud", null));
		assertEquals("javascript:switchReadMode('day5');", shadowOf(reader.mEpubRender).getLastLoadedUrl());
		reader.onBackPressed();

		menu(reader);
		View light = onScreen(R.id.light_progress);
		layout(light.getRootView());
		long t = SystemClock.uptimeMillis();
		light.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, light.getWidth() - 1, 10, 0));
		assertEquals("the bar's end is full brightness", 1.0f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(1.0f, config.getPreferences().getFloat("pref_light", 0), 0.001f);
		menu(reader); // closes the menus

		menu(reader);
		onScreen(R.id.menu_jump).performClick();
		SeekBar seek = (SeekBar) onScreen(R.id.seek_total_progress);
		seek.setProgress(6250);
		assertEquals("第5页", text(onScreen(R.id.txt_curr_page_num)));
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertTrue(reader.mEpubRender.getCurrentChapterDir().endsWith("chapter2.xhtml"));
		assertTrue("the 5th of 8 pages is the end of chapter 2",
				shadowOf(reader.mEpubRender).getLastLoadDataWithBaseURL().data.contains("var progress = 1.0;"));

		Intent read = reader.getIntent();
		EpubReaderActivity again = Robolectric.buildActivity(EpubReaderActivity.class, read).setup().get();
		waitFor(() -> again.mEpubRender != null && shadowOf(again.mEpubRender).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(again.mEpubRender).getLastLoadDataWithBaseURL().data.contains("font-size:42px;"));
		assertEquals(1.0f, again.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	/**
	 * The reading settings screen: its switches reach the open reader and the preferences
	 * it reads — no page-turn animation, volume keys turning pages (or not), the rest reminder
	 * period and its alarm, and pages without the background picture.
	 */
	@Test
	public void readingSettingsReachTheReader() throws Exception {
		EpubReaderActivity reader = openBook("阅读操作指南").get();
		layOut(reader, 3, 2, 1, 2);
		ConfigManager config = new ConfigManager(app());
		menu(reader);
		onScreen(R.id.menu_mode_set).performClick();
		Intent open = started(ReaderSettingActivity.class.getName());
		assertTrue(open.getBooleanExtra("Volumn", false));
		ReaderSettingActivity settings = Robolectric.buildActivity(ReaderSettingActivity.class, open).setup().get();

		press(settings.findViewById(R.id.SlipButton), 200, 20); // the right segment: 关闭
		assertEquals(0, config.getPreferences().getInt("animation_tpye", -1));
		assertTrue(reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		draw(reader);
		assertEquals("turned at once, without the curl", 1270, reader.mEpubRender.getScrollX());

		slide(settings.findViewById(R.id.SlipButton_volumn), 60, 10);
		assertFalse(config.getPreferences().getBoolean("is_volumn", true));
		assertFalse(reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		draw(reader);
		assertEquals(1270, reader.mEpubRender.getScrollX());

		press(settings.findViewById(R.id.SlipMButton_tip), 120, 20); // the middle segment: 一小时
		assertEquals(1, config.getPreferences().getInt("pref_read_tip", -1));
		assertEquals(60, config.getPreferences().getInt("rest_period_per_mins", -1));
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		assertEquals(60 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().interval);
		app().sendBroadcast(new Intent("com.dd.ReaderHD.eyecare"));
		idle();
		AlertDialog rest = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("您已连续阅读1小时，请休息一下眼睛吧。", shadowOf(rest).getMessage().toString());
		rest.dismiss();

		slide(settings.findViewById(R.id.change_bg), 10, 70);
		assertTrue(config.getPreferences().getBoolean("close_change_bg", false));
		assertTrue("the page is shown again with its colour as background",
				shadowOf(reader.mEpubRender).getLastLoadDataWithBaseURL().data.contains(".day2{color:#181619;\nbackground-color:#ffffff;"));
	}

	/**
	 * From the reader's menu a signed-in reader writes a comment with a title and a
	 * four-star score; the server keeps it and the comment screen lists it under the book. Sharing
	 * to the microblogs goes through their sign-in, which is not available here: neither is
	 * selected and the comment is sent alone.
	 */
	@Test
	public void writeCommentWithScoreAndSeeIt() throws Exception {
		BookShelfActivity shelf = openShelf();
		login("reader59", "1900100003");
		download(shelf, "1900100003", "宋朝的一天");
		EpubReaderActivity reader = readFromShelf(shelf, "宋朝的一天").get();
		layOut(reader, 1, 2, 2);
		menu(reader);
		onScreen(R.id.menu_comment).performClick();
		Intent open = started(CommentActivity.class.getName());
		assertEquals("1900100003", open.getStringExtra("key_productid"));
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, new Intent(open)).setup().get();
		EditText content = comment.findViewById(R.id.publish_edit_content);
		assertEquals("我正在读《宋朝的一天》，", content.getText().toString());
		ListView list = comment.findViewById(R.id.comment_listview);
		waitFor(() -> ((CommentListAdapter) list.getAdapter()).getData() != null);
		assertEquals(0, ((CommentListAdapter) list.getAdapter()).getData().size());

		comment.findViewById(R.id.sina_weibo_layout).performClick();
		assertEquals(app().getString(R.string.read_set_sinamicro_fail), ShadowToast.getTextOfLatestToast());
		comment.findViewById(R.id.tencent_weibo_layout).performClick();
		Intent signIn = shadowOf(comment).getNextStartedActivityForResult().intent;
		assertEquals(OAuthV2AuthorizeWebView.class.getName(), signIn.getComponent().getClassName());
		ActivityController<OAuthV2AuthorizeWebView> tencent = Robolectric.buildActivity(OAuthV2AuthorizeWebView.class, signIn).setup();
		shadowOf(comment).receiveResult(signIn, shadowOf(tencent.get()).getResultCode(), shadowOf(tencent.get()).getResultIntent());
		for (int id : new int[] {R.id.sina_weibo_selected, R.id.tencent_weibo_selected}) {
			assertEquals("not selected", R.drawable.personal_switch_btn,
					shadowOf(((ImageView) comment.findViewById(id)).getDrawable()).getCreatedFromResId());
		}

		((EditText) comment.findViewById(R.id.pubish_title)).setText("好书 推荐");
		content.append("写得生动有趣");
		press(comment.findViewById(R.id.pubish_comment_star_rate), 65, 5); // the fourth star
		comment.findViewById(R.id.btn_publish_send).performClick();
		waitFor(comment::isFinishing);
		assertEquals(app().getString(R.string.jw_string_comment_send_success), ShadowToast.getTextOfLatestToast());
		JSONObject kept = server.comments.get("1900100003").get(0);
		assertEquals("好书 推荐", kept.getString("title"));
		assertEquals("我正在读《宋朝的一天》，写得生动有趣", kept.getString("content"));
		assertEquals(4, kept.getInt("score"));
		assertEquals("reader59", kept.getString("user"));

		CommentActivity again = Robolectric.buildActivity(CommentActivity.class, new Intent(open)).setup().get();
		ListView shown = again.findViewById(R.id.comment_listview);
		waitFor(() -> ((CommentListAdapter) shown.getAdapter()).getData() != null && shown.getAdapter().getCount() > 0
				&& ((CommentListAdapter) shown.getAdapter()).getData().size() == 1);
		View row = shown.getAdapter().getView(0, null, shown);
		assertEquals("好书 推荐", text(row.findViewById(R.id.title_text)));
		assertEquals("我正在读《宋朝的一天》，写得生动有趣", text(row.findViewById(R.id.content_text)));
		assertEquals(4, ((StarRate) row.findViewById(R.id.bs_item_book_stars)).getStar());
	}

	/**
	 * The comment's rules: without a title nothing is sent (a tip asks for one); the server keeps
	 * comments of signed-in readers only, so a sign-in the server no longer knows gets the token
	 * error: nothing is kept, the app signs the reader out and opens the sign-in screen.
	 */
	@Test
	public void commentNeedsTitleAndValidSignIn() throws Exception {
		BookShelfActivity shelf = openShelf();
		new AccountManager(app()).saveLoginResult("reader59", "token-expired"); // the server does not know it
		DangDangParams.initPublicParams(app(), "token-expired");
		EpubReaderActivity reader = readFromShelf(shelf, "阅读操作指南").get();
		layOut(reader, 3, 2, 1, 2);
		menu(reader);
		onScreen(R.id.menu_comment).performClick();
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, started(CommentActivity.class.getName())).setup().get();

		comment.findViewById(R.id.btn_publish_send).performClick();
		assertEquals(app().getString(R.string.jw_string_comment_pub_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(comment.isFinishing());

		((EditText) comment.findViewById(R.id.pubish_title)).setText("好书");
		comment.findViewById(R.id.btn_publish_send).performClick();
		waitFor(comment::isFinishing);
		assertTrue(comment.isFinishing());
		Intent signIn = started(BookPersonalActivity.class.getName());
		assertNotNull("the sign-in screen opens", signIn);
		assertEquals("login_tokenbad", signIn.getStringExtra("key_personal"));
		assertFalse("signed out here too", new AccountManager(app()).checkTokenValid());
		assertNull("nothing kept", server.comments.get("1900028435"));
	}

	/**
	 * The microblog switches of the reading settings. Neither service signs in here, so
	 * switching one on falls back to off with its failure tip and nothing is stored; when the Sina
	 * service does sign the reader in (the test's own token), the account is linked, and switching
	 * it off unlinks it again.
	 */
	@Test
	public void linkAndUnlinkMicroblogs() throws Exception {
		EpubReaderActivity reader = openBook("阅读操作指南").get();
		layOut(reader, 3, 2, 1, 2);
		menu(reader);
		onScreen(R.id.menu_mode_set).performClick();
		Intent open = started(ReaderSettingActivity.class.getName());
		ReaderSettingActivity settings = Robolectric.buildActivity(ReaderSettingActivity.class, open).setup().get();
		SharedPreferences sina = app().getSharedPreferences("sina_weibo", 0);
		SharedPreferences tencent = app().getSharedPreferences("tencent_weibo", 0);

		slide(settings.findViewById(R.id.SlipButton_sina), 10, 70);
		assertEquals(app().getString(R.string.read_set_sinamicro_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(sina.getBoolean("switch_state", false));
		assertEquals("", sina.getString("weibo_token", ""));

		slide(settings.findViewById(R.id.SlipButton_tencent), 10, 70);
		Intent signIn = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(OAuthV2AuthorizeWebView.class.getName(), signIn.getComponent().getClassName());
		OAuthV2AuthorizeWebView page = Robolectric.buildActivity(OAuthV2AuthorizeWebView.class, signIn).setup().get();
		shadowOf(settings).receiveResult(signIn, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertEquals(app().getString(R.string.read_set_tencent_weibo_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(tencent.getBoolean("switch_state", false));
		assertEquals("", tencent.getString("weibo_token", ""));

		Weibo.getInstance().setAccessToken(new AccessToken("token60", "3600", "uid60"));
		slide(settings.findViewById(R.id.SlipButton_sina), 10, 70);
		assertEquals(app().getString(R.string.read_set_sinamicro_success), ShadowToast.getTextOfLatestToast());
		assertTrue(sina.getBoolean("switch_state", false));
		assertEquals("token60", sina.getString("weibo_token", ""));
		assertEquals("uid60", sina.getString("weibo_id", ""));
		slide(settings.findViewById(R.id.SlipButton_sina), 70, 10);
		assertFalse(sina.getBoolean("switch_state", true));
		assertEquals("", sina.getString("weibo_token", null));
		assertNull("signed out of the service too", Weibo.getInstance().getAccessToken());
	}

	/**
	 * A trial book ends with its "paytip" page; turning to it shows the buy button, which
	 * opens the book's detail page on its own (EXTERNAL) to buy the full book.
	 */
	@Test
	public void trialBuyPageOpensDetail() throws Exception {
		BookShelfActivity shelf = openShelf();
		login("reader58");
		download(shelf, BookShelfActivity.ACTION_DOWNLOAD_TRYREAD, "1900100006", "细胞里的城市");
		EpubReaderActivity reader = readFromShelf(shelf, "细胞里的城市").get();
		assertFalse(reader.getIntent().getBooleanExtra("is_bought", true));
		layOut(reader, 2, 1);
		tap(reader, 1100, 400);
		assertTrue(reader.mEpubRender.getCurrentChapterDir().endsWith("chapter1.xhtml"));
		tap(reader, 1100, 400);
		assertTrue(reader.mEpubRender.getCurrentChapterDir().endsWith("paytip.xhtml"));
		assertTrue(shadowOf(reader.mEpubRender).getLastLoadDataWithBaseURL().data.contains("<h1>购买全本</h1>"));

		onScreen(R.id.btn_buy).performClick();
		Intent detail = started(BookStoreDetailActivity.class.getName());
		assertNotNull(detail);
		BookStoreDetailActivity.BookInfoObject book = (BookStoreDetailActivity.BookInfoObject) detail.getSerializableExtra("book_object");
		assertEquals("1900100006", book.mHashMap.get("productId"));
		assertEquals(DangdangConfig.FromStyle.EXTERNAL, book.mHashMap.get("fromModle"));
	}

	/**
	 * The font list shows the server's free fonts after the built-in one; a free font is
	 * downloaded (a zip holding its TTF), unpacked and chosen, and on leaving the list the open
	 * book is shown in it. A signed-in reader's charged fonts come from the font column; buying one
	 * puts it in a cart and opens the font pay screen with its order and the server's total; paid in
	 * full with gift-card money, it is listed under 已购 and downloads.
	 */
	@Test
	public void downloadChooseAndBuyFonts() throws Exception {
		BookShelfActivity shelf = openShelf();
		login("reader57");
		EpubReaderActivity reader = readFromShelf(shelf, "阅读操作指南").get();
		layOut(reader, 3, 2, 1, 2);
		menu(reader);
		onScreen(R.id.menu_change_font_type_mode).performClick();
		Intent open = started(FontListActivity.class.getName());
		FontListActivity fonts = Robolectric.buildActivity(FontListActivity.class, open).setup().get();
		ListView free = fonts.findViewById(R.id.font_list_listview_free);
		waitFor(() -> free.getAdapter().getCount() == 2);
		assertEquals(List.of(app().getString(R.string.default_str), "方正宋体"), rowTexts(free, R.id.font_list_item_name));

		layout(fonts.getWindow().getDecorView());
		free.getChildAt(1).findViewById(R.id.font_list_item_download_view).performClick();
		FontListHandle handle = FontListHandle.getHandle(app());
		String id = DROSUtility.getMd5((server.base + "/files/font_1900500001.zip").getBytes());
		File ttf = new File(handle.getFontSaveFile(id).getParentFile(), id + ".ttf");
		waitFor(() -> ttf.isFile());
		assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/server/fonts/NotoSansLydian-Regular.ttf")),
				Files.readAllBytes(ttf.toPath())));
		assertEquals(DownloadManager.Status.FINISH.getStatus(), new DownloadService(app()).getStatusByIndentityId(id));
		layout(fonts.getWindow().getDecorView());
		RadioButton use = free.getChildAt(1).findViewById(R.id.font_list_item_radiobtn);
		assertTrue("a downloaded font can be chosen", use.isShown());
		use.performClick();
		assertEquals(ttf.getPath(), handle.getDefaultFontPath());
		fonts.findViewById(R.id.font_list_back).performClick();
		idle();
		assertTrue(fonts.isFinishing());
		String page = shadowOf(reader.mEpubRender).getLastLoadDataWithBaseURL().data;
		assertTrue("the book is shown again in the chosen font", page.contains("src: url('file://" + ttf.getPath() + "');}body {font-family: 'changefont';}"));

		FontListActivity again = Robolectric.buildActivity(FontListActivity.class, open).setup().get();
		ListView freeAgain = again.findViewById(R.id.font_list_listview_free);
		waitFor(() -> freeAgain.getAdapter().getCount() == 2);
		long t = SystemClock.uptimeMillis();
		View tabs = again.findViewById(R.id.font_list_tabview);
		tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 640, 20, 0)); // 付费
		ListView charge = again.findViewById(R.id.font_list_listview_charge);
		waitFor(() -> charge.getAdapter().getCount() == 1);
		assertTrue(charge.isShown());
		View row = charge.getAdapter().getView(0, null, charge);
		assertEquals("方正楷体", text(row.findViewById(R.id.font_list_item_name)));
		assertEquals("¥3.00", text(row.findViewById(R.id.font_list_item_price)));
		row.findViewById(R.id.font_list_item_buy_btn).performClick();
		Dialog buy = ShadowDialog.getLatestDialog();
		assertEquals("确定购买 方正楷体 字体吗？价格：¥3.00", text(buy.findViewById(R.id.buy_info_text)));
		buy.findViewById(R.id.buy_info_button).performClick();
		List<Intent> pay = new ArrayList<Intent>();
		waitFor(() -> pay.add(started(BookStoreShopCartPayActivity.class.getName())) && pay.get(pay.size() - 1) != null);
		Intent toPay = pay.get(pay.size() - 1);
		assertEquals(4, toPay.getIntExtra("from_submodle", 0));
		JSONObject cart = server.carts.get(toPay.getStringExtra("font_cartId"));
		assertEquals("1900500002", cart.getJSONArray("items").getJSONObject(0).getString("productId"));
		ActivityController<BookStoreShopCartPayActivity> payScreen = Robolectric.buildActivity(BookStoreShopCartPayActivity.class, toPay).setup();
		BookStoreShopCartPayActivity payPage = payScreen.get();
		ListView order = payPage.findViewById(R.id.jw_book_brought_pay_list);
		waitFor(() -> order.getAdapter().getCount() > 0);
		assertEquals(List.of("方正楷体"), rowTexts(order, R.id.bs_order_item_book_name));
		assertEquals("¥3.00", text(payPage.findViewById(R.id.product_all_amount)));

		// gift-card money pays it in full: the font becomes the reader's, under 已购 and downloadable
		server.area(PersonalArea.class).ddMoney.put("reader57", 50.0);
		BookStoreGiftCardActivity gift = giftCardPage(payPage);
		gift.findViewById(R.id.giftcard_commint_pay).performClick();
		waitFor(gift::isFinishing);
		payScreen.pause().resume();
		waitFor(() -> shadowOf(payPage).peekNextStartedActivity() != null);
		BookStoreShopCarIndentActivity paid = Robolectric.buildActivity(BookStoreShopCarIndentActivity.class,
				shadowOf(payPage).getNextStartedActivity()).setup().get();
		paid.findViewById(R.id.brought_continue).performClick();
		FontListActivity mine = Robolectric.buildActivity(FontListActivity.class, shadowOf(paid).getNextStartedActivity()).setup().get();
		waitFor(() -> ((ListView) mine.findViewById(R.id.font_list_listview_free)).getAdapter().getCount() == 2);
		mine.findViewById(R.id.font_list_tabview).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1200, 20, 0)); // 已购
		ListView bought = mine.findViewById(R.id.font_list_listview_buy);
		waitFor(() -> bought.getAdapter() != null && bought.getAdapter().getCount() == 1);
		assertEquals(List.of("方正楷体"), rowTexts(bought, R.id.font_list_item_name));
		layout(mine.getWindow().getDecorView());
		bought.getChildAt(0).findViewById(R.id.font_list_item_download_view).performClick();
		File kai = new File(handle.getFontSaveFile("1900500002").getParentFile(), "1900500002.ttf");
		waitFor(() -> kai.isFile());
		assertTrue("the bought font is downloaded", kai.isFile());
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Downloads a bought book to the shelf as the detail page asks for it (its broadcast), and
	 * returns once the shelf shows it.
	 */
	static void download(BookShelfActivity shelf, String pid, String name) throws Exception {
		download(shelf, BookShelfActivity.ACTION_DOWNLOAD_FULLREAD, pid, name);
	}

	/** The same for a trial (action ACTION_DOWNLOAD_TRYREAD) or a full book. */
	static void download(BookShelfActivity shelf, String action, String pid, String name) throws Exception {
		shelfScreen.pause(); // the detail page that asks for the download covers the shelf
		shelf.sendBroadcast(new Intent(action)
				.putExtra(BookShelfActivity.KEY_INTENT_DOWNLOAD_PID, pid)
				.putExtra(BookShelfActivity.KEY_INTENT_DOWNLOAD_JSON, new JSONObject().put("productId", pid)
						.put("bookName", name).put("author", "作者").put("publishDate", "2012-01-01")
						.put("cover", server.base + "/cover/" + pid + "_l.jpg").toString()));
		DownloadService downloads = new DownloadService(shelf);
		waitFor(() -> DownloadManager.Status.FINISH.getStatus().equals(downloads.getStatusByIndentityId(pid)));
		shelfScreen.resume();
		GridView grid = shelf.findViewById(R.id.bookshelf_content_gridview);
		waitFor(() -> titles(shelf).contains(name)
				&& ((ShelfBook) grid.getAdapter().getItem(titles(shelf).indexOf(name))).getmDownProgress() >= 1);
	}

	/** The page number the reader shows in the page's corner. */
	static String pageNumber(EpubReaderActivity reader) {
		idle();
		for (int i = 0; i < reader.container.getChildCount(); i++) {
			View v = reader.container.getChildAt(i);
			if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("第")) {
				return ((TextView) v).getText().toString();
			}
		}
		return null;
	}

	/** Presses a switch at (x, y) and lifts there. */
	static void press(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Slides a switch's knob from one x to another. */
	static void slide(View v, int from, int to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, to, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, 10, 0));
		idle();
	}

	/** One frame of the screen: the page is drawn once. */
	static void draw(EpubReaderActivity reader) {
		layout(reader.getWindow().getDecorView());
		reader.mEpubRender.draw(new Canvas(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888)));
		idle();
	}

	/** A tap on the middle of the page, which opens (or closes) the reader's menus. */
	static void menu(EpubReaderActivity reader) {
		long t = SystemClock.uptimeMillis();
		touch(reader, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 640, 400, 0));
		idle();
	}

	/** The shown view with this id in any window on the screen (the activity's, dialogs, pop-up menus). */
	static View onScreen(int id) {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			View v = windows.getRootView(name).findViewById(id);
			if (v != null && v.isShown()) {
				return v;
			}
		}
		throw new AssertionError("not on screen: " + app().getResources().getResourceEntryName(id));
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** The text of the view with this id in each row of a list. */
	static List<String> rowTexts(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(text(list.getAdapter().getView(i, null, list).findViewById(id)));
		}
		return out;
	}

	/** The chapter file the page's script names (its chapterDir variable). */
	static String chapterOf(WebView view) {
		String data = shadowOf(view).getLastLoadDataWithBaseURL().data;
		int at = data.indexOf("var chapterDir = '") + 18;
		return data.substring(at, data.indexOf('\'', at));
	}

	/**
	 * The engine's answer to a loaded chapter: the page finished and its script reports the
	 * document's scroll width, this many columns of the page style (one page each; the right
	 * padding of the last column, 30 px, is not part of it).
	 */
	static void pageLoaded(WebView view, int pages, int pageWidth) {
		ShadowWebView web = shadowOf(view);
		web.getWebViewClient().onPageFinished(view, web.getLastLoadDataWithBaseURL().baseUrl);
		web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("countdone~" + chapterOf(view) + "~" + (pages * pageWidth - 30),
				"", 0, ConsoleMessage.MessageLevel.DEBUG));
		idle();
	}

	/**
	 * Lays out the shown chapter and, as the reader then counts the pages of the whole book in its
	 * hidden counting WebView, each chapter in turn: chapter i is pages[i] pages wide.
	 */
	static void layOut(EpubReaderActivity reader, int... pages) throws Exception {
		EpubEbookRender page = reader.mEpubRender;
		int width = page.getBookViewWidth();
		List<String> chapters = new ArrayList<String>();
		for (ChapterSpine c : EpubReaderActivity.mBookInfo.getChapters()) {
			chapters.add(c.mPath);
		}
		for (int i = 0; i < chapters.size(); i++) {
			chapterPages.put(chapters.get(i), pages[i]);
		}
		answerLoads(reader);
		Field f = EpubEbookRender.class.getDeclaredField("pageCounter");
		f.setAccessible(true);
		WebView counter = (WebView) f.get(page);
		for (int i = 0; i < chapters.size() && shadowOf(counter).getLastLoadDataWithBaseURL() != null; i++) {
			assertEquals(chapters.get(i), chapterOf(counter));
			pageLoaded(counter, pages[i], width);
		}
		frames(reader);
	}

	/** Measures and lays out a view on the screen of the test's qualifiers. */
	static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 1280, 800);
		// the host's WebView takes the frame its parent gives it (Robolectric's keeps none)
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				frame(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private static void frame(View v) {
		if (v instanceof WebView) {
			v.setLeft(0);
			v.setTop(0);
			v.setRight(v.getMeasuredWidth());
			v.setBottom(v.getMeasuredHeight());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				frame(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** A tap at (x, y) on the page, then the screen's frames until the page turn has run. */
	static void tap(EpubReaderActivity reader, int x, int y) {
		layout(reader.getWindow().getDecorView());
		long t = SystemClock.uptimeMillis();
		touch(reader, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		touch(reader, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		layout(reader.getWindow().getDecorView()); // a page view the reader put on screen is laid out before its chapter has loaded
		answerLoads(reader);
		frames(reader);
	}

	/** The engine lays out each chapter the reader's two page views were given since it last looked. */
	static void answerLoads(EpubReaderActivity reader) {
		for (EpubEbookRender v : new EpubEbookRender[] {reader.mEpubRender, reader.mBackgroudEpubRender}) {
			ShadowWebView.LoadDataWithBaseURL load = shadowOf(v).getLastLoadDataWithBaseURL();
			if (load != null && answered.add(load)) {
				pageLoaded(v, chapterPages.get(chapterOf(v)), v.getBookViewWidth());
			}
		}
	}

	static void touch(EpubReaderActivity reader, MotionEvent e) {
		reader.mReaderTouchListener.onTouch(reader.mEpubRender, e);
	}

	/** Draws the page frame by frame, as the screen does while it is invalidated, for a second of the app's clock. */
	static void frames(EpubReaderActivity reader) {
		EpubEbookRender page = reader.mEpubRender;
		layout(reader.getWindow().getDecorView());
		Canvas canvas = new Canvas(Bitmap.createBitmap(
				Math.max(1, page.getWidth()), Math.max(1, page.getHeight()), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			page.computeScroll();
			page.draw(canvas);
		}
		idle();
	}

	/** Starts the app, taps the book with this title on the shelf and opens the reader it starts, once its first chapter is shown. */
	static ActivityController<EpubReaderActivity> openBook(String title) throws Exception {
		return readFromShelf(openShelf(), title);
	}

	static ActivityController<EpubReaderActivity> readFromShelf(BookShelfActivity shelf, String title) throws Exception {
		GridView grid = shelf.findViewById(R.id.bookshelf_content_gridview);
		int pos = titles(shelf).indexOf(title);
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		Intent read = started(EpubReaderActivity.class.getName());
		assertNotNull("the shelf opens the reader", read);
		ActivityController<EpubReaderActivity> screen = Robolectric.buildActivity(EpubReaderActivity.class, read).setup();
		EpubReaderActivity reader = screen.get();
		waitFor(() -> reader.mEpubRender != null && shadowOf(reader.mEpubRender).getLastLoadDataWithBaseURL() != null);
		return screen;
	}

}
