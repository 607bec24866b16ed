package com.dangdang.ReaderHD.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dangdang.ReaderHD.R;
import com.dangdang.ReaderHD.domain.InbuildBooks;
import com.dangdang.ReaderHD.service.ShelfBookStoreService;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Book files as the shelf lays them out and removes them, through the code that uses the layout.
 */
@RunWith(RobolectricTestRunner.class)
public class DangdangFileManagerTest {

	/**
	 * Installing the bundled books again (InbuildBooks, run by the shelf on first login) deletes each
	 * old epub with deleteBook. The reader only unpacks an epub whose folder is missing and reuses the
	 * .cache page counts, so the old unpacked folder and cache must go with the epub.
	 */
	@Test
	public void reinstalledBundledBookDropsOldUnpackedFolderAndPageCache() throws Exception {
		Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
		String id = "has_key_1900063265";
		File bookDir = new File(DangdangFileManager.getRootPath(shelf) + "undefine" + File.separator
				+ DangdangFileManager.USER_BOOK_DIR + id);
		File epub = new File(bookDir, id + ".epub");
		File unpacked = new File(bookDir, id);
		File cache = new File(bookDir, id + ".epub.cache");
		new File(unpacked, "OEBPS").mkdirs();
		Files.write(epub.toPath(), "old epub".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(unpacked, "OEBPS/chapter1.xhtml").toPath(), "old".getBytes(StandardCharsets.UTF_8));
		Files.write(cache.toPath(), "old page counts".getBytes(StandardCharsets.UTF_8));

		new InbuildBooks(shelf, ShelfBookStoreService.getInstance(shelf)).execute();
		SharedPreferences prefs = shelf.getSharedPreferences("p_book_shelf", Context.MODE_PRIVATE);
		for (int i = 0; i < 200 && !prefs.contains("add_help11") && !prefs.contains("add_help_account"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("install did not finish", prefs.getBoolean("add_help11", false));

		assertFalse(unpacked.exists());
		assertFalse(cache.exists());
		try (InputStream raw = shelf.getResources().openRawResource(R.raw.bp_132435602975724175_free)) {
			assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(epub.toPath()));
		}
	}
}
