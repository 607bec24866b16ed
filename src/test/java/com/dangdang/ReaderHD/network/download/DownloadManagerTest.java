package com.dangdang.ReaderHD.network.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dangdang.ReaderHD.network.RequestConstant.DangDang_Method;
import com.dangdang.ReaderHD.network.download.DownloadManager.DownloadExp;
import com.dangdang.ReaderHD.network.download.DownloadManager.DownloadInfo;
import com.dangdang.ReaderHD.network.download.DownloadManager.IDownloadListener;
import com.dangdang.ReaderHD.network.download.DownloadManagerFactory.DownloadModule;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The download engine (DownloadManager, DownloadQueue, DownloadTask) driven the way
 * BaseDownloadActivity does for the upgrade screen: a listener registered for the DOWNM module and
 * Downloads of the DownloadAsUrl action, against a local HTTP server that honours Range.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	private static final int SIZE = 256 * 1024;
	/** bytes the server sends before it holds the first response */
	private static final int FIRST_PART = 64 * 1024;

	private final byte[] content = new byte[SIZE];
	/** Range header of each request, "none" when it had none */
	private final List<String> ranges = new CopyOnWriteArrayList<String>();
	private final CountDownLatch release = new CountDownLatch(1);
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private HttpServer server;
	/** listener calls other than onDownloading, in order */
	private final List<String> events = new ArrayList<String>();
	/** bytes done as the last onDownloading saw them */
	private volatile long progress;

	@Before
	public void startServer() throws Exception {
		new Random(7).nextBytes(content);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ReaderHD.apk", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range == null ? "none" : range);
			int from = 0;
			int to = SIZE - 1;
			if (range != null) {
				String[] r = range.substring("bytes=".length()).split("-");
				from = Integer.parseInt(r[0]);
				if (r.length > 1) {
					to = Math.min(to, Integer.parseInt(r[1]));
				}
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + SIZE);
			}
			exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int pos = from; pos <= to; pos += 4096) {
					if (range == null && pos == FIRST_PART) {
						release.await(10, TimeUnit.SECONDS); // hold until the test paused
					}
					out.write(content, pos, Math.min(4096, to + 1 - pos));
					out.flush();
				}
			} catch (Exception e) {
				// the paused task dropped the connection
			}
		});
		server.setExecutor(pool);
		server.start();
	}

	@After
	public void stopServer() {
		release.countDown();
		server.stop(0);
		pool.shutdownNow();
	}

	/**
	 * Started as the upgrade screen starts its apk (DOWNM, DownloadAsUrl with id, url, start,
	 * total, file), paused once part of it is on disk, then started again the way the screens do
	 * for a paused download (start = bytes on disk): the second request asks for the rest only and
	 * the finished file is the server's file.
	 */
	@Test
	public void pausedDownloadResumesFromItsOffsetAndFinishesWholeFile() throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ReaderHD.apk";
		File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "apk/ReaderHD.apk");
		DangDang_Method action = DangDang_Method.DownloadAsUrl;
		DownloadManager manager = DownloadManagerFactory.getFactory().create(DownloadModule.DOWNM);
		manager.registerDownloadListener(DownloadModule.DOWNM, new IDownloadListener() {
			@Override
			public void onFileTotalSize(DownloadInfo info) {
				events.add("total " + info.progress.total);
			}

			@Override
			public void onDownloading(DownloadInfo info) {
				progress = info.progress.progress;
			}

			@Override
			public void onPauseDownload(DownloadInfo info) {
				events.add("pause " + info.progress.progress);
			}

			@Override
			public void onDownloadFinish(DownloadInfo info) {
				events.add("finish " + info.progress.progress + "/" + info.progress.total + " " + info.download.getParams()[0]);
			}

			@Override
			public void onDownloadFailed(DownloadInfo info, DownloadExp exp) {
				events.add("failed " + exp.statusCode);
			}
		});
		try {
			manager.startDownload(Download.create(action, "apk1", url, 0L, 0L, apk));
			waitFor(() -> progress == FIRST_PART);
			manager.pauseDownload(Download.create(action, "apk1", url, apk.length(), (long) SIZE, apk));
			release.countDown();
			waitFor(() -> events.size() == 2);
			assertEquals(Arrays.asList("total " + SIZE, "pause " + FIRST_PART), events);
			assertEquals(FIRST_PART, apk.length());

			manager.startDownload(Download.create(action, "apk1", url, apk.length(), (long) SIZE, apk));
			waitFor(() -> events.size() == 3);
			assertEquals("finish " + SIZE + "/" + SIZE + " apk1", events.get(2));
			assertEquals(Arrays.asList("none", "bytes=" + FIRST_PART + "-" + SIZE), ranges);
			assertArrayEquals(content, Files.readAllBytes(apk.toPath()));
		} finally {
			manager.unRegisterDownloadListener(DownloadModule.DOWNM);
		}
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out: events " + events + ", requests " + ranges);
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
