/*
 * Drives the app's personal centre through Robolectric as a user would: each test opens
 * BookPersonalActivity, from the shelf's personal button or from a built intent, taps its views,
 * and checks screens, toasts, dialogs and the stub server's records. Background work is awaited
 * with waitFor, which polls the main looper for up to 30 s here, while idle only runs what is
 * already due on it. newAccount puts a random account on the server, and login(personal) walks the
 * login form with one, so tests needing a logged-in user call it right after openPersonal. The
 * server is started once per class, so its maps and PersonalArea lists keep earlier tests'
 * entries; checks count from a before value or use fresh names.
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
import android.app.Fragment;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dangdang.ReaderHD.activity.BookPersonalActivity;
import com.dangdang.ReaderHD.activity.BookShelfActivity;
import com.dangdang.ReaderHD.activity.BookStoreCouponActivity;
import com.dangdang.ReaderHD.activity.BookStoreDetailActivity;
import com.dangdang.ReaderHD.fragment.BookPersonalMainFragment;
import com.dangdang.ReaderHD.fragment.BookRegisterAndLoginFragment;
import com.dangdang.ReaderHD.service.PersonalMsgService;
import com.dangdang.ReaderHD.service.UnbindingService;
import com.dangdang.ReaderHD.utils.AccountManager;
import com.dangdang.ReaderHD.utils.ConfigManager;
import com.dangdang.ReaderHD.utils.DROSUtility;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.PersonalArea;

/**
 * The account and personal-centre jobs as a user runs them from the shelf's personal button (or the
 * intent the app builds), against the stub store server: one test a job,
 * then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PersonalJobsTest extends JobTestSupport {

	/**
	 * A wrong password is refused with the server's answer; the right one binds the device
	 * (the server keeps its public key), logs in and keeps the token, which lasts one day.
	 */
	@Test
	public void loginBindsDeviceAndKeepsTokenForADay() throws Exception {
		// The account exists only on the server; nothing is logged in on the device yet.
		String user = newAccount("secret12");
		// A null entry opens the centre through the shelf's personal button, which shows the main
		// page with the login button.
		BookPersonalActivity personal = openPersonal(null);
		personal.findViewById(R.id.personal_login_btn).performClick();
		idle();
		// The login button replaces the main page in personal_container with the login and
		// register form.
		assertTrue(shown(personal) instanceof BookRegisterAndLoginFragment);

		// The wrong password goes to the server, which answers with a refusal rather than a token.
		fillAndLogin(personal, user, "wrong12");
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// If no dialog came within the wait, the failure message carries the latest toast, which
		// tells what the app showed instead.
		assertNotNull("no answer; toast: " + ShadowToast.getTextOfLatestToast(), ShadowDialog.getLatestDialog());
		assertEquals(app().getString(R.string.bind_failed_info), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		AccountManager account = new AccountManager(app());
		// A refused login must leave no valid token in the account preferences.
		assertFalse(account.checkTokenValid());
		// The refusal dialog is closed before the same form is used again.
		ShadowDialog.getLatestDialog().dismiss();

		fillAndLogin(personal, user, "secret12");
		// Login and bind run in the background; the wait ends once the account preferences hold a
		// valid token.
		waitFor(() -> account.checkTokenValid());
		assertEquals(user, account.getUsername());
		// The server's token map ties the stored token to this user, so later requests from the
		// app are accepted for this account.
		assertEquals(user, server.tokens.get(account.getToken()));
		// Binding sent the device's own public key, as kept in ConfigManager, to the server.
		assertEquals(new ConfigManager(app()).getPublicKey(), server.publicKeys.get(user));
		// After a login the centre returns to its main page, which now shows the user's name.
		waitFor(() -> shown(personal) instanceof BookPersonalMainFragment);
		assertEquals(String.format(app().getString(R.string.bind_success_info), 4), ShadowToast.getTextOfLatestToast());
		assertEquals(user, text(personal, R.id.personal_username));

		// a day later the token no longer counts: the login entry shows the login form again
		new ConfigManager(app()).getEditor().putLong("token_birthday", System.currentTimeMillis() - 24 * 3600 * 1000L - 1000).commit();
		// The token birthday was set 24 × 3600 × 1000 + 1000 = 86,401,000 ms back, one second past
		// a day, so checkTokenValid now reports false although the token is still stored.
		assertFalse(account.checkTokenValid());
		// With the token expired, the login entry other screens use shows the login form instead
		// of the account.
		assertTrue(shown(openPersonal(BookPersonalActivity.P_Value_Login)) instanceof BookRegisterAndLoginFragment);
	}

	/** The personal centre offers login and register when logged out, the account when logged in. */
	@Test
	public void personalCentreLoggedOutAndIn() throws Exception {
		// Logged out, the centre shows its title, the login and register block, and neither the
		// user info nor the My DangDang entry.
		BookPersonalActivity personal = openPersonal(null);
		assertEquals(app().getString(R.string.personal_title), text(personal, R.id.personal_title));
		assertEquals(View.VISIBLE, personal.findViewById(R.id.personal_notlogin_layout).getVisibility());
		assertEquals(View.GONE, personal.findViewById(R.id.personal_userinfo_layout).getVisibility());
		assertEquals(View.GONE, personal.findViewById(R.id.personal_my_dangdang).getVisibility());

		// login(personal) returns only once the user info layout is visible, so the visibility
		// checks below see the logged-in page.
		String user = login(personal);
		assertEquals(View.GONE, personal.findViewById(R.id.personal_notlogin_layout).getVisibility());
		assertEquals(View.VISIBLE, personal.findViewById(R.id.personal_userinfo_layout).getVisibility());
		assertEquals(View.VISIBLE, personal.findViewById(R.id.personal_my_dangdang).getVisibility());
		assertEquals(user, text(personal, R.id.personal_username));

		// logged in, the login entry of other screens opens the personal centre itself
		assertTrue(shown(openPersonal(BookPersonalActivity.P_Value_Login)) instanceof BookPersonalMainFragment);
	}

	/** A name already taken is refused; a new one is registered, then bound and logged in. */
	@Test
	public void registerRefusesTakenNameThenLogsIn() throws Exception {
		// Starts logged out, so the main page offers the register button.
		BookPersonalActivity personal = openPersonal(null);
		personal.findViewById(R.id.personal_register_btn).performClick();
		idle();
		// The second password field is only visible on the register form, so its visibility tells
		// the two forms apart.
		assertEquals(View.VISIBLE, personal.findViewById(R.id.register_login_pwd2_layout).getVisibility());
		// The taken name is put on the server after the form is open; the app learns of it only
		// from the register request.
		String taken = newAccount("secret12");
		fillAndRegister(personal, taken, "other123");
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(app().getString(R.string.register_fail_account_invalid),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// The refused registration must not change the password the server already holds for that
		// name.
		assertEquals("secret12", server.passwords.get(taken));
		ShadowDialog.getLatestDialog().dismiss();

		String user = "n" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		fillAndRegister(personal, user, "secret12");
		// Both the server record and the register_finish toast are needed before the delayed bind
		// and login are run.
		waitFor(() -> server.passwords.containsKey(user) && ShadowToast.showedToast(app().getString(R.string.register_finish)));
		assertEquals("secret12", server.passwords.get(user));
		// bind and login follow five seconds later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		AccountManager account = new AccountManager(app());
		// After the five seconds have run, bind and login still go over the network, so the token
		// is awaited like any other server call.
		waitFor(() -> account.checkTokenValid());
		assertEquals(user, account.getUsername());
		// The token now stored belongs on the server to the newly registered name.
		assertEquals(user, server.tokens.get(account.getToken()));
	}

	/**
	 * The account's dialog logs out (the server drops the token, the app its login) or unbinds
	 * the device (the server frees it, the app starts UnbindingService for the user, then logs out).
	 */
	@Test
	public void logoutAndUnbindFromAccountDialog() throws Exception {
		// Logs out first with one account, then unbinds with a second, so each path starts from a
		// fresh login.
		BookPersonalActivity personal = openPersonal(null);
		String user = login(personal);
		AccountManager account = new AccountManager(app());
		// The token is kept before logout so the server can be checked for it once the app has
		// dropped it.
		String token = account.getToken();
		// Tapping the user name opens the account dialog; its make_sure button logs out and its
		// make_cancle button unbinds.
		personal.findViewById(R.id.personal_username).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.personal_logout), ((TextView) ask.findViewById(R.id.make_sure)).getText().toString());
		ask.findViewById(R.id.make_sure).performClick();
		// Logout finishes the personal activity and clears the token; both must happen before the
		// checks run.
		waitFor(() -> personal.isFinishing() && account.getToken() == null);
		assertTrue(personal.isFinishing());
		assertFalse(account.checkTokenValid());
		assertNull(account.getToken());
		// The server no longer knows the old token, so it cannot be used again.
		assertFalse(server.tokens.containsKey(token));
		// Logout keeps the user name in the account preferences even though the token is gone.
		assertEquals(user, account.getUsername());

		// The finished activity cannot be used again, so a new one is opened for the second
		// account.
		BookPersonalActivity again = openPersonal(null);
		login(again);
		String user2 = account.getUsername();
		// The second account's bind left its public key on the server; unbinding below must remove
		// it.
		assertNotNull(server.publicKeys.get(user2));
		again.findViewById(R.id.personal_username).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.make_cancle).performClick();
		// Unbinding, like logout, ends with the activity finishing and the token cleared.
		waitFor(() -> again.isFinishing() && account.getToken() == null);
		// The started service is taken from the application's queue; it must be UnbindingService
		// with the second user in action_username.
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(UnbindingService.class.getName(), service.getComponent().getClassName());
		assertEquals(user2, service.getStringExtra("action_username"));
		assertNull(server.publicKeys.get(user2));
		assertFalse(account.checkTokenValid());
		// No token on the server still maps to the second user, so unbinding also logged the
		// account out on the server.
		assertFalse(server.tokens.containsValue(user2));
	}

	/** New messages show a badge; the list shows them newest first; one and then all are deleted. */
	@Test
	public void readAndDeleteMessages() throws Exception {
		// Messages are saved straight into the app's message store before the centre opens, so its
		// first page counts them as new.
		PersonalMsgService msgs = new PersonalMsgService(app());
		msgs.saveMsg("第一条消息");
		// The pause keeps the two saves apart in time; the list below is expected newest first,
		// the second message above the first.
		Thread.sleep(5);
		msgs.saveMsg("第二条消息");
		BookPersonalActivity personal = openPersonal(null);
		View badge = personal.findViewById(R.id.personal_msg_num);
		// Unread messages show the badge on the main page.
		assertEquals(View.VISIBLE, badge.getVisibility());

		personal.findViewById(R.id.personal_msg_layout).performClick();
		idle();
		// Opening the list hides the badge as INVISIBLE, not GONE, and switches the title to the
		// messages title.
		assertEquals(View.INVISIBLE, badge.getVisibility());
		assertEquals(app().getString(R.string.personal_msg), text(personal, R.id.personal_title));
		ListView list = personal.findViewById(R.id.personal_msglist_lv);
		assertEquals(List.of("第二条消息", "第一条消息"), rows(list, android.R.id.text1));
		// the footer row is no message: a tap on it offers nothing to delete
		int footer = list.getAdapter().getCount() - 1;
		list.performItemClick(list.getAdapter().getView(footer, null, list), footer, 0);
		idle();
		// No dialog appears, so a tap on the footer offers nothing to delete.
		assertNull(ShadowDialog.getLatestDialog());

		// A tap on the first row, the newest message, opens the options dialog.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		// Item 0 of that dialog deletes the tapped message from the list and from the store.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
		assertEquals(List.of("第一条消息"), rows(list, android.R.id.text1));
		assertEquals(1, msgs.getCount());

		// The delete button, shown on the message page, removes every message.
		assertEquals(View.VISIBLE, personal.findViewById(R.id.personal_delete_btn).getVisibility());
		personal.findViewById(R.id.personal_delete_btn).performClick();
		idle();
		assertEquals(0, msgs.getCount());
		// With no messages left both the list and the delete button are hidden.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.GONE, personal.findViewById(R.id.personal_delete_btn).getVisibility());
	}

	/** Empty feedback is refused before sending; a text reaches the server and the page closes. */
	@Test
	public void sendFeedback() throws Exception {
		// The feedback list lives on the server shared by all tests of this class, so its size
		// before this test is the baseline.
		PersonalArea area = server.area(PersonalArea.class);
		int before = area.feedback.size();
		BookPersonalActivity personal = openPersonal(null);
		personal.findViewById(R.id.personal_opinion).performClick();
		idle();
		View submit = personal.findViewById(R.id.personal_submit_btn);
		assertEquals(View.VISIBLE, submit.getVisibility());
		((EditText) personal.findViewById(R.id.personal_feedback_content)).setText("   ");
		// Blank text fails the check before anything is sent; the tip toast is the only answer.
		submit.performClick();
		idle();
		assertEquals(app().getString(R.string.personal_feedback_tip3), ShadowToast.getTextOfLatestToast());

		EditText content = personal.findViewById(R.id.personal_feedback_content);
		content.setText("");
		content.getText().append("书架希望能按作者排序"); // as typed
		// The counter is expected to show 490 left after the 10 characters typed.
		assertEquals("还可输入490字", text(personal, R.id.personal_feedback_content_tip));
		((EditText) personal.findViewById(R.id.personal_feedback_mobile)).setText("13812345678");
		submit.performClick();
		// A sent feedback returns the centre to its main page, which is the signal that the server
		// answered.
		waitFor(() -> shown(personal) instanceof BookPersonalMainFragment);
		assertEquals(app().getString(R.string.personal_feedbacksuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, area.feedback.size());
		// The new entry is the one at the old size, after any earlier tests' entries.
		JSONObject sent = area.feedback.get(before);
		assertEquals("书架希望能按作者排序", sent.getString("content"));
		assertEquals("13812345678", sent.getString("mobile"));
		// The submit button belongs to the feedback page and is gone once the main page is back.
		assertEquals(View.GONE, submit.getVisibility());
	}

	/** Clearing the image cache empties its folder and keeps the folder. */
	@Test
	public void clearImageCache() throws Exception {
		BookPersonalActivity personal = openPersonal(null);
		// The cache folder is the path DROSUtility reports; a nested folder and a loose file are
		// put in it below.
		File cache = new File(DROSUtility.getImageCache());
		new File(cache, "covers").mkdirs();
		Files.write(new File(cache, "covers/1900100001_l.jpg").toPath(), new byte[] {1, 2, 3});
		Files.write(new File(cache, "banner.png").toPath(), new byte[] {1});
		// No idle follows the click; the checks expect the folder emptied at once.
		personal.findViewById(R.id.personal_clear_cache).performClick();
		assertTrue(cache.isDirectory());
		// Both the file and the covers folder with its file are gone, while the cache folder
		// itself stays.
		assertEquals(0, cache.list().length);
	}

	/** "My DangDang" (logged in) lists the account pages; e-coupons open for a result that closes the centre. */
	@Test
	public void myDangDangMenu() throws Exception {
		BookPersonalActivity personal = openPersonal(null);
		login(personal);
		// My DangDang is only visible when logged in, so login comes first.
		personal.findViewById(R.id.personal_my_dangdang).performClick();
		idle();
		assertEquals(app().getString(R.string.personal_mydd), text(personal, R.id.personal_title));
		// Each of the five account rows must be visible on the My DangDang page.
		for (int row : new int[] {R.id.personal_my_order, R.id.personal_my_favorite, R.id.personal_my_favoriteAddr,
				R.id.personal_my_giftcard, R.id.personal_my_giftelec}) {
			assertEquals(View.VISIBLE, personal.findViewById(row).getVisibility());
		}
		personal.findViewById(R.id.personal_my_giftelec).performClick();
		// E-coupons are started for a result; the shadow records the intent and its request code.
		ShadowActivity.IntentForResult coupons = shadowOf(personal).getNextStartedActivityForResult();
		assertEquals(BookStoreCouponActivity.class.getName(), coupons.intent.getComponent().getClassName());
		// The intent carries 0 under entryge_key and uses request code 11; both are checked as the
		// test expects them.
		assertEquals(0, coupons.intent.getIntExtra("entryge_key", -1));
		assertEquals(11, coupons.requestCode);
		// Feeding back RESULT_OK for that request closes the personal centre.
		shadowOf(personal).receiveResult(coupons.intent, Activity.RESULT_OK, null);
		assertTrue(personal.isFinishing());
	}

	/** The user's orders, newest first, with state and price; a tap shows the order's books and sums. */
	@Test
	public void ordersAndOrderDetail() throws Exception {
		BookPersonalActivity personal = openPersonal(null);
		String user = login(personal);
		PersonalArea area = server.area(PersonalArea.class);
		// The user's order list is handed to the server, which reads it while answering the app,
		// hence a concurrent list.
		List<JSONObject> mine = new CopyOnWriteArrayList<JSONObject>();
		// PersonalArea builds the order records; only the order number, the products and the order
		// status are relied on below.
		mine.add(area.order("E100001", new String[] {"1900100001"}, new int[] {1}, 0, "", "网上支付", null));
		JSONObject second = area.order("E100002", new String[] {"1900100003", "1900100006"}, new int[] {1, 1}, 0, "",
				"网上支付", null);
		// With order_status set to "1000" the second order is expected to show the succeeded
		// state; the first keeps what area.order set and shows the unchecked state.
		second.put("order_status", "1000");
		mine.add(second);
		// Orders are kept per user, so only this test's fresh account sees them.
		server.orders.put(user, mine);

		personal.findViewById(R.id.personal_my_dangdang).performClick();
		idle();
		personal.findViewById(R.id.personal_my_order).performClick();
		idle();
		ListView list = personal.findViewById(R.id.personal_myorderlist_lv);
		// The list holds a footer row, so the count minus footers must reach the two orders.
		waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 2);
		// E100002 was added second but is listed first: the list is newest first.
		assertEquals(List.of("E100002", "E100001"), rows(list, R.id.personal_order_no));
		assertEquals(List.of("￥27.00", "￥8.00"), rows(list, R.id.personal_order_price));
		assertEquals(List.of(app().getString(R.string.personal_myorder_state_succeed), app().getString(R.string.personal_myorder_state_unchecked)),
				rows(list, R.id.personal_order_state));

		// Row 0 is E100002, so the detail must show that order.
		View first = list.getAdapter().getView(0, null, list);
		list.performItemClick(first, 0, 0);
		// The detail layout is looked up on each poll, as it is not in the view tree until the
		// detail page is shown.
		waitFor(() -> personal.findViewById(R.id.personal_orderdetail_outest_layout) != null
				&& personal.findViewById(R.id.personal_orderdetail_outest_layout).getVisibility() == View.VISIBLE);
		assertEquals("E100002", text(personal, R.id.personal_orderdetail_no));
		assertEquals("￥27.00", text(personal, R.id.personal_orderdetail_allmoney));
		// The two book names are those the server holds for the two products of E100002.
		assertEquals(List.of("宋朝的一天", "细胞里的城市"), rows(personal.findViewById(R.id.personal_orderdetail_booklist), R.id.personal_orderdetail_bookname));
		// e-book orders have no receiver or shipping
		assertEquals(View.GONE, personal.findViewById(R.id.personal_orderdetail_personinfo_layout).getVisibility());

		// a recreated screen (a turn of the tablet) keeps the shown order
		Bundle state = new Bundle();
		// Saves the activity's state as the system would before recreating it.
		new Instrumentation().callActivityOnSaveInstanceState(personal, state);
		// The new activity gets the same intent and the saved state in onCreate.
		BookPersonalActivity turned = Robolectric.buildActivity(BookPersonalActivity.class, personal.getIntent()).setup(state).get();
		idle();
		// The test then presses back on the recreated screen and expects the order detail of
		// E100002 to be visible.
		turned.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		waitFor(() -> turned.findViewById(R.id.personal_orderdetail_outest_layout) != null
				&& turned.findViewById(R.id.personal_orderdetail_outest_layout).getVisibility() == View.VISIBLE);
		assertEquals("E100002", text(turned, R.id.personal_orderdetail_no));
	}

	/** The favourites list; a tap offers the detail page (opened for the product) or removal. */
	@Test
	public void favouritesListOpenAndDelete() throws Exception {
		// Favourites need a token, so login comes before any are added.
		BookPersonalActivity personal = openPersonal(null);
		login(personal);
		PersonalArea area = server.area(PersonalArea.class);
		String token = new AccountManager(app()).getToken();
		for (String pid : new String[] {"1900100001", "1900100002"}) {
			// Adds each product straight on the server with the app's token; statusCode "0" is the
			// answer the test expects for a successful add.
			assertEquals("0", area.addFavoriteNew(Map.of("token", token, "productId", pid)).getString("statusCode"));
		}
		personal.findViewById(R.id.personal_my_dangdang).performClick();
		idle();
		personal.findViewById(R.id.personal_my_favorite).performClick();
		idle();
		ListView list = personal.findViewById(R.id.personal_myfavorite_lv);
		// The list has no footer here, so its count is the number of favourites.
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Product 1900100001 was added first yet is the second row: the list is newest first.
		assertEquals(List.of("长夜行舟", "山河故人"), rows(list, R.id.personal_favorite_commodityname));
		assertEquals(List.of(app().getString(R.string.free), "8.00元"), rows(list, R.id.personal_favorite_salePrice));

		// Row 1 holds product 1900100001, so the detail opened from it must carry that product id.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idle();
		// Item 0 of the options dialog opens the detail page.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// The detail page is only started, not built; the intent's book_object extra is enough to
		// check.
		Intent detail = shadowOf(personal).getNextStartedActivity();
		assertEquals(BookStoreDetailActivity.class.getName(), detail.getComponent().getClassName());
		BookStoreDetailActivity.BookInfoObject book = (BookStoreDetailActivity.BookInfoObject) detail.getSerializableExtra("book_object");
		assertEquals("1900100001", book.mHashMap.get("productId"));

		// Row 0 holds product 1900100002, which item 1 of the dialog deletes.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(List.of("山河故人"), rows(list, R.id.personal_favorite_commodityname));
		assertEquals(app().getString(R.string.personal_delsuccess), ShadowToast.getTextOfLatestToast());
		// The server's list agrees with the screen: one favourite left.
		JSONArray left = area.getFavList(Map.of("token", token)).getJSONArray("favoriteList");
		assertEquals(1, left.length());
	}

	/**
	 * An address is refused while a required field is empty, then added through the province,
	 * city and district pickers, edited and deleted.
	 */
	@Test
	public void addEditAndDeleteAddress() throws Exception {
		BookPersonalActivity personal = openPersonal(null);
		login(personal);
		personal.findViewById(R.id.personal_my_dangdang).performClick();
		idle();
		personal.findViewById(R.id.personal_my_favoriteAddr).performClick();
		idle();
		ListView list = personal.findViewById(R.id.personal_myaddrlist_lv);
		// The list becomes visible once the server's answer, empty for a new account, has arrived.
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());

		// The footer row opens the empty address form.
		personal.findViewById(R.id.personal_footer_view).performClick();
		idle();
		// The receiver is left empty and no region is picked yet, so submit must be refused.
		fillAddress(personal, "中关村大街27号", "100080", "", "13812345678");
		personal.findViewById(R.id.personal_addr_deliversubmit).performClick();
		idle();
		assertEquals(app().getString(R.string.personal_addr_error_notcompleted), ShadowToast.getTextOfLatestToast());
		// Each picker's list comes from the server, so province, city and district are picked in
		// that order.
		pickRegion(personal, R.id.personal_addr_provice_btn, "北京");
		pickRegion(personal, R.id.personal_addr_city_btn, "北京市");
		pickRegion(personal, R.id.personal_addr_area_btn, "海淀区");
		personal.findViewById(R.id.personal_addr_deliversubmit).performClick();
		idle();
		// Regions are now set but the receiver is still empty, so the same refusal comes again.
		assertEquals(app().getString(R.string.personal_addr_error_notcompleted), ShadowToast.getTextOfLatestToast());
		// All fields filled; this submit is sent to the server.
		fillAddress(personal, "中关村大街27号", "100080", "张三", "13812345678");
		personal.findViewById(R.id.personal_addr_deliversubmit).performClick();
		// A one-slot array lets the lambda keep the list it finds, since a local variable assigned
		// inside it must be effectively final; the list is looked up on every poll as the page is
		// shown again after submit.
		ListView[] shown = new ListView[1];
		waitFor(() -> (shown[0] = personal.findViewById(R.id.personal_myaddrlist_lv)) != null
				&& shown[0].getAdapter().getCount() - shown[0].getFooterViewsCount() == 1);
		assertEquals(app().getString(R.string.personal_addsuccess), ShadowToast.getTextOfLatestToast());
		// The row text joins receiver, province, city, district, street, postcode and phone, each
		// followed by a comma.
		assertEquals(List.of("张三,北京,北京市,海淀区,中关村大街27号,100080,13812345678,"), rows(shown[0], R.id.personal_addrs_deliverinfo));

		// Option 0 opens the form filled with the address.
		addressOption(personal, shown[0], 0); // edit
		assertEquals("张三", ((EditText) personal.findViewById(R.id.personal_addr_deliverperson)).getText().toString());
		// The district field shows the region picked earlier.
		assertEquals("海淀区", ((EditText) personal.findViewById(R.id.personal_addr_area_cnt)).getText().toString());
		((EditText) personal.findViewById(R.id.personal_addr_deliverperson)).setText("李四");
		personal.findViewById(R.id.personal_addr_deliversubmit).performClick();
		// Waits until the reloaded list shows the new receiver name.
		waitFor(() -> (shown[0] = personal.findViewById(R.id.personal_myaddrlist_lv)) != null
				&& rows(shown[0], R.id.personal_addrs_deliverinfo).toString().contains("李四"));
		assertEquals(app().getString(R.string.personal_modifysuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("李四,北京,北京市,海淀区,中关村大街27号,100080,13812345678,"), rows(shown[0], R.id.personal_addrs_deliverinfo));

		// Option 1 deletes the address.
		addressOption(personal, shown[0], 1); // delete
		waitFor(() -> shown[0].getAdapter().getCount() - shown[0].getFooterViewsCount() == 0);
		assertEquals(app().getString(R.string.personal_delsuccess), ShadowToast.getTextOfLatestToast());
		// The server holds no address for the token either.
		assertEquals(0, server.area(PersonalArea.class).getCustAddress(Map.of("token", new AccountManager(app()).getToken()))
				.getJSONArray("address").length());
	}

	/** The gift-card balance; an unknown card number is refused, a catalogue card adds its value. */
	@Test
	public void giftCardBalanceAndActivation() throws Exception {
		BookPersonalActivity personal = openPersonal(null);
		login(personal);
		personal.findViewById(R.id.personal_my_dangdang).performClick();
		idle();
		personal.findViewById(R.id.personal_my_giftcard).performClick();
		idle();
		// A new account's balance is zero; the text appears once the server has answered.
		waitFor(() -> "0.0元".equals(text(personal, R.id.personal_giftcard_balance)));
		assertEquals("0.0元", text(personal, R.id.personal_giftcard_balance));
		// The activation form stays hidden until its arrow is tapped.
		assertEquals(View.GONE, personal.findViewById(R.id.personal_giftcard_bottomlayout).getVisibility());
		personal.findViewById(R.id.personal_giftcardactivate_arrowdown).performClick();
		assertEquals(View.VISIBLE, personal.findViewById(R.id.personal_giftcard_bottomlayout).getVisibility());

		// A card number the server does not know is refused with a toast.
		activateCard(personal, "8800009999", "123456");
		String unknown = app().getString(R.string.giftcard_activatefail_9);
		waitFor(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(unknown, ShadowToast.getTextOfLatestToast());

		// This number is a card the server knows; its value raises the balance from 0.0 to 50.0.
		activateCard(personal, "8800000001", "123456");
		waitFor(() -> "50.0元".equals(text(personal, R.id.personal_giftcard_balance)));
		assertEquals("50.0元", text(personal, R.id.personal_giftcard_balance));
		assertEquals(String.format(app().getString(R.string.personal_activate_success), "50"), ShadowToast.getTextOfLatestToast());
		// A successful activation clears the card number field.
		assertEquals("", text(personal, R.id.personal_giftcard_account_text));
	}

	/** E-coupons: none yet; an unknown code is refused; a catalogue coupon is bound and listed. */
	@Test
	public void couponListAndActivation() throws Exception {
		// A stored cart id makes the login path start from a cart made before login.
		new ConfigManager(app()).getEditor().putString("init_cartId", "cart-53").commit(); // a cart made before login
		BookPersonalActivity personal = openPersonal(null);
		login(personal);
		personal.findViewById(R.id.personal_my_dangdang).performClick();
		idle();
		personal.findViewById(R.id.personal_my_giftelec).performClick();
		// The coupon page was started for a result; its intent is built here as a separate
		// activity.
		Intent intent = shadowOf(personal).getNextStartedActivityForResult().intent;
		Activity coupons = Robolectric.buildActivity(BookStoreCouponActivity.class, intent).setup().get();
		View tip = coupons.findViewById(R.id.personal_giftelec_failedtip);
		// A new account has no coupons, so the failed tip shows the no-data text once the server
		// has answered.
		waitFor(() -> tip.getVisibility() == View.VISIBLE);
		assertEquals(app().getString(R.string.giftelec_nodata), text(coupons, R.id.personal_giftelec_failedtip));
		// The account info block is visible even with no coupons.
		assertEquals(View.VISIBLE, coupons.findViewById(R.id.personal_gift_account_info).getVisibility());

		// The arrow opens the activation form.
		coupons.findViewById(R.id.personal_giftactivate_arrowdown).performClick();
		((EditText) coupons.findViewById(R.id.personal_gift_account_text)).setText("EC2099999999");
		((EditText) coupons.findViewById(R.id.personal_gift_password_text)).setText("111111");
		// An unknown coupon code is refused with giftelec_noexist.
		coupons.findViewById(R.id.personal_gift_activate).performClick();
		String noSuch = app().getString(R.string.giftelec_noexist);
		waitFor(() -> noSuch.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(noSuch, ShadowToast.getTextOfLatestToast());

		((EditText) coupons.findViewById(R.id.personal_gift_account_text)).setText("EC2012000001");
		// The password typed before is kept; only the code changes.
		coupons.findViewById(R.id.personal_gift_activate).performClick();
		String bound = app().getString(R.string.giftelec_activitesuccess);
		waitFor(() -> bound.equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the list reloads 300 ms later
		ListView list = coupons.findViewById(R.id.personal_giftelec_listview);
		// After the delayed reload the list holds the bound coupon.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(List.of("EC2012000001"), rows(list, R.id.personal_giftelec_item_num_v));
		assertEquals(List.of("¥10.0"), rows(list, R.id.personal_giftelec_item_amount_v));
		// A bound coupon clears the code field.
		assertEquals("", ((EditText) coupons.findViewById(R.id.personal_gift_account_text)).getText().toString());
	}

	/** The login form shown for a refused token also registers: its register button opens the register form. */
	@Test
	public void tokenRefusedFormOpensRegisterAndRegisters() throws Exception {
		BookPersonalActivity personal = openPersonal(null);
		login(personal);
		// Removing the token on the server alone makes the server refuse the app's next request
		// while the app still thinks it is logged in.
		server.tokens.remove(new AccountManager(app()).getToken());
		personal.findViewById(R.id.personal_username).performClick();
		// Unbind sends the stale token; the refusal brings the login form into the container.
		ShadowDialog.getLatestDialog().findViewById(R.id.make_cancle).performClick();
		waitFor(() -> shown(personal) instanceof BookRegisterAndLoginFragment);

		((EditText) personal.findViewById(R.id.register_login_pwd)).setText("secret12");
		// On the login form the register button switches to the register form, shown by the second
		// password field.
		personal.findViewById(R.id.register_button).performClick();
		assertEquals(View.VISIBLE, personal.findViewById(R.id.register_login_pwd2_layout).getVisibility());
		String user = "n" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		fillAndRegister(personal, user, "secret12");
		// The new name reaching the server shows the register form works when reached this way.
		waitFor(() -> server.passwords.containsKey(user));
		assertEquals("secret12", server.passwords.get(user));
	}

	/**
	 * Rule: a token the server no longer knows (the account used elsewhere) is answered with errorCode 1;
	 * the centre drops the local login and shows the login form in place, which logs in again.
	 */
	@Test
	public void tokenRefusedByServerAsksToLogInAgain() throws Exception {
		BookPersonalActivity personal = openPersonal(null);
		String user = login(personal);
		AccountManager account = new AccountManager(app());
		// Only the server forgets the token; the app still holds it until the refusal.
		server.tokens.remove(account.getToken());

		personal.findViewById(R.id.personal_username).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.make_cancle).performClick(); // unbind
		// The refused unbind leaves the activity open and shows the login form in its container.
		waitFor(() -> shown(personal) instanceof BookRegisterAndLoginFragment);
		assertEquals(app().getString(R.string.bookinfo_token_bad), ShadowToast.getTextOfLatestToast());
		// The form's extra tip tells why login is asked for again.
		assertEquals(app().getString(R.string.tokenbad_login), text(personal, R.id.register_login_extra_tip));
		assertFalse(account.checkTokenValid());
		// The app dropped the local token on the refusal.
		assertNull(account.getToken());
		assertFalse(personal.isFinishing());
		// No UnbindingService was started, so the device stayed bound.
		assertNull(shadowOf(app()).getNextStartedService()); // nothing was unbound

		// The login form is filled with the previous user's name.
		assertEquals(user, ((EditText) personal.findViewById(R.id.register_login_username)).getText().toString());
		fillAndLogin(personal, user, "secret12");
		waitFor(() -> account.checkTokenValid());
		// The new token is known on the server again.
		assertEquals(user, server.tokens.get(account.getToken()));
	}

	// ---------------------------------------------------------------------------------------------

	/** A new account on the server (its own, so each test binds afresh). */
	static String newAccount(String password) {
		String user = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		server.passwords.put(user, password);
		return user;
	}

	/**
	 * Opens the personal centre the way the shelf's personal button does (no extra), or with the
	 * key_personal extra that other screens pass.
	 */
	static BookPersonalActivity openPersonal(String entry) throws Exception {
		// Both paths end in an intent for BookPersonalActivity; only the first checks that the
		// shelf really started it.
		Intent intent;
		if (entry == null) {
			// A fresh shelf is built just to tap its personal button; its started intent is what
			// the personal centre receives.
			BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
			shelf.findViewById(R.id.main_button_person).performClick();
			intent = shadowOf(shelf).getNextStartedActivity();
			assertEquals(BookPersonalActivity.class.getName(), intent.getComponent().getClassName());
		} else {
			// P_Key_Name carries the entry value, as the login entry of other screens does.
			intent = new Intent(app(), BookPersonalActivity.class).putExtra(BookPersonalActivity.P_Key_Name, entry);
		}
		// setup() runs create, start and resume; idle then runs what those posted on the main
		// looper.
		BookPersonalActivity personal = Robolectric.buildActivity(BookPersonalActivity.class, intent).setup().get();
		idle();
		return personal;
	}

	/** Logs a new account in from the personal centre's main page and waits for the main page again. */
	static String login(BookPersonalActivity personal) throws Exception {
		// The fresh account uses the same password the tests reuse when logging in again.
		String user = newAccount("secret12");
		personal.findViewById(R.id.personal_login_btn).performClick();
		idle();
		fillAndLogin(personal, user, "secret12");
		AccountManager account = new AccountManager(app());
		// Waits for a valid token, the main page back in the container and the user info visible,
		// so callers can tap account views at once.
		waitFor(() -> account.checkTokenValid() && shown(personal) instanceof BookPersonalMainFragment
				&& personal.findViewById(R.id.personal_userinfo_layout).getVisibility() == View.VISIBLE);
		assertTrue(account.checkTokenValid());
		return user;
	}

	/**
	 * Fills the login form's fields and taps its login button; the caller waits for the answer.
	 */
	static void fillAndLogin(Activity personal, String user, String password) {
		((EditText) personal.findViewById(R.id.register_login_username)).setText(user);
		((EditText) personal.findViewById(R.id.register_login_pwd)).setText(password);
		personal.findViewById(R.id.login_button).performClick();
	}

	/**
	 * Fills both password fields with the same text, so the form's match check passes, and taps
	 * register.
	 */
	static void fillAndRegister(Activity personal, String user, String password) {
		((EditText) personal.findViewById(R.id.register_login_username)).setText(user);
		((EditText) personal.findViewById(R.id.register_login_pwd)).setText(password);
		((EditText) personal.findViewById(R.id.register_login_pwd2)).setText(password);
		personal.findViewById(R.id.register_button).performClick();
	}

	/**
	 * Sets the four text fields of the address form; regions are picked separately with
	 * pickRegion.
	 */
	static void fillAddress(Activity a, String street, String postcode, String person, String mobile) {
		((EditText) a.findViewById(R.id.personal_addr_deliverstreetAddr)).setText(street);
		((EditText) a.findViewById(R.id.personal_addr_deliverPostcode)).setText(postcode);
		((EditText) a.findViewById(R.id.personal_addr_deliverperson)).setText(person);
		((EditText) a.findViewById(R.id.personal_addr_deliverphone)).setText(mobile);
	}

	/** Taps a region picker's button and picks the named region from the list the server sent. */
	static void pickRegion(Activity a, int button, String name) throws Exception {
		// The latest dialog is kept so the wait can tell the new picker's dialog from one shown
		// before.
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(button).performClick();
		// The picker opens only when the server's region list has arrived, hence a wait instead of
		// idle.
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = d.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row of the picker list is itself a text view holding a region name.
			if (name.equals(((TextView) list.getAdapter().getView(i, null, list)).getText().toString())) {
				shadowOf(d).clickOnItem(i);
				idle();
				return;
			}
		}
		// No row matched; the names seen and the latest toast go into the error to show why.
		List<String> seen = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			seen.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		throw new AssertionError("no region " + name + " in " + seen + " " + ShadowToast.getTextOfLatestToast());
	}

	/** Taps the first address row and picks an option (list entry: 0 edit, 1 delete). */
	static void addressOption(Activity a, ListView list, int option) {
		// The tap on the first row opens the address options dialog.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		// Picks the option by its position in the dialog.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(option);
		idle();
	}

	/**
	 * Fills the gift-card number and password and taps activate; the caller waits for the answer.
	 */
	static void activateCard(Activity a, String number, String password) {
		((EditText) a.findViewById(R.id.personal_giftcard_account_text)).setText(number);
		((EditText) a.findViewById(R.id.personal_giftcard_password_text)).setText(password);
		a.findViewById(R.id.personal_giftcard_activate).performClick();
	}

	/** The texts of a list's rows (a row is the text view itself or holds one with this id). */
	static List<String> rows(ListView list, int textId) {
		List<String> out = new ArrayList<String>();
		// Footer rows are left out by subtracting their count; header rows are not.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Simple lists use a text view as the whole row; others hold the text view under
			// textId.
			TextView tv = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(textId);
			out.add(tv.getText().toString());
		}
		return out;
	}

	static Fragment shown(Activity personal) {
		// The personal centre swaps its pages as fragments in this container, so the fragment
		// found tells which page shows.
		return personal.getFragmentManager().findFragmentById(R.id.personal_container);
	}

	/**
	 * Runs the main looper until done holds, while background tasks and server calls finish (30 s at most:
	 * the first request of a run loads the HTTP client into Robolectric's sandbox, slow on a busy machine).
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// This hides JobTestSupport.waitFor(BooleanSupplier) for calls made in this class; calls
		// inside JobTestSupport's own methods still get its 10 s limit.
		waitFor(done, 30000);
	}
}
