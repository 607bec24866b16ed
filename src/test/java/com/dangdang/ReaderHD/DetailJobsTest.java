package com.dangdang.ReaderHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.activity.BookShelfActivity;
import com.dangdang.ReaderHD.activity.BookStoreDetailActivity;
import com.dangdang.ReaderHD.activity.BookStoreShopCartPayActivity;
import com.dangdang.ReaderHD.domain.SingleBook;
import com.dangdang.ReaderHD.service.NewBookOpenAccessService;
import com.dangdang.ReaderHD.service.ShelfBookStoreService;
import com.dangdang.ReaderHD.uiframework.StarRate;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DROSUtility;
import com.dangdang.ReaderHD.utils.DangdangConfig;
import com.dangdang.ReaderHD.utils.DownloadBookHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.DetailArea;
import stubserver.PersonalArea;

/**
 * The book-detail jobs as a user runs them on BookStoreDetailActivity
 * opened on its own (EXTERNAL, as the shelf's recommendation strip opens it) against the stub store
 * server: one test a job, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = {DetailJobsTest.RealTabHost.class, DetailJobsTest.RealTabSpec.class})
public class DetailJobsTest extends JobTestSupport {

	/**
	 * Robolectric's own TabHost shadow looks the tab strip up in the activity (not yet holding a
	 * fragment's view while it is made) and keeps tabs to itself; the paper book's info tabs run
	 * Android's real TabHost instead.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** 宋朝的一天 by 陈默: a priced e-book with a trial. */
	private static final String PRICED = "1900100003";
	/** 长夜行舟: a free e-book. */
	private static final String FREE = "1900100002";
	/** 山河故人: an e-book whose paper edition is 23002004. */
	private static final String WITH_PAPER = "1900100001";

	/** Each test is a fresh install in a new process: singletons holding the last test's context are dropped. */
	@Before
	public void newProcess() throws Exception {
		dropSingletons(ShelfBookStoreService.class, DownloadBookHandle.class, ConfigManager.class, NewBookOpenAccessService.class);
	}

	/**
	 * A book of the shelf's recommendation strip opens on its own and shows the server's
	 * title, author, price, score, description and cover, with trial / buy now / add to cart; a free
	 * e-book offers "get free", an owned one "download the full book".
	 */
	@Test
	public void ebookDetailFromShelfStripWithButtonsThatFit() throws Exception {
		Activity main = Robolectric.buildActivity(DDMain.class).setup().get();
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		ViewGroup strip = shelf.findViewById(R.id.bookshelf_recommend_layout);
		waitFor(() -> strip.getChildCount() == 3);
		strip.getChildAt(1).performClick();
		BookStoreDetailActivity detail = open(shadowOf(shelf).getNextStartedActivity());

		assertEquals("宋朝的一天", text(detail, R.id.item_book_name));
		assertEquals("作者：陈默", text(detail, R.id.item_book_author));
		assertEquals("¥12.00", text(detail, R.id.item_ebook_price));
		assertEquals("¥24.00", text(detail, R.id.item_paper_price));
		assertEquals("从清晨到深夜，看一座城的日常。", text(detail, R.id.item_book_describe));
		assertEquals(5, ((StarRate) detail.findViewById(R.id.book_datail_stars)).getStar());
		ImageView cover = detail.findViewById(R.id.book_datail_cover);
		waitFor(() -> cover.getTag().equals(cover.getContentDescription()));
		assertEquals(server.base + "/cover/" + PRICED + "_l.jpg", cover.getContentDescription());
		assertEquals(View.GONE, detail.findViewById(R.id.bs_bookinfo_paper_title).getVisibility());
		assertButtons(detail, true, 4, true); // trial, buy now, add to cart

		BookStoreDetailActivity free = open(FREE);
		assertEquals("免费", text(free, R.id.item_ebook_price));
		assertButtons(free, true, 3, false); // trial, get free

		login("reader26", PRICED);
		assertButtons(open(PRICED), false, 1, false); // download the full book
	}

	/** Paper side: the e-book's paper edition shows the paper price, stock and add-to-cart. */
	@Test
	public void paperEditionOfAnEbook() throws Exception {
		BookStoreDetailActivity detail = open(WITH_PAPER);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.bs_bookinfo_paper_title).getVisibility());
		detail.findViewById(R.id.bs_bookinfo_paper_title).performClick();
		waitFor(() -> "山河故人(纸书)".equals(text(detail, R.id.item_book_name)));
		assertEquals("山河故人(纸书)", text(detail, R.id.item_book_name));
		assertEquals("¥26.00", text(detail, R.id.item_ebook_price));
		assertEquals("¥32.00", text(detail, R.id.item_paper_price));
		assertEquals("ISBN：9787111000048", text(detail, R.id.item_book_ISBN));
		assertEquals(app().getString(R.string.bs_detail_paper_have), text(detail, R.id.tip_text));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.paper_datail_relevant).getVisibility());
		ViewGroup pages = detail.findViewById(R.id.paper_datail);
		idle();
		assertTrue(onScreen(pages.getChildAt(0)));
		assertFalse(onScreen(pages.getChildAt(1)));
		View add = detail.findViewById(R.id.one_key_buy);
		assertEquals(2, add.getTag());
		assertEquals(View.GONE, detail.findViewById(R.id.buy_button).getVisibility());

		// the paper book's own page: it has no e-book edition, so only its tab shows
		BookStoreDetailActivity paper = open("23002001");
		assertEquals("家常菜一百道", text(paper, R.id.item_book_name));
		assertEquals(View.GONE, paper.findViewById(R.id.bs_bookinfo_ebook_title).getVisibility());
	}

	/**
	 * The comments tab lists the server's comments newest first, a page of 8 at a time,
	 * the next page when the list reaches its end; a tap shows a comment's full text.
	 */
	@Test
	public void commentsPagedAndReadInFull() throws Exception {
		List<JSONObject> comments = new CopyOnWriteArrayList<JSONObject>();
		for (int i = 1; i <= 10; i++) {
			comments.add(new JSONObject().put("title", "评论" + i).put("content", "第" + i + "条评论的全文，说这本书很好读。")
					.put("score", 5).put("creation_date", "2012-03-" + (10 + i) + " 10:00:00"));
		}
		server.comments.put(PRICED, comments);
		try {
			BookStoreDetailActivity detail = open(PRICED);
			ListView list = detail.findViewById(R.id.comment_listview);
			waitFor(() -> data(list).size() == 8);
			// the comments show alone at first; the info tab shows the book's info in their place
			ViewGroup pages = detail.findViewById(R.id.ebook_datail);
			assertTrue(onScreen(pages.getChildAt(0)));
			assertFalse(onScreen(pages.getChildAt(1)));
			detail.findViewById(R.id.ebook_book_info).performClick();
			idle();
			assertFalse(onScreen(pages.getChildAt(0)));
			assertTrue(onScreen(pages.getChildAt(1)));
			detail.findViewById(R.id.ebook_comment_new).performClick();
			idle();
			assertTrue(onScreen(list));
			assertEquals("评论10", data(list).get(0).bookName);
			assertEquals(9, list.getAdapter().getCount()); // the loading row asks for more

			list.getAdapter().getView(8, null, list);
			waitFor(() -> data(list).size() == 10);
			assertEquals("评论1", data(list).get(9).bookName);
			assertEquals(10, list.getAdapter().getCount());

			View row = list.getAdapter().getView(9, null, list);
			list.getOnItemClickListener().onItemClick(list, row, 9, 9);
			Dialog full = ShadowDialog.getLatestDialog();
			assertTrue(full.isShowing());
			assertEquals("第1条评论的全文，说这本书很好读。", ((TextView) full.findViewById(R.id.bs_detail_info)).getText().toString());
		} finally {
			server.comments.remove(PRICED);
		}
	}

	/**
	 * The author's other works (e-books found by the author's name) and, for a paper book,
	 * the books bought in the same orders; a tap opens that book's own page.
	 */
	@Test
	public void authorsOtherWorksAndBoughtTogether() throws Exception {
		BookStoreDetailActivity detail = open(PRICED);
		detail.findViewById(R.id.ebook_other_works).performClick();
		idle();
		ListView works = detail.findViewById(R.id.book_detail_list);
		waitFor(() -> works.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("宋朝的一天", "丝路简史"), names(works));
		works.getOnItemClickListener().onItemClick(works, null, 1, 1);
		Intent next = shadowOf(app()).getNextStartedActivity();
		BookStoreDetailActivity.BookInfoObject book = (BookStoreDetailActivity.BookInfoObject) next.getSerializableExtra("book_object");
		assertEquals("1900100004", book.mHashMap.get("productId"));
		assertEquals(DangdangConfig.FromStyle.EXTERNAL, book.mHashMap.get("fromModle"));

		PersonalArea personal = server.area(PersonalArea.class);
		server.orders.put("reader28", new CopyOnWriteArrayList<JSONObject>(Arrays.asList(
				personal.order("A1", new String[] {"23002004", "23002003"}, new int[] {1, 1}, 500, "1", "0", null),
				personal.order("A2", new String[] {"23002001", "23002004", "23002003"}, new int[] {1, 1, 1}, 500, "1", "0", null))));
		try {
			BookStoreDetailActivity paper = open("23002004");
			paper.findViewById(R.id.paper_also_buy_more).performClick();
			idle();
			ListView also = paper.findViewById(R.id.book_detail_list);
			waitFor(() -> also.getAdapter().getCount() == 2);
			assertEquals(Arrays.asList("水彩入门", "家常菜一百道"), names(also));
		} finally {
			server.orders.remove("reader28");
		}
	}

	/** Logged out, "favourite" asks for login first; logged in it is kept once, a second time is refused. */
	@Test
	public void addToFavouritesAfterLogin() throws Exception {
		BookStoreDetailActivity detail = open(PRICED);
		detail.findViewById(R.id.add_favorites_btn).performClick();
		Intent login = shadowOf(app()).getNextStartedActivity();
		assertEquals(BookPersonalActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("login", login.getStringExtra("key_personal"));

		login("reader29");
		detail.findViewById(R.id.add_favorites_btn).performClick();
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		JSONArray favs = server.area(PersonalArea.class).getFavList(tokenOf("reader29")).getJSONArray("favoriteList");
		assertEquals(1, favs.length());
		assertEquals(PRICED, favs.getJSONObject(0).getString("product_id"));

		detail.findViewById(R.id.add_favorites_btn).performClick();
		waitFor(() -> "我的收藏中已经有相同商品".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("我的收藏中已经有相同商品", ShadowToast.getTextOfLatestToast());
	}

	/** "get free" gives the user the free e-book and offers to download it in full. */
	@Test
	public void claimAFreeEbook() throws Exception {
		login("reader30");
		BookStoreDetailActivity detail = open(FREE);
		detail.findViewById(R.id.one_key_buy).performClick();
		waitFor(() -> Integer.valueOf(1).equals(detail.findViewById(R.id.one_key_buy).getTag()));
		assertTrue(server.bought.get("reader30").contains(FREE));
		assertButtons(detail, false, 1, false);
		Dialog download = ShadowDialog.getLatestDialog();
		assertTrue(download.isShowing());
		String info = ((TextView) download.findViewById(R.id.dialog_content_tip)).getText().toString();
		assertTrue(info, info.startsWith("全本文件大小为") && info.endsWith("MB"));
	}

	/** "add to cart" puts the book in the user's cart on the server and counts it on the badge; the same book twice is refused. */
	@Test
	public void addToCartCountsOnTheBadge() throws Exception {
		login("reader31");
		BookStoreDetailActivity detail = open(PRICED);
		detail.findViewById(R.id.buy_button).performClick();
		waitFor(() -> DROSUtility.getBroughtPrompt() == 1);
		assertEquals(app().getString(R.string.bs_detail_add_shopcar_suc), ShadowToast.getTextOfLatestToast());
		String cartId = server.area(DetailArea.class).cartOf("reader31");
		assertEquals(cartId, new ConfigManager(app()).getPreferences().getString("init_cartId", ""));
		JSONArray items = server.carts.get(cartId).getJSONArray("items");
		assertEquals(1, items.length());
		assertEquals(PRICED, items.getJSONObject(0).getString("productId"));

		detail.findViewById(R.id.buy_button).performClick();
		waitFor(() -> app().getString(R.string.bs_detail_shopcar_same).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(app().getString(R.string.bs_detail_shopcar_same), ShadowToast.getTextOfLatestToast());
		assertEquals(1, DROSUtility.getBroughtPrompt());
		assertEquals(1, server.carts.get(cartId).getJSONArray("items").length());

		// a paper book out of stock: its greyed image takes no tap; one in stock goes in the cart
		BookStoreDetailActivity soldOut = open("23002002");
		assertEquals(app().getString(R.string.bs_detail_paper_no), text(soldOut, R.id.tip_text));
		CartJobsTest.touch(soldOut.findViewById(R.id.one_key_buy));
		CartJobsTest.touch(open("23002003").findViewById(R.id.one_key_buy));
		waitFor(() -> DROSUtility.getBroughtPrompt() == 2);
		assertEquals("[" + PRICED + ", 23002003]", String.valueOf(CartJobsTest.idsIn(cartId)));
	}

	/**
	 * "buy now" asks for login first; logged in it makes a cart of just this book and opens
	 * the one-key pay screen with it, which shows the book and the server's total.
	 */
	@Test
	public void buyNowOpensThePayScreenWithItsOwnCart() throws Exception {
		BookStoreDetailActivity detail = open(PRICED);
		detail.findViewById(R.id.one_key_buy).performClick();
		assertEquals("login", shadowOf(app()).getNextStartedActivity().getStringExtra("key_personal"));
		assertTrue(server.carts.values().stream().noneMatch(c -> c.toString().contains(PRICED) && c.optBoolean("oneKey")));

		login("reader32");
		detail.findViewById(R.id.one_key_buy).performClick();
		List<Intent> pay = new ArrayList<Intent>();
		waitFor(() -> pay.add(shadowOf(app()).getNextStartedActivity()) && pay.get(pay.size() - 1) != null);
		Intent open = pay.get(pay.size() - 1);
		assertEquals(BookStoreShopCartPayActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(3, open.getIntExtra("from_submodle", 0));
		JSONObject cart = server.carts.get(open.getStringExtra("one_key_cartId"));
		assertNotNull(cart);
		assertTrue(cart.getBoolean("oneKey"));
		assertEquals("reader32", cart.getString("user"));
		assertEquals(PRICED, cart.getJSONArray("items").getJSONObject(0).getString("productId"));
		assertNull("the user's own cart is left alone", server.area(DetailArea.class).cartOf("reader32"));

		// the one-key pay screen shows that cart's order as the server sums it
		BookStoreShopCartPayActivity screen = Robolectric.buildActivity(BookStoreShopCartPayActivity.class, open).setup().get();
		ListView books = screen.findViewById(R.id.jw_book_brought_pay_list);
		waitFor(() -> books.getAdapter().getCount() > 0);
		assertEquals(List.of("宋朝的一天"), names(books));
		assertEquals("¥12.00", text(screen, R.id.product_all_amount));
		assertEquals(app().getString(R.string.tab_product_one_key_buy), text(screen, R.id.shopcart_title));
	}

	// ---------------------------------------------------------------------------------------------

	/** The detail page of this book as the shelf strip and the related lists open it (EXTERNAL, no cover known). */
	static BookStoreDetailActivity open(String productId) throws Exception {
		BookStoreDetailActivity.BookInfoObject book = new BookStoreDetailActivity.BookInfoObject();
		book.mHashMap = new HashMap<String, Object>();
		book.mHashMap.put("productId", productId);
		book.mHashMap.put("pid", "");
		book.mHashMap.put("cover", DROSUtility.checkEbook(productId) ? "" : server.base + "/cover/" + productId + "_l.jpg");
		book.mHashMap.put("fromModle", DangdangConfig.FromStyle.EXTERNAL);
		return open(new Intent(app(), BookStoreDetailActivity.class).putExtra("book_object", book));
	}

	/** Starts the detail page from this intent and waits until the book's data is on it. */
	static BookStoreDetailActivity open(Intent intent) throws Exception {
		assertEquals(BookStoreDetailActivity.class.getName(), intent.getComponent().getClassName());
		BookStoreDetailActivity detail = Robolectric.buildActivity(BookStoreDetailActivity.class, intent).setup().get();
		waitFor(() -> !text(detail, R.id.item_book_name).isEmpty()
				&& detail.findViewById(R.id.whole_progressbar_frameLayout).getVisibility() == View.GONE);
		return detail;
	}

	/** The trial button's state, the action the main button carries (tag) and whether "add to cart" shows. */
	static void assertButtons(Activity detail, boolean trial, int action, boolean cart) {
		assertEquals(trial, detail.findViewById(R.id.tip_button).isClickable());
		assertEquals(action, detail.findViewById(R.id.one_key_buy).getTag());
		assertEquals(cart ? View.VISIBLE : View.GONE, detail.findViewById(R.id.buy_button).getVisibility());
	}

	/** Whether this view shows on the screen: shown, and laid out within its parents' bounds. */
	static boolean onScreen(View v) {
		return v.isShown() && v.getGlobalVisibleRect(new Rect());
	}

	@SuppressWarnings("unchecked")
	static List<SingleBook> data(ListView list) {
		ListAdapter a = list.getAdapter();
		List<SingleBook> d = a == null ? null : ((com.dangdang.ReaderHD.adapter.BSDetailCommentListAdapter) a).getData();
		return d == null ? new ArrayList<SingleBook>() : d;
	}

	@SuppressWarnings("unchecked")
	static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(String.valueOf(((HashMap<String, Object>) list.getAdapter().getItem(i)).get("bookName")));
		}
		return out;
	}

	/**
	 * Puts this user in the logged-in state the way the login screen leaves it (account preferences
	 * and the request parameters) and gives the stub server the same token and the user's books.
	 */
	static void login(String user, String... bought) {
		loggedIn(user, "token-" + user);
		server.bought.put(user, new LinkedHashSet<String>(Arrays.asList(bought)));
	}

	static HashMap<String, String> tokenOf(String user) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("token", "token-" + user);
		return p;
	}

	/** Runs the main looper until done holds, while server calls finish (30 s at most: the first page of a run loads many classes). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		waitFor(done, 30000);
	}
}
