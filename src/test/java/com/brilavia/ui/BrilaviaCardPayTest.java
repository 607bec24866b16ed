/*
 * Robolectric tests of the card payment path: MyMainActivity, built in TEST mode from a plain
 * host, starts the card page; the tests fill it, tap next, and check the error popup or the intent
 * to the order page. PayService's static test switch decides whether the gateway approves, so
 * tearDown resets it.
 */
package com.brilavia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilavia.third.InitInfo;
import com.dangdang.ReaderHD.activity.BookStoreShopCarIndentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.LayoutLarge;
import unnamed.PayService;

/**
 * Card path of the order page (BookStoreShopCarIndentActivity.callBrilaVia): MyMainActivity opens the
 * first-commit card page, the user fills it and presses next, and the kit's gateway stand-in decides.
 */
@RunWith(RobolectricTestRunner.class)
public class BrilaviaCardPayTest {

	private static final String DECLINED = "交易被拒绝，未扣款。";

	/**
	 * Kept in fields so tearDown can destroy the card page even when an assert fails.
	 */
	private ActivityController<? extends Activity> host;
	private ActivityController<BrilaviaCreditCardPayActivity_01> card;

	@After
	public void tearDown() {
		PayService.setApprovedForTests(false);
		if (card != null) {
			// card is still null if openCardPage failed before building the page.
			card.pause().stop().destroy(); // ends the page's ScrollThread
		}
	}

	/** Starts the card payment as callBrilaVia does and brings up the card page it opens. */
	private BrilaviaCreditCardPayActivity_01 openCardPage() {
		host = Robolectric.buildActivity(Activity.class).setup();
		Activity from = host.get();
		InitInfo info = new InitInfo("书城", "", "", "", "25.80", "20240101", "P20240101001");
		// The constructor itself starts the card page from the host; Robolectric records that
		// intent instead of launching it, so it is read back and built by hand.
		new MyMainActivity(from, BookStoreShopCarIndentActivity.class, new LinearLayout(from), info,
				"10012138842", "http://127.0.0.1/payment", 9451, MyMainActivity.TEST);
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(BrilaviaCreditCardPayActivity_01.class.getName(), started.getComponent().getClassName());
		// Built from the recorded intent so the page receives its extras.
		card = Robolectric.buildActivity(BrilaviaCreditCardPayActivity_01.class, started).setup();
		return card.get();
	}

	private static void type(Activity page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	/**
	 * Only the expiry varies; it is four digits, month first, so "1316" is month 13 and "0716"
	 * month 7.
	 */
	private static void fill(Activity page, String expiry) {
		type(page, LayoutLarge.CREDIT_CARD_VIEW, "6225880112345678");
		type(page, LayoutLarge.USEFUL_DATE_VIEW, expiry);
		type(page, LayoutLarge.CVV2_VIEW, "123");
		type(page, LayoutLarge.REAL_NAME_VIEW, "张三");
		type(page, LayoutLarge.IDENTITY_CARD_NUMBER_VIEW, "11010519491231002X");
		type(page, LayoutLarge.PHONE_NUMBER_VIEW, "13800138000");
	}

	/**
	 * A DOWN then UP pair 50 ms apart, since the page's buttons act on touch events; idle runs the
	 * posted main-thread work so popups and started pages reach the asserts.
	 */
	private static void tap(View v) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String popupText(BrilaviaCreditCardPayActivity_01 page, int id) {
		// The asserts below read view id 1 as the popup's title and id 2 as its message.
		return ((TextView) page.errorPopup.getContentView().findViewById(id)).getText().toString();
	}

	@Test
	public void declinedCardCheckShowsGatewayMessageAndLeavesOrderUnpaid() {
		BrilaviaCreditCardPayActivity_01 page = openCardPage();

		// month 13 is refused on the page (isUsed) before anything is submitted
		fill(page, "1316");
		// The popup shows, but without the gateway's decline text, so the form was stopped on the
		// page itself.
		tap(page.findViewById(LayoutLarge.CREDIT_CARD_NEXT_BUTTON));
		assertTrue(page.errorPopup.isShowing());
		assertFalse(DECLINED.equals(popupText(page, 2)));
		tap(page.errorButton);
		assertFalse(page.errorPopup.isShowing());

		// a valid form is submitted to the gateway, which declines it
		type(page, LayoutLarge.USEFUL_DATE_VIEW, "0716");
		tap(page.findViewById(LayoutLarge.CREDIT_CARD_NEXT_BUTTON));
		assertTrue(page.errorPopup.isShowing());
		assertEquals("鉴权失败", popupText(page, 1));
		assertEquals(DECLINED, popupText(page, 2));
		// No page is started and the result state stays false, so the order is left unpaid.
		assertNull(shadowOf(page).getNextStartedActivity());
		assertFalse(MyMainActivity.getResultState());
	}

	@Test
	public void passedCardCheckForwardsCardToOrderPageWhereDeclinedPaymentEndsUnpaid() {
		BrilaviaCreditCardPayActivity_01 page = openCardPage();
		fill(page, "0716");
		page.findViewById(LayoutLarge.ACCEPT_TOGGLE_BUTTON).performClick();
		// Approval is on for this one tap only, so the card check passes while the later payment
		// on the order page is declined.
		PayService.setApprovedForTests(true); // only the card check passes
		tap(page.findViewById(LayoutLarge.CREDIT_CARD_NEXT_BUTTON));
		PayService.setApprovedForTests(false);

		Intent toOrder = shadowOf(page).getNextStartedActivity();
		assertEquals(BrilaviaOrderFromActivity.class.getName(), toOrder.getComponent().getClassName());
		assertEquals("6225880112345678", toOrder.getStringExtra("pan"));
		assertEquals("0716", toOrder.getStringExtra("date"));
		assertEquals("123", toOrder.getStringExtra("cvv2"));
		assertEquals("张三", toOrder.getStringExtra("holderName"));
		assertEquals("11010519491231002X", toOrder.getStringExtra("id"));
		assertEquals("13800138000", toOrder.getStringExtra("phoneNo"));
		assertEquals(0, toOrder.getIntExtra("number", -1));
		assertTrue(toOrder.getBooleanExtra("boolean", false));

		ActivityController<BrilaviaOrderFromActivity> order = Robolectric.buildActivity(BrilaviaOrderFromActivity.class, toOrder).setup();
		order.get().payButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// After the decline the result state stays false, the decline text is toasted, and the
		// order page starts BookStoreShopCarIndentActivity and finishes itself.
		assertFalse(MyMainActivity.getResultState());
		assertEquals(DECLINED, ShadowToast.getTextOfLatestToast());
		Intent back = shadowOf(order.get()).getNextStartedActivity();
		assertEquals(BookStoreShopCarIndentActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(order.get().isFinishing());
		// tearDown destroys only the card page, so the order page is destroyed here.
		order.pause().stop().destroy();
	}
}
