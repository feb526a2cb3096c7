/*
 * Drives the playlist manager service through intents and checks what it reports: the action of
 * its last local broadcast, the status it stores, the file it writes and the playlist it leaves
 * current. setUp registers one receiver for all five broadcast actions. send starts the service
 * and runs the host, so the work and its broadcasts have finished before anything is asserted.
 * Every test shares the file named by FILE.
 */
package com.lanravex.zft;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts share this prefix: send adds "action." after it, and the receiver
	 * expects "broadcast.".
	 */
	private static final String PREFIX = "com.lanravex.zft.Audio548608.PlaylistManager.";
	/**
	 * Extra keys use their own prefix, which lacks the Audio548608 part of PREFIX, so the two
	 * cannot be swapped.
	 */
	private static final String EXTRA = "com.lanravex.zft.PlaylistManager.extra.";
	/**
	 * The saved file sits in the app's private files directory, and every save, load, expansion
	 * and ageing here goes through it.
	 */
	private static final String FILE = "Audio548608_playlist.json";
	private Application app;
	private Host host;
	/**
	 * Each broadcast caught, in arrival order; send clears it first, so its last entry answers the
	 * action just sent.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		host = new Host(app);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
				"PLAYLIST_EXPANDED", "ERROR"})
			filter.addAction(PREFIX + "broadcast." + action);
		// An intent only matches a filter that lists all of its categories, so this lets
		// broadcasts carrying the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** The playlist as the screen builds it from its resource arrays. */
	private Playlist resourcePlaylist() {
		// Builds a list from the four parallel resource arrays; the expansion tests expect four
		// tracks from them.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = "Audio548608/playlist_987488_850642_548608";
		Resources res = app.getResources();
		expander.setTrackArrays(res.getStringArray(R.array.Audio548608_track_files),
				res.getStringArray(R.array.Audio548608_track_titles),
				res.getStringArray(R.array.Audio548608_track_descriptions),
				res.getStringArray(R.array.Audio548608_track_types));
		// savesAndLoadsThePlaylist checks that this repeat mode comes back from the file.
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		return expander.build();
	}

	/**
	 * Returns the last broadcast's name followed by the stored status, for example "PLAYLIST_SAVED
	 * SAVED". If nothing was broadcast, reading the last entry throws.
	 */
	private String send(String action, Intent extras) {
		broadcasts.clear();
		Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio548608_PlaylistManager.class);
		if (extras != null)
			intent.putExtras(extras);
		app.startService(intent);
		host.run();
		// Skipping PREFIX and "broadcast." leaves only the broadcast's own name, for example
		// "PLAYLIST_LOADED".
		Intent last = broadcasts.get(broadcasts.size() - 1);
		return last.getAction().substring(PREFIX.length() + "broadcast.".length()) + " "
				+ Audio548608_PlaylistManager.readStatus(app);
	}

	/**
	 * Setting a null list as current is how the save error is reached.
	 */
	private String save(Playlist playlist) {
		Audio548608_PlaylistManager.setCurrentPlaylist(playlist);
		return send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
	}

	/**
	 * A load from FILE that refuses a file older than maxAge milliseconds; 86400000 ms is one day,
	 * and the age test shows that 0 accepts any age.
	 */
	private Intent load(long maxAge) {
		return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * Moves savedTime back by millis and rewrites the JSON in place; the file must already exist
	 * and hold a long savedTime.
	 */
	private void ageSavedFile(long millis) throws Exception {
		File file = app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		json.put("savedTime", json.getLong("savedTime") - millis);
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
	}

	/**
	 * With SAVE_AFTER_EXPANDING set, the last broadcast is PLAYLIST_SAVED, and PLAYLIST_EXPANDED
	 * comes first.
	 */
	private Intent expand() {
		Audio548608_PlaylistManager.setCurrentPlaylist(resourcePlaylist());
		return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio548608_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio548608_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio548608_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio548608_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void savesAndLoadsThePlaylist() {
		Playlist saved = resourcePlaylist();
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.shuffle();
		// Shuffle order and a chosen index 2 test that the cursor survives the round trip as well
		// as the tracks.
		saved.setCurrentIndex(2);
		assertEquals("PLAYLIST_SAVED SAVED", save(saved));
		assertTrue(app.getFileStreamPath(FILE).exists());

		// Clearing the current list means the checks below can only pass on what was read from the
		// file.
		Audio548608_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED FRESH", send("LOAD", load(86400000L)));
		Playlist loaded = Audio548608_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.matches(saved));
		assertEquals(saved.tracks, loaded.tracks);
		assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(2, loaded.currentIndex());
	}

	@Test
	public void loadAndSaveFailuresAndTheAgeRule() throws Exception {
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send("LOAD", load(86400000L)));
		// A null list gives the ERROR broadcast and the ERROR_SAVING status.
		assertEquals("ERROR ERROR_SAVING", save(null));
		save(resourcePlaylist());
		// One day plus a minute is just past the one-day limit, so the next load is STALE.
		ageSavedFile(86400000L + 60000);
		assertEquals("PLAYLIST_NOT_LOADED STALE", send("LOAD", load(86400000L)));
		// The same aged file loads with max age 0, so zero turns the check off rather than
		// refusing everything.
		assertEquals("PLAYLIST_LOADED FRESH", send("LOAD", load(0L)));
		try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath(FILE))) {
			out.write("{not json".getBytes("UTF-8"));
		}
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send("LOAD", load(86400000L)));
	}

	@Test
	public void expandsFromTheResourceArraysAndSaves() {
		// The audio service plays that list's second track.
		AudioService service = host.service(AudioService.class);
		// The service plays index 1 of the resource list before the expansion, so the test can
		// check that playback carries over.
		service.setPlaylist(resourcePlaylist());
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.lanravex.zft.extra.TRACK_INDEX", 1));
		host.run();
		assertEquals("PLAYLIST_SAVED SAVED", send("EXPAND", expand()));
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(4, Audio548608_PlaylistManager.getCurrentPlaylist().size());
		// It goes on in the expanded list, from its track.
		assertSame(Audio548608_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
		assertEquals(1, service.getPlaylist().currentIndex());
		assertTrue(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void cancelStopsALoadOrAnExpansionInFlight() {
		save(resourcePlaylist());
		for (String action : new String[] {"LOAD", "EXPAND"}) {
			// Reads the worker looper through its private field name, so renaming that field
			// breaks this test.
			Looper worker = ReflectionHelpers.getField(host.service(Audio548608_PlaylistManager.class), "mServiceLooper");
			// With the worker paused, the LOAD or EXPAND stays queued until CANCEL has been sent
			// and the host has run.
			shadowOf(worker).pause();
			app.startService(new Intent(PREFIX + "action." + action, null, app, Audio548608_PlaylistManager.class)
					.putExtras(action.equals("LOAD") ? load(0L) : expand()));
			app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio548608_PlaylistManager.class));
			host.run();
			// Earlier broadcasts are dropped, so only the outcome of the held work is counted.
			broadcasts.clear();
			shadowOf(worker).unPause();
			host.run();
			assertEquals(1, broadcasts.size());
			assertEquals(action.equals("LOAD") ? "CANCELLED_LOADING" : "CANCELLED_EXPANDING",
					broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void theScreenUsesTheSavedPlaylistAndRefreshesIt() {
		save(resourcePlaylist());
		ActivityController<Audio548608> controller = host.launch(null);
		Audio548608 screen = controller.get();
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		assertEquals(4, recycler.getAdapter().getItemCount());
		Menu menu = shadowOf(screen).getOptionsMenu();
		assertTrue(menu.findItem(R.id.refresh).isVisible());

		broadcasts.clear();
		// Shuffle is switched on before the refresh, so the refreshed list's shuffle order is the
		// one checked below.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		// The refresh item stays expanded while the expansion runs and collapses once the service
		// reports back.
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		host.run();
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio548608_PlaylistManager.readStatus(app));
		// With shuffle on, Next after the refresh plays the four tracks in the list's shuffle order.
		AudioService service = host.service(AudioService.class);
		List<Integer> played = new ArrayList<>();
		// Each Next records the played track's index in the list; with order [2, 0, 3, 1], for
		// example, played must come out the same.
		for (int i = 0; i < 4; i++) {
			screen.findViewById(R.id.next).performClick();
			host.run();
			played.add(service.getPlaylist().tracks.indexOf(service.getCurrentItem()));
		}
		assertEquals(service.getPlaylist().shuffleOrder, played);

		controller.stop();
		host.run();
		broadcasts.clear();
		// A stop followed by a restart makes the screen load the saved file again.
		controller.restart();
		host.run();
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
	}

	@Test
	public void aStaleSavedPlaylistIsExpandedAgain() throws Exception {
		save(resourcePlaylist());
		// The two-day-old file is refused, and the screen then expands the resource arrays, so the
		// broadcasts arrive in that order.
		ageSavedFile(2 * 86400000L);
		broadcasts.clear();
		Audio548608 screen = host.launch(null).get();
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(1).getAction());
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}
}
