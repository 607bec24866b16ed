package com.dangdang.ReaderHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.android.app.SecurePayService;
import com.brilavia.ui.BrilaviaCreditCardPayActivity_01;
import com.brilavia.ui.MyMainActivity;
import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.activity.BookStoreActivity;
import com.dangdang.ReaderHD.activity.BookStoreCouponActivity;
import com.dangdang.ReaderHD.activity.BookStoreGiftCardActivity;
import com.dangdang.ReaderHD.activity.BookStoreHomeActivity;
import com.dangdang.ReaderHD.activity.BookStoreShopCarIndentActivity;
import com.dangdang.ReaderHD.activity.BookStoreShopCartActivity;
import com.dangdang.ReaderHD.activity.BookStoreShopCartPayActivity;
import com.dangdang.ReaderHD.alipay.MobileSecurePayHelper;
import com.dangdang.ReaderHD.alipay.PartnerConfig;
import com.dangdang.ReaderHD.fragment.BookShopCartPayCommitInfoFragment;
import com.dangdang.ReaderHD.utils.AccountManager;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DROSUtility;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.LayoutLarge;

import stubserver.CartArea;
import stubserver.DetailArea;
import stubserver.PersonalArea;

/**
 * The cart, checkout and payment jobs as a user runs them from the store's cart tab against the stub
 * store server: one test a job, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CartJobsTest extends JobTestSupport {

	private static final String MOUNTAINS = "1900100001"; // 山河故人, e-book, 8.00
	private static final String SONG = "1900100003"; // 宋朝的一天, e-book, 12.00
	private static final String WATERCOLOUR = "23002003"; // 水彩入门, paper, 46.00, 5 in stock

	/**
	 * The e-book tab lists the cart's e-books with their sum, the paper tab its paper books; a
	 * paper quantity is changed (beyond the stock it is refused), an item deleted, another moved to
	 * the favourites.
	 */
	@Test
	public void viewAndEditCart() throws Exception {
		String user = login();
		String cartId = fillCart(MOUNTAINS, SONG, WATERCOLOUR);
		BookStoreShopCartActivity cart = openCart(openStore(), 2);
		ListView list = cart.findViewById(R.id.book_shop_car_list);
		assertEquals(List.of("山河故人", "宋朝的一天"), rows(list, R.id.shopcar_list_item_book_name));
		assertEquals(List.of("¥8.00", "¥12.00"), rows(list, R.id.shopcar_list_item_book_price));
		assertEquals("¥20.0", text(cart, R.id.product_money_num));
		assertEquals(View.VISIBLE, cart.findViewById(R.id.btn_action_pay).getVisibility());
		assertEquals(3, DROSUtility.getBroughtPrompt());

		selectTab(cart, 1);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(List.of("水彩入门"), rows(list, R.id.shopcar_list_item_book_name));
		// the paper count opens an editor: 3 is taken, 9 is more than the stock
		editCount(list, "3");
		waitFor(() -> "3".equals(rows(list, R.id.shopcar_list_item_book_count).get(0)));
		assertEquals(List.of("¥138.0"), rows(list, R.id.shopcar_list_item_book_amount));
		assertEquals("¥138.0", text(cart, R.id.product_money_num));
		assertEquals(3, count(cartId, WATERCOLOUR));
		assertEquals(5, DROSUtility.getBroughtPrompt());
		editCount(list, "9");
		waitFor(() -> ShadowToast.showedToast("很抱歉，该商品库存数暂时不能满足您的需要。请调整数量或删除"));
		assertEquals(3, count(cartId, WATERCOLOUR));
		assertEquals(List.of("3"), rows(list, R.id.shopcar_list_item_book_count));

		itemMenu(list, 0, 1); // 删除
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, count(cartId, WATERCOLOUR));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, cart.findViewById(R.id.btn_action_pay).getVisibility());

		selectTab(cart, 0);
		waitFor(() -> list.getAdapter().getCount() == 2);
		itemMenu(list, 1, 0); // 移入收藏
		waitFor(() -> ShadowToast.showedToast("收藏成功"));
		String token = new AccountManager(app()).getToken();
		assertEquals(SONG, server.area(PersonalArea.class).getFavList(Map.of("token", token))
				.getJSONArray("favoriteList").getJSONObject(0).getString("product_id"));
		assertEquals(user, server.tokens.get(token));
	}

	/**
	 * Settling the e-book tab opens the e-book checkout with the server's sum of the cart's
	 * e-books; submitting makes an unpaid order of them, taken out of the cart, and says it waits for
	 * online payment.
	 */
	@Test
	public void checkOutEbooks() throws Exception {
		String user = login();
		String cartId = fillCart(MOUNTAINS, SONG, WATERCOLOUR);
		BookStoreShopCartPayActivity pay = checkout(openCart(openStore(), 2));
		ListView books = pay.findViewById(R.id.jw_book_brought_pay_list);
		assertEquals(List.of("山河故人", "宋朝的一天"), rows(books, R.id.bs_order_item_book_name));
		assertEquals(List.of("¥8.00*1", "¥12.00*1"), rows(books, R.id.bs_order_item_book_price));
		assertEquals("¥20.00", text(pay, R.id.product_all_amount));
		assertEquals(View.GONE, pay.findViewById(R.id.account_use_layout).getVisibility());

		pay.findViewById(R.id.btn_action_commit).performClick();
		waitFor(() -> pay.getFragmentManager().findFragmentById(R.id.shopcart_pay_container) instanceof BookShopCartPayCommitInfoFragment);
		JSONObject order = lastOrder(user);
		assertEquals("20.00", order.getString("total"));
		assertEquals("0", order.getString("order_status"));
		assertEquals("您的订单" + order.getString("order_id") + "已提交，请进行在线支付！", text(pay, R.id.order_Id));
		assertEquals("¥20.00", text(pay, R.id.product_money_all));
		assertEquals("2", text(pay, R.id.product_all_amount));
		assertEquals(View.VISIBLE, pay.findViewById(R.id.btn_action_pay_final).getVisibility());
		assertEquals(List.of(WATERCOLOUR), idsIn(cartId));
		assertFalse(server.bought.getOrDefault(user, java.util.Set.of()).contains(MOUNTAINS));
		assertEquals(1, DROSUtility.getBroughtPrompt());

		// tapped before the page has the server's total, submitting still leads to paying the order
		fillCart(SONG);
		ActivityController<BookStoreShopCartPayActivity> early = Robolectric.buildActivity(BookStoreShopCartPayActivity.class,
				new Intent(app(), BookStoreShopCartPayActivity.class).putExtra("from_submodle", 2)).create().start();
		early.get().findViewById(R.id.btn_action_commit).performClick();
		early.resume().visible();
		waitFor(() -> early.get().getFragmentManager().findFragmentById(R.id.shopcart_pay_container) instanceof BookShopCartPayCommitInfoFragment);
		JSONObject unpaid = lastOrder(user);
		assertEquals("12.00", unpaid.getString("total"));
		assertEquals("0", unpaid.getString("order_status"));
		assertEquals("您的订单" + unpaid.getString("order_id") + "已提交，请进行在线支付！", text(early.get(), R.id.order_Id));
	}

	/**
	 * Settling the paper tab opens the paper checkout; with no delivery address yet it opens the
	 * address list and submitting is refused; the address chosen there is saved, and the order is placed
	 * for cash on delivery (with shipping below 49 yuan) and taken out of the cart.
	 */
	@Test
	public void checkOutPaperBooks() throws Exception {
		String user = login();
		String token = new AccountManager(app()).getToken();
		server.area(PersonalArea.class).addCustAddress(Map.of("token", token, "receiverName", "张三", "addressDetail", "中关村大街27号",
				"postcode", "100080", "mobile", "13812345678", "provinceId", "111", "cityId", "1111", "regionId", "11111"));
		String cartId = fillCart(MOUNTAINS, WATERCOLOUR);
		BookStoreShopCartActivity cart = openCart(openStore(), 1);
		selectTab(cart, 1);
		ActivityController<BookStoreShopCartPayActivity> payPage = checkoutPage(cart);
		BookStoreShopCartPayActivity pay = payPage.get();
		ListView books = pay.findViewById(R.id.jw_book_brought_pay_list);
		assertEquals(List.of("水彩入门"), rows(books, R.id.bs_order_item_book_name));
		assertEquals("¥46.00", text(pay, R.id.product_all_money_num));
		assertEquals("¥5.00", text(pay, R.id.product_all_portage_num));
		assertEquals("¥51.00", text(pay, R.id.product_all_amount));

		// no address yet: the address list is opened, and submitting sends nothing
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(pay).getNextStartedActivityForResult();
		assertEquals("addrList", pick.intent.getStringExtra("key_personal"));
		pay.findViewById(R.id.btn_action_commit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, pay.findViewById(R.id.shopcart_progressbar).getVisibility());
		assertEquals(null, server.orders.get(user));

		BookPersonalActivity addresses = Robolectric.buildActivity(BookPersonalActivity.class, pick.intent).setup().get();
		ListView list = addresses.findViewById(R.id.personal_myaddrlist_lv);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // 使用此地址
		assertTrue(addresses.isFinishing());
		shadowOf(pay).receiveResult(pick.intent, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
		payPage.pause().resume();
		waitFor(() -> ShadowToast.showedToast("已保存收货人信息") && text(pay, R.id.product_consignee_info).startsWith("张三,北京,北京市海淀区,中关村大街27号"));
		assertEquals("张三", server.carts.get(cartId).getJSONObject("ship").getString("shipName"));

		pay.findViewById(R.id.btn_action_commit).performClick();
		waitFor(() -> pay.getFragmentManager().findFragmentById(R.id.shopcart_pay_container) instanceof BookShopCartPayCommitInfoFragment);
		JSONObject order = lastOrder(user);
		assertEquals("您的订单" + order.getString("order_id") + "已提交，请在快递人员交付商品时支付51.00元！", text(pay, R.id.order_Id));
		assertEquals("51.00", order.getString("total"));
		assertEquals("张三", order.getString("ReceiverName"));
		assertEquals("北京北京市海淀区中关村大街27号", order.getString("ReceiverAddress"));
		assertEquals("货到付款", order.getString("PayType"));
		assertEquals(List.of(MOUNTAINS), idsIn(cartId));
	}

	/**
	 * Paying the submitted order by Alipay hands the plugin the order signed with the
	 * server's partner data; the plugin answers cancelled, which the page shows, and the order stays
	 * unpaid. Paying by card opens the card page for a new payment of the order, whose gateway declines
	 * the card: back on the page the payment choice is offered again and the order is still unpaid.
	 */
	@Test
	public void payByAlipayOrCardLeavesOrderUnpaid() throws Exception {
		String user = login();
		fillCart(MOUNTAINS, SONG);
		BookStoreShopCartPayActivity pay = checkout(openCart(openStore(), 2));
		pay.findViewById(R.id.btn_action_commit).performClick();
		waitFor(() -> pay.findViewById(R.id.btn_action_pay_final) != null
				&& pay.findViewById(R.id.btn_action_pay_final).getVisibility() == View.VISIBLE);
		JSONObject order = lastOrder(user);
		pay.findViewById(R.id.btn_action_pay_final).performClick();
		Intent next = shadowOf(pay).getNextStartedActivity();
		assertEquals(BookStoreShopCarIndentActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<BookStoreShopCarIndentActivity> indentPage = Robolectric.buildActivity(BookStoreShopCarIndentActivity.class, next).setup();
		BookStoreShopCarIndentActivity indent = indentPage.get();
		assertEquals(View.VISIBLE, indent.findViewById(R.id.pay_type_layout).getVisibility());
		assertEquals(View.GONE, indent.findViewById(R.id.indent_finish_prompt).getVisibility());

		// without the Alipay app the page offers to install it and hands no order on
		String earlierOrder = SecurePayService.getLastOrder();
		indent.findViewById(R.id.button_sure).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals(app().getString(R.string.confirm_install_hint), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		assertEquals(earlierOrder, SecurePayService.getLastOrder());
		ShadowDialog.getLatestDialog().dismiss();
		ShadowDialog.reset();

		installAlipay(indent);
		indent.findViewById(R.id.button_sure).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("操作已经取消。", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		String paymentId = order.getString("paymentId");
		String signed = SecurePayService.getLastOrder();
		assertTrue(signed, signed.startsWith("partner=\"" + PartnerConfig.getInstance().getPartner() + "\""));
		assertTrue(signed, signed.contains("out_trade_no=\"" + paymentId + "\"") && signed.contains("total_fee=\"20.00\""));
		assertTrue(signed, signed.contains("body=\"山河故人,宋朝的一天\""));
		assertEquals("0", order.getString("order_status"));
		assertEquals(View.VISIBLE, indent.findViewById(R.id.pay_type_layout).getVisibility());
		assertEquals(View.GONE, indent.findViewById(R.id.indent_finish_prompt).getVisibility());

		indent.findViewById(R.id.pay_type_switch2).performClick();
		indent.findViewById(R.id.button_sure).performClick();
		waitFor(() -> !paymentId.equals(order.optString("paymentId")));
		waitFor(() -> shadowOf(indent).peekNextStartedActivity() != null);
		Intent card = shadowOf(indent).getNextStartedActivity();
		assertEquals(BrilaviaCreditCardPayActivity_01.class.getName(), card.getComponent().getClassName());
		assertEquals(order.getString("paymentId"), MyMainActivity.getInfo().getOrderId());
		assertEquals("20.00", MyMainActivity.getInfo().getAmount());
		ActivityController<BrilaviaCreditCardPayActivity_01> cardPage = Robolectric.buildActivity(BrilaviaCreditCardPayActivity_01.class, card).setup();
		BrilaviaCreditCardPayActivity_01 cardForm = cardPage.get();
		for (int[] field : new int[][] {{LayoutLarge.CREDIT_CARD_VIEW}, {LayoutLarge.USEFUL_DATE_VIEW}, {LayoutLarge.CVV2_VIEW},
				{LayoutLarge.REAL_NAME_VIEW}, {LayoutLarge.IDENTITY_CARD_NUMBER_VIEW}, {LayoutLarge.PHONE_NUMBER_VIEW}}) {
			((EditText) cardForm.findViewById(field[0])).setText(CARD.get(field[0]));
		}
		touch(cardForm.findViewById(LayoutLarge.CREDIT_CARD_NEXT_BUTTON));
		assertTrue(cardForm.errorPopup.isShowing());
		assertEquals("交易被拒绝，未扣款。", ((TextView) cardForm.errorPopup.getContentView().findViewById(2)).getText().toString());
		cardPage.pause().stop().destroy();
		// the kit comes back to the order page without a result
		indentPage.pause().resume();
		assertFalse(MyMainActivity.getResultState());
		assertEquals(View.VISIBLE, indent.findViewById(R.id.pay_type_layout).getVisibility());
		assertEquals(View.VISIBLE, indent.findViewById(R.id.button_sure).getVisibility());
		assertEquals(View.GONE, indent.findViewById(R.id.indent_finish_prompt).getVisibility());
		assertEquals("0", order.getString("order_status"));
	}

	/**
	 * Gift-card money that covers the e-books pays them; the checkout then submits the
	 * paid order itself, the finish page says so, the books become the user's and the new-book service
	 * starts; "continue shopping" takes the store back to its home.
	 */
	@Test
	public void payWithGiftCardMoneyFinishesOrder() throws Exception {
		String user = login();
		server.area(PersonalArea.class).ddMoney.put(user, 50.0);
		fillCart(MOUNTAINS, SONG, WATERCOLOUR);
		BookStoreActivity store = openStore();
		BookStoreShopCartActivity cart = openCart(store, 2);
		ActivityController<BookStoreShopCartPayActivity> payPage = checkoutPage(cart);
		BookStoreShopCartPayActivity pay = payPage.get();

		BookStoreGiftCardActivity gift = giftCardPage(pay);
		assertEquals(View.GONE, gift.findViewById(R.id.giftcard_account_info).getVisibility());
		gift.findViewById(R.id.giftcard_commint_pay).performClick();
		waitFor(gift::isFinishing);
		assertEquals(30.0, server.area(PersonalArea.class).ddMoney.get(user), 0.001);

		// back on the checkout nothing is left to pay: it submits the order and shows it paid
		payPage.pause().resume();
		waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
		Intent finish = shadowOf(pay).getNextStartedActivity();
		assertEquals(BookStoreShopCarIndentActivity.class.getName(), finish.getComponent().getClassName());
		JSONObject order = lastOrder(user);
		assertEquals("1000", order.getString("order_status"));
		assertEquals(List.of(MOUNTAINS, SONG), new ArrayList<String>(server.bought.get(user)));

		BookStoreShopCarIndentActivity indent = Robolectric.buildActivity(BookStoreShopCarIndentActivity.class, finish).setup().get();
		assertEquals("您的订单" + order.getString("order_id") + "已支付完成！", text(indent, R.id.user_prompt_title));
		assertEquals(View.VISIBLE, indent.findViewById(R.id.indent_finish_prompt).getVisibility());
		assertEquals(View.GONE, indent.findViewById(R.id.pay_type_layout).getVisibility());
		assertEquals("dangdangHD.service.ACTION_NEWBOOK_OPEN_ACESS", shadowOf(app()).getNextStartedService().getAction());
		assertTrue(((DDAplication) app()).getIsDisabled(MOUNTAINS));

		indent.findViewById(R.id.brought_continue).performClick();
		assertTrue(indent.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(leaf(store) instanceof BookStoreHomeActivity);
	}

	/**
	 * An e-coupon worth less than the e-books is refused and kept; one that covers them pays
	 * them and is used up, and the checkout then submits the paid order.
	 */
	@Test
	public void payWithCoupon() throws Exception {
		String user = login();
		List<JSONObject> coupons = server.area(PersonalArea.class).coupons.computeIfAbsent(user, u -> new CopyOnWriteArrayList<JSONObject>());
		coupons.add(coupon("EC-" + user + "-5", 5));
		coupons.add(coupon("EC-" + user + "-10", 10));
		fillCart(MOUNTAINS);
		ActivityController<BookStoreShopCartPayActivity> payPage = checkoutPage(openCart(openStore(), 1));
		BookStoreShopCartPayActivity pay = payPage.get();
		pay.findViewById(R.id.brought_pay_coupon).performClick();
		Intent next = shadowOf(pay).getNextStartedActivity();
		assertEquals(BookStoreCouponActivity.class.getName(), next.getComponent().getClassName());
		BookStoreCouponActivity page = Robolectric.buildActivity(BookStoreCouponActivity.class, next).setup().get();
		ListView list = page.findViewById(R.id.personal_giftelec_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		choose(list, 0); // 5 yuan for 8 yuan of books
		page.findViewById(R.id.personal_giftelec_submit).performClick();
		waitFor(() -> ShadowToast.showedToast("支付失败！"));
		assertFalse(page.isFinishing());
		assertEquals(2, coupons.size());

		choose(list, 1);
		page.findViewById(R.id.personal_giftelec_submit).performClick();
		waitFor(page::isFinishing);
		assertEquals(1, coupons.size());
		assertEquals("EC-" + user + "-5", coupons.get(0).getString("couponCode"));

		payPage.pause().resume();
		waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
		assertEquals("giftcard_to_indent", shadowOf(pay).getNextStartedActivity().getStringExtra("to_indent"));
		assertEquals("1000", lastOrder(user).getString("order_status"));
		assertTrue(server.bought.get(user).contains(MOUNTAINS));
	}

	/** Gift-card money below what the e-books cost is refused: nothing is taken, the order stays to pay. */
	@Test
	public void giftCardPaysAnOrderOverAThousandToTheCent() throws Exception {
		JSONObject book = server.catalog.getJSONArray("books").getJSONObject(0);
		assertEquals(MOUNTAINS, book.getString("productId"));
		book.put("price", 123456);
		try {
			String user = login();
			server.area(PersonalArea.class).ddMoney.put(user, 2000.0);
			fillCart(MOUNTAINS);
			BookStoreShopCartPayActivity pay = checkout(openCart(openStore(), 1));
			BookStoreGiftCardActivity gift = giftCardPage(pay);
			gift.findViewById(R.id.giftcard_commint_pay).performClick();
			waitFor(gift::isFinishing);
			assertEquals(765.44, server.area(PersonalArea.class).ddMoney.get(user), 0.001);
		} finally {
			book.put("price", 800);
		}
	}

	@Test
	public void giftCardMoneyBelowOrderIsRefused() throws Exception {
		String user = login();
		server.area(PersonalArea.class).ddMoney.put(user, 10.0);
		String cartId = fillCart(MOUNTAINS, SONG);
		BookStoreShopCartPayActivity pay = checkout(openCart(openStore(), 2));
		BookStoreGiftCardActivity gift = giftCardPage(pay);
		// the balance does not cover the order: the page offers to activate another card
		assertEquals(View.VISIBLE, gift.findViewById(R.id.giftcard_account_info).getVisibility());
		gift.findViewById(R.id.giftcard_commint_pay).performClick();
		waitFor(() -> ShadowToast.showedToast(app().getString(R.string.giftcard_payfail_2)));
		assertFalse(gift.isFinishing());
		assertEquals(10.0, server.area(PersonalArea.class).ddMoney.get(user), 0.001);
		assertEquals("20.00", server.area(CartArea.class).getEbookOrderFlow(Map.of("token", new AccountManager(app()).getToken(),
				"cartId", cartId)).getJSONObject("result").getString("payable"));
	}

	/**
	 * The empty cart: a cart emptied elsewhere shows the empty page and clears the cart count;
	 * its button goes to the store home.
	 */
	@Test
	public void emptyCartShowsEmptyPage() throws Exception {
		login();
		String cartId = fillCart(MOUNTAINS);
		DROSUtility.setBroughtPrompt(1);
		server.carts.get(cartId).put("items", new org.json.JSONArray());
		BookStoreActivity store = openStore();
		store.findViewById(R.id.bookstore_button_shopcart).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Activity cart = leaf(store);
		waitFor(() -> cart.findViewById(R.id.visit_btn) != null);
		assertEquals(null, cart.findViewById(R.id.book_shop_car_list));
		assertEquals(View.VISIBLE, cart.findViewById(R.id.favorites_btn).getVisibility());
		cart.findViewById(R.id.visit_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(0, DROSUtility.getBroughtPrompt());
		assertTrue(leaf(store) instanceof BookStoreHomeActivity);
	}

	// ---------------------------------------------------------------------------------------------

	/** A new account logged in the way the login page leaves it: token saved, public parameters renewed. */
	static String login() {
		String user = "c" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		server.passwords.put(user, "secret12");
		loggedIn(user, UUID.randomUUID().toString().replace("-", ""));
		return user;
	}

	/** Puts products in the logged-in user's cart as the detail page's add-to-cart does; keeps its id like the app. */
	static String fillCart(String... productIds) throws Exception {
		String token = new AccountManager(app()).getToken();
		String cartId = null;
		for (String pid : productIds) {
			JSONObject r = server.area(DetailArea.class).appendCart(Map.of("token", token, "productIds", pid));
			assertEquals(r.toString(), "0", r.getString("statusCode"));
			cartId = r.getString("cartId");
		}
		new ConfigManager(app()).getEditor().putString("init_cartId", cartId).commit();
		return cartId;
	}

	/**
	 * The store's cart tab once it lists the cart's e-books (ebooks rows): the cart's answer ends in
	 * one cart-count broadcast.
	 */
	static BookStoreShopCartActivity openCart(BookStoreActivity store, int ebooks) throws Exception {
		int before = promptBroadcasts();
		store.findViewById(R.id.bookstore_button_shopcart).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		BookStoreShopCartActivity cart = (BookStoreShopCartActivity) leaf(store);
		waitFor(() -> promptBroadcasts() > before);
		ListView list = cart.findViewById(R.id.book_shop_car_list);
		assertEquals(ebooks, list.getAdapter().getCount());
		return cart;
	}

	static int promptBroadcasts() {
		int n = 0;
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			n += BookStoreActivity.BROADCAST_NOTIFY_SHOPCART_PROMPT_NUM.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	/** The settle button: the checkout page it opens, with its order flow loaded. */
	static ActivityController<BookStoreShopCartPayActivity> checkoutPage(BookStoreShopCartActivity cart) throws Exception {
		cart.findViewById(R.id.btn_action_pay).performClick();
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(BookStoreShopCartPayActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<BookStoreShopCartPayActivity> c = Robolectric.buildActivity(BookStoreShopCartPayActivity.class, next).setup();
		ListView books = c.get().findViewById(R.id.jw_book_brought_pay_list);
		waitFor(() -> books.getAdapter().getCount() > 0);
		return c;
	}

	static BookStoreShopCartPayActivity checkout(BookStoreShopCartActivity cart) throws Exception {
		return checkoutPage(cart).get();
	}

	/** Taps the e-book (0) or paper (1) tab of the cart. */
	static void selectTab(Activity cart, int tab) {
		View tabs = cart.findViewById(R.id.top_first_tab);
		int w = BitmapFactory.decodeResource(cart.getResources(), R.drawable.top_ebook_default).getWidth();
		float x = tab == 0 ? w / 3f : w * 1.5f;
		tabs.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, 5, 0));
		tabs.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, 5, 0));
	}

	/** Taps the count of the first row and confirms the number typed into the editor. */
	static void editCount(ListView list, String count) {
		list.getAdapter().getView(0, null, list).findViewById(R.id.shopcar_list_item_book_count).performClick();
		Dialog editor = ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.dialog_content_modify)).setText(count);
		editor.findViewById(R.id.make_sure).performClick();
	}

	/** A row's menu button, then one of its items, then the confirming dialog's sure button. */
	static void itemMenu(ListView list, int row, int item) {
		list.getAdapter().getView(row, null, list).findViewById(R.id.modify_button).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		ShadowDialog.getLatestDialog().findViewById(R.id.make_sure).performClick();
	}

	static JSONObject coupon(String code, int yuan) throws Exception {
		return new JSONObject().put("couponCode", code).put("couponMoney", String.valueOf((double) yuan))
				.put("memo", "测试礼券").put("endDate", "2030-12-31");
	}

	/** Ticks the radio button of a coupon row. */
	static void choose(ListView list, int row) {
		((android.widget.RadioButton) list.getAdapter().getView(row, null, list).findViewById(R.id.personal_giftelec_item_radio)).setChecked(true);
	}

	/** A card form the card page accepts (LayoutLarge field id to text). */
	static final Map<Integer, String> CARD = Map.of(LayoutLarge.CREDIT_CARD_VIEW, "6225880112345678", LayoutLarge.USEFUL_DATE_VIEW, "0716",
			LayoutLarge.CVV2_VIEW, "123", LayoutLarge.REAL_NAME_VIEW, "张三", LayoutLarge.IDENTITY_CARD_NUMBER_VIEW, "11010519491231002X",
			LayoutLarge.PHONE_NUMBER_VIEW, "13800138000");

	/** A finger tap (the card page's buttons act on touch). */
	static void touch(View v) {
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void installAlipay(Activity page) {
		PackageInfo alipayApp = new PackageInfo();
		alipayApp.packageName = MobileSecurePayHelper.ALIPAY_PACKAGE;
		alipayApp.applicationInfo = new ApplicationInfo();
		alipayApp.applicationInfo.packageName = MobileSecurePayHelper.ALIPAY_PACKAGE;
		shadowOf(page.getPackageManager()).installPackage(alipayApp);
	}

	static int count(String cartId, String pid) throws Exception {
		org.json.JSONArray items = server.carts.get(cartId).getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("productId").equals(pid)) {
				return items.getJSONObject(i).getInt("count");
			}
		}
		return 0;
	}

	static List<String> idsIn(String cartId) throws Exception {
		List<String> out = new ArrayList<String>();
		org.json.JSONArray items = server.carts.get(cartId).getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			out.add(items.getJSONObject(i).getString("productId"));
		}
		return out;
	}

	static JSONObject lastOrder(String user) {
		List<JSONObject> mine = server.orders.get(user);
		assertNotNull(mine);
		return mine.get(mine.size() - 1);
	}

	/** The texts of a list's rows as its adapter builds them. */
	static List<String> rows(ListView list, int textId) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return out;
	}
}
