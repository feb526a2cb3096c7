/*
 * Checks the track info dialog for asset, remote and live tracks, reached through the row
 * long-press menu. setUp routes every async task into the tasks list so each test decides when the
 * fetch runs. It also seeds the metadata retriever for the low tone asset and the remote url, and
 * starts the stream server on its default port, which tearDown stops. The last two tests call
 * UrlResolveTask directly to pin down its status parsing and its unreachable-server result.
 */
package com.lanravex.zft;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanravex.zft.stub.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info as a user gets it: long-press a row, "Track info", the progress dialog, the info
 * dialog. The tasks run when the test lets them; the stand-in stream server listens where the
 * app's setting points.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Forty extra "\n." lines make a long album tag, the text the scroll test scrolls through.
	 */
	private static final String ALBUM = "Tones" + "\n.".repeat(40);
	/**
	 * Title, blank line, artist, then album: the title text expected for the low tone asset.
	 */
	private static final String LOW_TONE = "Low Tone\n\nTone Band\n" + ALBUM;
	private final List<Runnable> tasks = new ArrayList<>();
	private Host host;
	private ActivityController<Audio548608> controller;
	private StreamServer server;
	private DataSource remote;

	@Before
	public void setUp() throws Exception {
		// The executor only stores each task, so nothing runs until runTasks.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Application app = RuntimeEnvironment.getApplication();
		// The host's part: what the retriever finds in the app's data sources.
		DataSource low = DataSource.toDataSource(Host.assetSource(app, "audio/low_tone.wav"));
		ShadowMediaMetadataRetriever.addMetadata(low, METADATA_KEY_ARTIST, "Tone Band");
		ShadowMediaMetadataRetriever.addMetadata(low, METADATA_KEY_ALBUM, ALBUM);
		// The remote source is kept so a later test can add a retriever exception to it.
		remote = DataSource.toDataSource(app.getString(R.string.remote_track_url));
		ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Remote Band");
		server = new StreamServer(StreamServer.DEFAULT_PORT);
		server.start();
		host = new Host(app);
		controller = host.launch(null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Long-presses the row and picks "Track info"; with run, the task runs. Gives the dialog shown
	 * last.
	 */
	private Dialog info(int row, boolean run) {
		((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		host.run();
		// Item 0 of the long-press menu is Track info.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		if (run)
			runTasks();
		return ShadowDialog.getLatestDialog();
	}

	private void runTasks() {
		host.run();
		// The emptiness check runs after each task, so tasks queued by a running task are also
		// drained, and the host runs after to deliver their results.
		while (!tasks.isEmpty())
			tasks.remove(0).run();
		host.run();
	}

	/**
	 * Android shows the screen's open dialog again once it is recreated; Robolectric leaves that
	 * out, so the test does it.
	 */
	private Dialog recreate(int dialogId) {
		controller.recreate();
		controller.get().showDialog(dialogId);
		host.run();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A view that is not visible counts as absent and gives null, so tests can assert a
		// section is hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetTrackShowsTitleWithItsTagsAndDescription() {
		Dialog dialog = info(0, true);
		assertEquals(LOW_TONE, text(dialog, R.id.title_text));
		assertEquals("A two-second tone at 440 Hz.", text(dialog, R.id.description_text));
		assertNull(text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void remoteFileShowsItsTags() {
		Dialog dialog = info(2, true);
		assertEquals("Remote Tone\n\nRemote Band", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void liveStreamShowsSongAndStatus() throws Exception {
		try (InputStream listener = new URL(controller.get().getString(R.string.live_stream_url)).openStream()) {
			// Reading a byte makes sure the listener is connected before the fetch, so the status
			// counts one listener.
			listener.read();
			Dialog dialog = info(3, true);
			assertEquals("Live Stream\n\nStand-in tone, 440 Hz", text(dialog, R.id.title_text));
			assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 4\n"
					+ "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		}
	}

	@Test
	public void serverWithoutStatusGivesTitleAloneAndIsNotAskedAgain() {
		server.silent = true;
		for (int i = 0; i < 2; i++) {
			Dialog dialog = info(3, true);
			assertEquals("Live Stream", text(dialog, R.id.title_text));
			assertNull(text(dialog, R.id.shoutcast_text));
		}
		// Two fetches but one status request: the missing status is remembered and the server is
		// not asked again.
		assertEquals(1, server.statusRequests.get());
	}

	@Test
	public void cancellingStopsTheTaskAndAnUnreadableFileGivesTitleAlone() {
		info(0, false).cancel();
		runTasks();
		// After the cancel, dialog 3, the one shown while the fetch is pending, is still the last
		// shown, so no info dialog followed.
		assertEquals(3, (int) shadowOf(controller.get()).getLastShownDialogId());
		ShadowMediaMetadataRetriever.addException(remote, new IllegalArgumentException());
		// A retriever failure on the remote source leaves only the title.
		assertEquals("Remote Tone", text(info(2, true), R.id.title_text));
	}

	@Test
	public void fetchAndDialogWithItsScrollSurviveRecreation() {
		info(0, false);
		// The screen is recreated with the pending dialog 3 before the tasks run, so the result
		// must reach the new instance.
		recreate(3);
		runTasks();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(LOW_TONE, text(dialog, R.id.title_text));
		dialog.findViewById(R.id.scrollview).scrollTo(0, 300);
		// The info dialog, id 2, must come back after recreation with its 300-pixel scroll offset.
		dialog = recreate(2);
		assertEquals(LOW_TONE, text(dialog, R.id.title_text));
		assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());

		// With a saved playlist, which arrives after the restored fetch has started.
		ReflectionHelpers.callInstanceMethod(controller.get(), "savePlaylistToFile");
		info(0, false);
		recreate(3);
		runTasks();
		assertEquals(LOW_TONE, text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void statusPageParsing() {
		// The body holds six integers, then the song, separated by commas; here 3 current, online
		// 1, peak 5, max 32, unique 2 and bitrate 128, and the song keeps its own comma.
		TrackInfo info = UrlResolveTask.parse("<html><body>3,1,5,32,2,128,Band - Song, live</body></html>");
		assertEquals(Arrays.asList(3, 1, 5, 32, 2, 128), Arrays.asList(info.currentListeners, info.online,
				info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
		assertEquals("Band - Song, live", info.getDetails());
		// Empty text, a missing song field, a non-number or a body without commas each give the
		// shared empty instance.
		for (String bad : new String[] {"", "3,1,5,32,2,128", "3,x,5,32,2,128,Song", "<html><body>No</body></html>"})
			assertSame(bad, TrackInfo.empty(), UrlResolveTask.parse(bad));
	}

	@Test
	public void unreachableServerGivesNoStatus() throws Exception {
		int port;
		// The socket binds a free loopback port and is closed at once, so connecting to that port
		// afterwards should be refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		// The failed connection gives the empty TrackInfo rather than an exception.
		assertSame(TrackInfo.empty(), new UrlResolveTask(null).doInBackground("http://127.0.0.1:" + port + "/live"));
	}
}
