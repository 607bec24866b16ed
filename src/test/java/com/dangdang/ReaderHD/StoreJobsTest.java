package com.dangdang.ReaderHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dangdang.ReaderHD.activity.BookResListActivity;
import com.dangdang.ReaderHD.activity.BookStoreActivity;
import com.dangdang.ReaderHD.activity.BookStoreCategroyActivity;
import com.dangdang.ReaderHD.activity.BookStoreHomeActivity;
import com.dangdang.ReaderHD.activity.BookStorePapersActivity;
import com.dangdang.ReaderHD.activity.BookStoreSearchActivity;
import com.dangdang.ReaderHD.activity.BookStoreTopActivity;
import com.dangdang.ReaderHD.adapter.BaseGridAdapter;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.fragment.BookCategoryListFragment;
import com.dangdang.ReaderHD.fragment.BookListFragment;
import com.dangdang.ReaderHD.fragment.BookPaperListFragment;
import com.dangdang.ReaderHD.domain.SingleCategory;
import com.dangdang.ReaderHD.uiframework.MGridView;
import com.dangdang.ReaderHD.uiframework.SortTab;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.zxing.client.android.CaptureActivity;

/**
 * The store browsing and search jobs as a user runs them from the shelf's store button, against the
 * stub store server: one test a job, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StoreJobsTest extends JobTestSupport {

	/** The search query lives in statics of BaseActivity: each test starts as a fresh app does. */
	@Before
	public void freshSearchState() {
		BaseActivity.mKeyGlobal = "";
		BaseActivity.mBookTypeFlag = 0;
		BaseActivity.mBarCodeFlag = 0;
	}

	/** The store opens on its home: banner, notice, editor's picks, free books, time-limited offers; refresh loads them again. */
	@Test
	public void storeHomeShowsColumnsAndRefreshReloads() throws Exception {
		BookStoreActivity store = openStore();
		BookStoreHomeActivity home = (BookStoreHomeActivity) leaf(store);
		waitFor(() -> names(home, R.id.bs_home_free_list).size() > 0);

		assertEquals(List.of("山河故人", "长夜行舟", "丝路简史"), names(home, R.id.bs_home_recommend_list));
		assertEquals(List.of("长夜行舟", "星星的温度"), names(home, R.id.bs_home_free_list));
		assertEquals("免费", item(home, R.id.bs_home_free_list, 0).get("book_price"));
		// two time-limited books fill the two slots: limited price and the struck-through original
		assertEquals("宋朝的一天", text(home, R.id.bs_book_name));
		assertEquals("¥12.00", text(home, R.id.bs_book_limit_price));
		assertEquals("¥24.00", text(home, R.id.bs_book_price));
		assertEquals("细胞里的城市", text(home, R.id.bs_book_name_right));
		assertEquals("限时抢购", text(home, R.id.time_limit_text));
		assertEquals("《山河故人》一个小镇三代人的故事。", text(home, R.id.notifytext));
		// one banner a column of the e-book home
		ViewGroup dots = (ViewGroup) home.findViewById(R.id.gallery_point_linear);
		assertEquals(3, dots.getChildCount());

		// the server's lists change; refresh (the bar's left button) asks again. More than two
		// time-limited books no longer fit the two slots: they go to a scrolling list instead
		JSONObject book = book("细胞里的城市");
		JSONObject third = book("丝路简史");
		book.getJSONArray("columns").put("recommend");
		third.getJSONArray("columns").put("time_limit");
		try {
			home.findViewById(R.id.btn_action_bar_back).performClick();
			waitFor(() -> names(home, R.id.bs_home_recommend_list).size() == 4);
			assertEquals(List.of("山河故人", "长夜行舟", "丝路简史", "细胞里的城市"), names(home, R.id.bs_home_recommend_list));
			assertEquals(List.of("宋朝的一天", "丝路简史", "细胞里的城市"), names(home, R.id.bs_home_limit_list));
			assertEquals(View.VISIBLE, home.findViewById(R.id.bs_home_limit_list).getVisibility());
			assertEquals(View.GONE, home.findViewById(R.id.book_store_popular_left).getVisibility());
		} finally {
			JSONArray columns = book.getJSONArray("columns");
			columns.remove(columns.length() - 1);
			columns = third.getJSONArray("columns");
			columns.remove(columns.length() - 1);
		}
	}

	/** The category tab shows the recommended categories; the type popup walks e-book and paper categories down to a sorted list. */
	@Test
	public void categoriesPopupListsAndSortsCategoryBooks() throws Exception {
		BookStoreActivity store = openStore();
		BookStoreCategroyActivity page = (BookStoreCategroyActivity) tab(store, R.id.bookstore_button_category);
		BaseGridAdapter<?> recommended = grid(page, BookCategoryListFragment.class);
		waitFor(() -> recommended.getData() != null && recommended.getData().size() > 0);
		List<String> names = new ArrayList<String>();
		for (Object o : recommended.getData()) {
			SingleCategory.SingleCategoryBook c = (SingleCategory.SingleCategoryBook) o;
			names.add(c.name + c.count + c.bookName);
		}
		// each e-book category without sub-categories, with its book count and its best-rated book
		assertEquals(List.of("小说2山河故人", "历史2宋朝的一天", "科普2细胞里的城市"), names);

		// the bar's category button opens the type popup: 推荐分类, 电子书, 纸书
		page.findViewById(R.id.btn_action_bar_back).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView types = popup.getContentView().findViewById(R.id.category_types_listview);
		assertEquals(List.of("推荐分类", "电子书", "纸书"), rows(types));
		clickRow(types, 1);
		waitFor(() -> rows(types).contains("文学"));
		assertEquals(List.of("全部", "文学", "科技"), rows(types));
		clickRow(types, 1);
		waitFor(() -> rows(types).contains("小说"));
		assertEquals(List.of("全部", "小说", "历史"), rows(types));
		clickRow(types, 2);
		BaseGridAdapter<?> books = grid(page, BookListFragment.class);
		waitFor(() -> books.getData() != null && books.getData().size() > 0);
		assertTrue(!popup.isShowing());
		assertEquals("<电子书 - 历史>共2条", text(page, R.id.books_title_desc));
		// most sold first; then by time, by price (down, then up on a second tap)
		assertEquals(List.of("宋朝的一天", "丝路简史"), bookNames(books));
		SortTab sort = page.findViewById(R.id.books_sorttab);
		sort.getChildAt(1).performClick();
		waitFor(() -> bookNames(books).equals(List.of("丝路简史", "宋朝的一天")));
		assertEquals(List.of("丝路简史", "宋朝的一天"), bookNames(books));
		sort.getChildAt(3).performClick();
		waitFor(() -> bookNames(books).equals(List.of("宋朝的一天", "丝路简史")));
		assertEquals(List.of("宋朝的一天", "丝路简史"), bookNames(books));
		sort.getChildAt(3).performClick();
		waitFor(() -> bookNames(books).equals(List.of("丝路简史", "宋朝的一天")));
		assertEquals(List.of("丝路简史", "宋朝的一天"), bookNames(books));

		// back up to the first level, then all paper books (纸书 / 全部): the books of its sub-categories
		page.findViewById(R.id.btn_action_bar_back).performClick();
		popup.getContentView().findViewById(R.id.category_types_backbtn).performClick();
		popup.getContentView().findViewById(R.id.category_types_backbtn).performClick();
		idle();
		assertEquals(List.of("推荐分类", "电子书", "纸书"), rows(types));
		clickRow(types, 2);
		waitFor(() -> rows(types).contains("生活艺术"));
		clickRow(types, 0);
		waitFor(() -> bookNames(books).size() == 4);
		assertEquals(List.of("家常菜一百道", "水彩入门", "旅行手账", "山河故人(纸书)"), bookNames(books));
		assertEquals("<纸书 - 全部>共4条", text(page, R.id.books_title_desc));
	}

	/** The ranking tab: e-book attention and ranking lists, then the paper best-seller, rating and new-book lists. */
	@Test
	public void rankingTabsListTheirRankings() throws Exception {
		BookStoreActivity store = openStore();
		BookStoreTopActivity page = (BookStoreTopActivity) tab(store, R.id.bookstore_button_top);
		BaseGridAdapter<?> ebooks = grid(page, BookListFragment.class);
		waitFor(() -> bookNames(ebooks).size() > 0);
		// attention: the editor's picks, most sold first
		assertEquals(List.of("山河故人", "长夜行舟", "丝路简史"), bookNames(ebooks));
		// the sales, download and comment rankings (columns 187, 185, 186): most sold, downloaded, reviewed first
		View second = page.findViewById(R.id.top_second_tab_ebook);
		List<List<String>> rankings = List.of(List.of("宋朝的一天", "山河故人", "细胞里的城市", "长夜行舟", "丝路简史", "星星的温度"),
				List.of("星星的温度", "长夜行舟", "山河故人", "宋朝的一天", "细胞里的城市", "丝路简史"),
				List.of("宋朝的一天", "山河故人", "细胞里的城市", "星星的温度", "长夜行舟", "丝路简史"));
		for (int tab = 1; tab <= 3; tab++) {
			List<String> ranking = rankings.get(tab - 1);
			tap(second, tab * 130 + 60, 10);
			waitFor(() -> bookNames(ebooks).equals(ranking));
			assertEquals(ranking, bookNames(ebooks));
		}

		// paper books: best-sellers (most sold), by rating (then reviews), new books (newest)
		tap(page.findViewById(R.id.top_first_tab), 200, 10);
		BaseGridAdapter<?> papers = grid(page, BookPaperListFragment.class);
		waitFor(() -> bookNames(papers).size() == 4);
		assertEquals(List.of("家常菜一百道", "水彩入门", "旅行手账", "山河故人(纸书)"), bookNames(papers));
		View paperTabs = page.findViewById(R.id.top_second_tab_paper);
		tap(paperTabs, 130 + 60, 10);
		waitFor(() -> bookNames(papers).size() == 4 && bookNames(papers).get(0).equals("水彩入门"));
		assertEquals(List.of("水彩入门", "家常菜一百道", "山河故人(纸书)", "旅行手账"), bookNames(papers));
		View first = papers.getView(0, null, null);
		assertEquals("64条评论", text(first, R.id.single_book_totalreview));
		assertEquals("￥46.00", text(first, R.id.single_book_price));
		tap(paperTabs, 2 * 130 + 60, 10);
		waitFor(() -> bookNames(papers).size() == 4 && bookNames(papers).get(0).equals("旅行手账"));
		assertEquals(List.of("旅行手账", "山河故人(纸书)", "家常菜一百道", "水彩入门"), bookNames(papers));
	}

	/** Keyword search from the store's search bar: e-book and paper matches, sorted as chosen; no match, empty keyword. */
	@Test
	public void keywordSearchFindsSortsAndRefusesEmpty() throws Exception {
		BookStoreActivity store = openStore();
		Activity home = leaf(store);
		// an empty keyword is refused with a prompt, and no search page opens
		home.findViewById(R.id.btn_action_bar_search).performClick();
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		assertTrue(leaf(store) instanceof BookStoreHomeActivity);

		((EditText) home.findViewById(R.id.edit_action_bar_search)).setText("陈默");
		home.findViewById(R.id.btn_action_bar_search).performClick();
		BookStoreSearchActivity search = (BookStoreSearchActivity) leaf(store);
		BaseGridAdapter<?> found = results(search);
		waitFor(() -> bookNames(found).size() >= 2);
		// the author's e-books, most sold first; then by time (newest first)
		assertEquals(List.of("宋朝的一天", "丝路简史"), bookNames(found));
		assertEquals("<陈默>电子书共2条", text(search, R.id.bookstore_search_result));
		((SortTab) search.findViewById(R.id.bookstore_search_books_sorttab)).getChildAt(1).performClick();
		waitFor(() -> bookNames(found).equals(List.of("丝路简史", "宋朝的一天")));
		assertEquals(List.of("丝路简史", "宋朝的一天"), bookNames(found));

		// the switch button searches paper books instead: none by this author
		search.findViewById(R.id.bookstore_change_ebook_paperbook).performClick();
		waitFor(() -> text(search, R.id.bookstore_search_result).contains("纸书"));
		assertEquals(List.of(), bookNames(found));
		assertEquals("<陈默>纸书共0条", text(search, R.id.bookstore_search_result));

		// a new keyword on the search page: the paper book whose title matches
		((EditText) search.findViewById(R.id.edit_action_bar_search)).setText("山河");
		search.findViewById(R.id.btn_action_bar_search).performClick();
		waitFor(() -> bookNames(found).size() == 1);
		assertEquals(List.of("山河故人(纸书)"), bookNames(found));
		assertEquals("<山河>纸书共1条", text(search, R.id.bookstore_search_result));

		// the keyword is sent whole, "&" included: no book matches it
		((EditText) search.findViewById(R.id.edit_action_bar_search)).setText("山河&x");
		search.findViewById(R.id.btn_action_bar_search).performClick();
		waitFor(() -> text(search, R.id.bookstore_search_result).startsWith("<山河&x>"));
		assertEquals("<山河&x>纸书共0条", text(search, R.id.bookstore_search_result));
		assertEquals(List.of(), bookNames(found));
	}

	/** ISBN search: typed in the barcode dialog (an empty one refused), or returned by the scanner. */
	@Test
	public void isbnSearchTypedOrScanned() throws Exception {
		BookStoreActivity store = openStore();
		Activity home = leaf(store);
		Dialog dialog = barcodeDialog(home);
		dialog.findViewById(R.id.barcode_search_btn).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.barcode_null_tip).getVisibility());
		assertTrue(leaf(store) instanceof BookStoreHomeActivity);

		((EditText) dialog.findViewById(R.id.input_barcode_edittext)).setText("9787111000031");
		dialog.findViewById(R.id.barcode_search_btn).performClick();
		assertTrue(!dialog.isShowing());
		BookStoreSearchActivity search = (BookStoreSearchActivity) leaf(store);
		BaseGridAdapter<?> found = results(search);
		waitFor(() -> bookNames(found).size() == 1);
		assertEquals(List.of("水彩入门"), bookNames(found));
		assertEquals("<9787111000031>纸书共1条", text(search, R.id.bookstore_search_result));

		// on the search page the scan button clears the results; the scanner's code searches again in
		// place, a cancelled scan searches nothing
		CaptureActivity.sCodeToReturn = null;
		scan(store, barcodeDialog(search));
		idle();
		assertEquals(List.of(), bookNames(found));
		CaptureActivity.sCodeToReturn = "9787111000017";
		try {
			scan(store, barcodeDialog(search));
			waitFor(() -> bookNames(found).size() == 1);
		} finally {
			CaptureActivity.sCodeToReturn = null;
		}
		assertEquals(List.of("家常菜一百道"), bookNames(found));
		assertEquals("<9787111000017>纸书共1条", text(search, R.id.bookstore_search_result));
		assertTrue(leaf(store) == search);
	}

	/** A photo of a cover from the camera app goes to the recognition service; its book is searched by name. */
	@Test
	public void coverPhotoSearchFindsBookByItsName() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		BookStoreActivity store = openStore();
		Activity home = leaf(store);

		// a picture that is no catalogue cover is not recognised
		takePhoto(store, home, "not a cover".getBytes());
		waitFor(() -> "没有识别出封面，请重新拍摄".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("没有识别出封面，请重新拍摄", ShadowToast.getTextOfLatestToast());
		assertTrue(leaf(store) instanceof BookStoreHomeActivity);

		// the cover of 水彩入门 as the store serves it: recognised, then searched among paper books by its name
		byte[] cover;
		try (java.io.InputStream in = new java.net.URL(server.base + "/cover/" + book("水彩入门").getString("productId") + "_l.jpg").openStream()) {
			cover = in.readAllBytes();
		}
		takePhoto(store, home, cover);
		waitFor(() -> leaf(store) instanceof BookStoreSearchActivity);
		BookStoreSearchActivity search = (BookStoreSearchActivity) leaf(store);
		BaseGridAdapter<?> found = results(search);
		waitFor(() -> bookNames(found).size() == 1);
		assertEquals(List.of("水彩入门"), bookNames(found));
		assertEquals("<水彩入门>纸书共1条", text(search, R.id.bookstore_search_result));
	}

	/** The paper-book home (时尚生活 tab): banners, editor's picks, new books, attention list. */
	@Test
	public void paperHomeShowsItsLists() throws Exception {
		BookStoreActivity store = openStore();
		BookStorePapersActivity papers = (BookStorePapersActivity) tab(store, R.id.bookstore_button_papers);
		waitFor(() -> names(papers, R.id.bs_paper_home_guesslist).size() > 0);
		assertEquals(List.of("家常菜一百道", "水彩入门"), names(papers, R.id.bs_home_sale_list));
		assertEquals(List.of("旅行手账", "山河故人(纸书)", "家常菜一百道"), names(papers, R.id.bs_home_newbook_list));
		assertEquals(List.of("山河故人", "长夜行舟", "丝路简史"), names(papers, R.id.bs_paper_home_guesslist));
		assertEquals("¥28.00", item(papers, R.id.bs_home_sale_list, 0).get("book_price"));
		assertEquals(3, ((ViewGroup) papers.findViewById(R.id.gallery_point_linear)).getChildCount());
	}

	/** A banner opens its list: an e-book home banner its column, a paper home banner its content list. */
	@Test
	public void bannerOpensItsBookList() throws Exception {
		BookStoreActivity store = openStore();
		Activity home = leaf(store);
		waitFor(() -> home.findViewById(R.id.image_wall_gallery) != null);
		AdapterView<?> gallery = home.findViewById(R.id.image_wall_gallery);
		gallery.performItemClick(null, 1, 1);
		BookResListActivity list = (BookResListActivity) openedList(store);
		assertEquals("免费图书", text(list, R.id.title));
		BaseGridAdapter<?> books = grid(list, BookListFragment.class);
		waitFor(() -> bookNames(books).size() == 2);
		assertEquals(List.of("长夜行舟", "星星的温度"), bookNames(books));

		Activity papers = tab(store, R.id.bookstore_button_papers);
		waitFor(() -> papers.findViewById(R.id.image_wall_gallery) != null);
		((AdapterView<?>) papers.findViewById(R.id.image_wall_gallery)).performItemClick(null, 0, 0);
		BookResListActivity paperList = (BookResListActivity) openedList(store);
		assertEquals("编辑推荐", text(paperList, R.id.title));
		BaseGridAdapter<?> paperBooks = grid(paperList, BookListFragment.class);
		waitFor(() -> bookNames(paperBooks).size() == 2);
		assertEquals(List.of("家常菜一百道", "水彩入门"), bookNames(paperBooks));

		// a link banner opens its page
		((AdapterView<?>) papers.findViewById(R.id.image_wall_gallery)).performItemClick(null, 2, 2);
		idle();
		Intent page = started(Intent.ACTION_VIEW);
		assertNotNull("the banner's page is opened", page);
		assertEquals(server.base + "/event/paper_event.html", page.getDataString());
	}

	/** A search the server refuses (an ISBN that is no ISBN) shows the no-result prompt with the code. */
	@Test
	public void refusedIsbnSearchShowsNoResultPrompt() throws Exception {
		BookStoreActivity store = openStore();
		Dialog dialog = barcodeDialog(leaf(store));
		((EditText) dialog.findViewById(R.id.input_barcode_edittext)).setText("97871");
		dialog.findViewById(R.id.barcode_search_btn).performClick();
		BookStoreSearchActivity search = (BookStoreSearchActivity) leaf(store);
		waitFor(() -> text(search, R.id.bookstore_search_result).length() > 0);
		assertEquals("没有找到条形码为“97871”的图书", text(search, R.id.bookstore_search_result));
		assertEquals(List.of(), bookNames(results(search)));
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * The list page a banner pushed into the tab; it asks for its books when its slide-in ends. The
	 * slide is stepped to its end here as the frames that draw it would.
	 */
	static Activity openedList(BookStoreActivity store) {
		idle();
		Activity page = leaf(store);
		android.view.animation.Animation slide = page.getWindow().getDecorView().getAnimation();
		if (slide != null && !slide.hasEnded()) {
			long now = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
			slide.getTransformation(now, new android.view.animation.Transformation());
			slide.getTransformation(now + slide.getDuration() + 1, new android.view.animation.Transformation());
		}
		idle();
		return page;
	}

	/**
	 * The host's media store as far as a file:// picture address needs it: Android hands such an
	 * address to the camera as the media scanner names it (here: the same file).
	 */
	public static class MediaScanner extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The camera entry of the other-search popup: the camera app (the host's) saves the picture where asked and returns OK. */
	static void takePhoto(BookStoreActivity store, Activity page, byte[] picture) throws Exception {
		page.findViewById(R.id.other_search_type).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.camera_search_img).performClick();
		ShadowActivity.IntentForResult started = shadowOf(store).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		java.nio.file.Files.write(new java.io.File(out.getPath()).toPath(), picture);
		shadowOf(store).receiveResult(started.intent, Activity.RESULT_OK, null);
	}

	/** The bar's other-search button, then the barcode entry of its popup: the barcode dialog. */
	static Dialog barcodeDialog(Activity page) {
		page.findViewById(R.id.other_search_type).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.barcode_search_img).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** The dialog's scan button: the store starts the scanner, whose result comes back to the store. */
	static void scan(BookStoreActivity store, Dialog dialog) {
		dialog.findViewById(R.id.barcode_isbn_scan_btn).performClick();
		ShadowActivity.IntentForResult started = shadowOf(store).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		shadowOf(store).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	static BaseGridAdapter<?> results(BookStoreSearchActivity search) {
		return (BaseGridAdapter<?>) ((MGridView) search.findViewById(R.id.search_result_gridview)).getAdapter();
	}

	/** The catalogue's book of that title. */
	static JSONObject book(String title) throws Exception {
		JSONArray books = server.catalog.getJSONArray("books");
		for (int i = 0; i < books.length(); i++) {
			if (books.getJSONObject(i).getString("title").equals(title)) {
				return books.getJSONObject(i);
			}
		}
		throw new AssertionError(title);
	}

	/** A finger tap at (x, y) of a view that picks by touch. */
	static void tap(View v, float x, float y) {
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps a store tab and lets its slide finish; returns the page it shows. */
	static Activity tab(BookStoreActivity store, int button) {
		store.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return leaf(store);
	}

	/** The grid adapter of the page's fragment of that class. */
	static BaseGridAdapter<?> grid(Activity page, Class<?> fragment) {
		for (android.app.Fragment f : page.getFragmentManager().getFragments()) {
			if (fragment.isInstance(f)) {
				return (BaseGridAdapter<?>) ((MGridView) f.getView().findViewById(R.id.books_gridview)).getAdapter();
			}
		}
		throw new AssertionError("no " + fragment);
	}

	static List<String> bookNames(BaseGridAdapter<?> grid) {
		List<String> out = new ArrayList<String>();
		for (Object o : grid.getData() == null ? List.of() : grid.getData()) {
			out.add(((SingleBook) o).bookName);
		}
		return out;
	}

	/** The texts of a list's rows as its adapter builds them. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.add(((TextView) row.findViewById(R.id.category_types_item_name)).getText().toString());
		}
		return out;
	}

	static void clickRow(ListView list, int i) {
		list.getAdapter().getView(i, null, list).performClick();
	}

	@SuppressWarnings("unchecked")
	static HashMap<String, Object> item(Activity a, int list, int i) {
		return (HashMap<String, Object>) ((android.widget.AdapterView<?>) a.findViewById(list)).getAdapter().getItem(i);
	}

	/** Book names in a home list's adapter. */
	static List<String> names(Activity a, int list) {
		Adapter ad = ((android.widget.AdapterView<?>) a.findViewById(list)).getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			Object o = ad.getItem(i);
			if (o instanceof HashMap) {
				out.add((String) ((HashMap<?, ?>) o).get("book_name"));
			}
		}
		return out;
	}
}
