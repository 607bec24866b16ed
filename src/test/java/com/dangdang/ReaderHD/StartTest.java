package com.dangdang.ReaderHD;

import static com.dangdang.ReaderHD.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dangdang.ReaderHD.activity.BookShelfActivity;
import com.dangdang.ReaderHD.utils.ConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StoreServer;

/**
 * The app's start as the launcher runs it: DDMain checks for an upgrade, installs the CSS, opens the
 * bookshelf and finishes; on the first run the shelf installs and shows the three help books. Also the
 * way to run the app here (README "Start"): it prints the activity on screen with its visible texts and
 * saves a picture of it to target/start.png. It starts the stub store server itself where the app looks
 * for it (the port of the setting reader.server, default 18080).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void firstStartShowsHelpBooksOnShelf() throws Exception {
		StoreServer server = StoreServer.startForApp();
		try {
			Application app = RuntimeEnvironment.getApplication();
			Activity main = Robolectric.buildActivity(DDMain.class).setup().get();
			assertTrue("DDMain finishes once the shelf is started", main.isFinishing());

			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(BookShelfActivity.class.getName(), next.getComponent().getClassName());
			Activity shelf = Robolectric.buildActivity(BookShelfActivity.class, next).setup().get();
			GridView grid = shelf.findViewById(R.id.bookshelf_content_gridview);
			String noUpdate = app.getString(R.string.noupdate_tip);
			List<String> titles = new ArrayList<String>();
			for (int name : new int[] {R.string.inbuild_book_name_14, R.string.inbuild_book_name_13, R.string.inbuild_book_name_11}) {
				titles.add(app.getString(name));
			}
			// the help books are installed in the background, then the shelf reloads; the upgrade
			// check's answer comes back from the server as a toast
			List<String> texts = new ArrayList<String>();
			waitFor(() -> {
				texts.clear();
				visibleTexts(shelf.getWindow().getDecorView(), texts);
				return texts.containsAll(titles) && ShadowToast.showedToast(noUpdate);
			});
			System.out.println("Showing: " + shelf.getClass().getName());
			System.out.println("Texts: " + texts);
			savePicture(shelf, new File("target/start.png"));

			assertTrue("help books shown: " + texts, texts.containsAll(titles));
			int books = 0;
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				books += grid.getAdapter().getItem(i) == null ? 0 : 1;
			}
			assertEquals("books on the shelf", 3, books);
			assertTrue("the upgrade check was answered", ShadowToast.showedToast(noUpdate));

			// the next start asks the server for the CSS and records its newer version 1.0
			Robolectric.buildActivity(DDMain.class).setup();
			ConfigManager config = new ConfigManager(app);
			waitFor(() -> config.getPreferences().getString("reader_epub_css_version", "").endsWith("epubCss_1.0"));
			String css = config.getPreferences().getString("reader_epub_css_version", "");
			assertTrue(css, css.endsWith("epubCss_1.0"));
			assertTrue(new String(Files.readAllBytes(new File(css).toPath()), StandardCharsets.UTF_8).startsWith("body{"));
		} finally {
			server.stop();
		}
	}

	private static void visibleTexts(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				visibleTexts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static void savePicture(Activity a, File file) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		file.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}
}
