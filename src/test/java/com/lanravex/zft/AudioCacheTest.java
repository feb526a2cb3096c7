/*
 * Drives AudioCacheService end to end against a local HTTP server that serves a 20000-byte body.
 * Host delivers the started intents, and every local broadcast the cache sends is recorded as its
 * action suffix plus any STATUS extra. The tests cover download, repeat download, delete, save and
 * load, merging a loaded file, failures and cancel. They also check that results land in the cache
 * file that was current when the work began, even after the current file changed.
 */
package com.lanravex.zft;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of every intent extra key the cache reads, joined to names such as FROM_URI or
	 * STATUS.
	 */
	private static final String X = "com.lanravex.zft.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built before setUp runs, so its constructor has already cleared any receivers left in the
	 * broadcast manager by an earlier test.
	 */
	private final Host host = new Host(app);
	private final List<String> got = new ArrayList<>();
	/**
	 * Sent in 20 writes of 1000 bytes; a path starting with /slow sleeps 100 ms after each write,
	 * so its download takes about two seconds and can be cancelled midway.
	 */
	private final byte[] body = new byte[20000];
	private HttpServer server;
	private String accept;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// The deleter's work runs in line
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Arrays.fill(body, (byte) 7);
		// Port 0 lets the system pick a free loopback port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Kept so a test can check the Accept header that the downloader sent.
			accept = exchange.getRequestHeaders().getFirst("Accept");
			String path = exchange.getRequestURI().getPath();
			// A .html path is answered as a web page, which unreachableOrHtmlEndsInError expects
			// to end in ERROR instead of a cached file.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < body.length; i += 1000) {
					out.write(body, i, 1000);
					out.flush();
					if (path.startsWith("/slow")) Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				// stopped
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED CANCELLED STATUS_CHANGE".split(" "))
			filter.addAction("com.lanravex.zft.AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(X + "STATUS");
				// The action prefix is 38 characters long, so
				// com.lanravex.zft.AudioCache.broadcast.SAVED is recorded as SAVED, and a status
				// change as, for example, STATUS_CHANGE QUEUED.
				got.add(intent.getAction().substring(38) + (status != null ? " " + status : ""));
			}
		}, filter);
		// Taken from Host's one controller per service class, which is the controller its run()
		// starts intents on.
		service = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent action(String action) {
		return new Intent("com.lanravex.zft.AudioCache.action." + action, null, app, AudioCacheService.class);
	}

	@Test
	public void downloadFetchesTheFileMarksItPlaysAndSaves() throws Exception {
		// Running the load of d.dat first and then clearing the list leaves only the download's
		// own broadcasts for the check below.
		service.setCurrentFile("d.dat", false);
		host.run();
		got.clear();
		String url = url("/song.mp3");
		// Broadcast back once the file is in, because AUTOPLAY is set; the first broadcast the app
		// sends is expected to be this one.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		Intent download = action("DOWNLOAD").putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true)
				.putExtra(X + "AUTOPLAY_INTENT", play);
		app.startService(download);
		host.run();
		String path = service.getPath(url);
		assertTrue(path.startsWith(service.currentCache.getCacheFolder()));
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url));
		assertEquals("audio/*", accept);
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), got);
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved());

		got.clear();
		// The same request again finds the URL already cached, so the expected broadcasts are only
		// READY and ALREADY_IN_CACHE.
		app.startService(download);
		host.run();
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), got);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadFinishingAfterAMoveIsRecordedInItsOwnFile() throws Exception {
		String url = url("/song.mp3");
		service.setCurrentFile("a.dat", false);
		service.download(url);
		// Switching the current file before host.run() lets the download finish only afterwards,
		// so its result must go to a.dat and not to b.dat.
		service.setCurrentFile("b.dat", false);
		host.run();
		assertFalse(service.containsKey(url));
		assertTrue(AudioCacheMap.read(app.openFileInput("a.dat")).isCached(url));
		assertTrue(got.contains("DOWNLOADED"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String url = url("/song.mp3");
		// Puts a real file where the cache would store the URL and marks it downloaded, so DELETE
		// has a file to remove.
		File file = new File(service.currentCache.createPath(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
		service.currentCache.setPath(url, file.getPath());
		service.setDownloaded(url, true);
		app.startService(action("DELETE").putExtra(X + "FROM_URI", url));
		host.run();
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), got);

		// A delete that completes after the current file changed is recorded in its own file.
		Files.write(file.toPath(), body);
		service.setDownloaded(url, true);
		// Held so the old map can still be checked after the switch to e.dat.
		AudioCacheMap cache = service.currentCache;
		service.delete(url);
		service.setCurrentFile("e.dat", false);
		host.run();
		assertFalse(cache.isCached(url));
		assertFalse(service.containsKey(url));
	}

	@Test
	public void saveAndLoadKeepTheItems() {
		service.setCurrentFile("c.dat", false);
		service.setStatus("q", CacheItem.Status.QUEUED);
		service.currentCache.setPath("d", "/d.mp3");
		service.setDownloaded("d", true);
		app.startService(action("SAVE_CACHE"));
		host.run();
		assertTrue(got.contains("SAVED"));

		// With nothing held for c.dat, setCurrentFile has to read the saved file, and that read
		// happens only once host.run() delivers the work.
		AudioCacheService.putCache("c.dat", null);
		service.setCurrentFile("c.dat", false);
		assertFalse(service.containsKey("q"));
		host.run();
		assertTrue(got.contains("LOADED"));
		assertEquals(CacheItem.Status.QUEUED, service.getItem("q").status);
		assertTrue(service.isCached("d"));
		assertEquals("/d.mp3", service.getPath("d"));
	}

	@Test
	public void loadWithMergeAndDeleteMergesAndDeletesTheFile() throws Exception {
		// A separate cache file holding one downloaded entry, to be merged into shared.dat while
		// shared.dat already holds q.
		AudioCacheMap own = new AudioCacheMap(null);
		own.setPath("d", "/d.mp3");
		own.setDownloaded("d", true);
		try (OutputStream out = app.openFileOutput("own.dat", 0)) {
			own.write(out);
		}
		service.setCurrentFile("shared.dat", false);
		service.setStatus("q", CacheItem.Status.QUEUED);
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "own.dat")
				.putExtra(X + "MERGE_AND_DELETE", true));
		host.run();
		assertTrue(got.contains("LOADED"));
		assertTrue(service.isCached("d"));
		assertTrue(service.containsKey("q"));
		assertFalse(app.getFileStreamPath("own.dat").exists());
		assertTrue(AudioCacheService.isFileNotFound(service, "own.dat"));
	}

	@Test
	public void unreachableOrHtmlEndsInError() throws Exception {
		int closed;
		// Opening and then closing a socket yields a loopback port with nothing listening, so the
		// first URL is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		for (String url : new String[] {"http://127.0.0.1:" + closed + "/a.mp3", url("/page.html")}) {
			got.clear();
			service.download(url);
			host.run();
			assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
			// A failed download leaves no file at the path it would have used.
			assertFalse(new File(service.getPath(url)).exists());
			assertTrue(got.contains("ERROR"));
		}
	}

	@Test
	public void cancelStopsTheDownload() {
		// The slow path keeps the download running long enough for the cancel to reach it.
		String url = url("/slow.mp3");
		service.download(url);
		app.startService(new Intent("com.lanravex.zft.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", System.currentTimeMillis())
				.putExtra(X + "AUDIO_CACHE_FILENAME", ""));
		host.run();
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
		assertFalse(new File(service.getPath(url)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
