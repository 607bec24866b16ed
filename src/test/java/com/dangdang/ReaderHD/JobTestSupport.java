package com.dangdang.ReaderHD;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.dangdang.ReaderHD.activity.BookShelfActivity;
import com.dangdang.ReaderHD.activity.BookStoreGiftCardActivity;
import com.dangdang.ReaderHD.activity.BookStoreActivity;
import com.dangdang.ReaderHD.domain.ShelfBook;
import com.dangdang.ReaderHD.network.DangDangParams;
import com.dangdang.ReaderHD.utils.AccountManager;
import com.dangdang.ReaderHD.utils.ConfigManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StoreServer;

/**
 * What the job tests share: the stub store server each test class starts where the app looks for it,
 * the bounded main-looper wait, a fresh process's singletons, the logged-in state, and the way the
 * user opens the shelf and the store and finds what they started.
 */
public abstract class JobTestSupport {

	static StoreServer server;
	/** The shelf openShelf started last, to pause and resume it as other screens cover it. */
	static ActivityController<BookShelfActivity> shelfScreen;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StoreServer.startForApp();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, while background tasks and server calls finish (10 s at most, or millis). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		waitFor(done, 10000);
	}

	static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			idle();
			Thread.sleep(20);
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
		idle();
	}

	/**
	 * Each test is a fresh install in a new process: the app's singletons that keep the previous
	 * test's context (and so its database files) are dropped.
	 */
	static void dropSingletons(Class<?>... classes) throws Exception {
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/**
	 * Puts this user in the logged-in state the way the login screen leaves it (account preferences
	 * and the request parameters), and gives the stub server the same token.
	 */
	static void loggedIn(String user, String token) {
		new AccountManager(app()).saveLoginResult(user, token);
		DangDangParams.initPublicParams(app(), token);
		server.tokens.put(token, user);
	}

	/**
	 * Logs this user in (token "token-" + user), and gives the stub server this device's public key
	 * (as binding does) and the user's bought books.
	 */
	static void login(String user, String... bought) {
		loggedIn(user, "token-" + user);
		server.publicKeys.put(user, new ConfigManager(app()).getPublicKey());
		server.bought.put(user, new LinkedHashSet<String>(Arrays.asList(bought)));
	}

	/** Starts the app from its launcher activity and returns the shelf once the help books are on it. */
	static BookShelfActivity openShelf() throws Exception {
		Activity main = Robolectric.buildActivity(DDMain.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(BookShelfActivity.class.getName(), next.getComponent().getClassName());
		shelfScreen = Robolectric.buildActivity(BookShelfActivity.class, next).setup();
		BookShelfActivity shelf = shelfScreen.get();
		GridView grid = shelf.findViewById(R.id.bookshelf_content_gridview);
		waitFor(() -> grid.getAdapter().getCount() >= 3 && grid.getAdapter().getItem(2) != null);
		return shelf;
	}

	static List<String> titles(BookShelfActivity shelf) {
		GridView grid = shelf.findViewById(R.id.bookshelf_content_gridview);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ShelfBook b = (ShelfBook) grid.getAdapter().getItem(i);
			if (b != null) {
				out.add(b.getmTitle());
			}
		}
		return out;
	}

	/** Taps a pay page's gift-card button and sets up the gift-card page it opens. */
	static BookStoreGiftCardActivity giftCardPage(Activity pay) throws Exception {
		pay.findViewById(R.id.brought_pay_gift).performClick();
		waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
		Intent giftIntent = shadowOf(pay).getNextStartedActivity();
		assertEquals(BookStoreGiftCardActivity.class.getName(), giftIntent.getComponent().getClassName());
		return Robolectric.buildActivity(BookStoreGiftCardActivity.class, giftIntent).setup().get();
	}

	/** The next activity started with this class name or action, or null. */
	static Intent started(String classOrAction) {
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;) {
			if (classOrAction.equals(i.getAction()) || i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	/** The shelf's store button opens the store (BookStoreActivity with its home tab). */
	static BookStoreActivity openStore() {
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
		shelf.findViewById(R.id.main_button_bookstore).performClick();
		Intent next = shadowOf(shelf).getNextStartedActivity();
		assertEquals(BookStoreActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(BookStoreActivity.class, next).setup().get();
	}

	/** The page showing in the store's current tab (group inside group). */
	static Activity leaf(BookStoreActivity store) {
		Activity a = store;
		while (a instanceof ActivityGroup) {
			a = ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
		}
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
