/*
 * Runs the real screen and AudioService together under Host. setUp makes the service before any
 * screen exists, and launch() opens the screen through Host. Each helper that acts on the screen
 * or the clock ends with host.run(), so intents and the services' work have settled before a
 * check. The asserts then read both the service state and the views.
 */
package com.lanravex.zft;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each playback job from the start: the screen launched by the host, tapped and clicked, with the
 * service playing the shipped tracks (two seconds each; the live stream an hour).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Host host;
	private ActivityController<Audio548608> controller;
	private Audio548608 screen;
	/**
	 * The same instance whose binder Host hands to the screen, so the state checked here is the
	 * state the screen controls.
	 */
	private AudioService service;

	@Before
	public void setUp() {
		host = new Host(RuntimeEnvironment.getApplication());
		service = host.service(AudioService.class);
	}

	private void launch(Intent intent) {
		controller = host.launch(intent);
		screen = controller.get();
	}

	/**
	 * Clicks the list row at that child index and lets the service work that the click starts
	 * finish.
	 */
	private void tap(int track) {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(track).performClick();
		host.run();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.run();
	}

	/**
	 * Moves the main looper's clock forward so that timed updates and the end of a track can
	 * happen, then settles the services.
	 */
	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.run();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void assertPlaying(String title) {
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(title, text(R.id.track_title));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
	}

	@Test
	public void tappedTrackPlaysWithTitleTimesAndMovingBar() {
		launch(null);
		tap(0);
		assertPlaying("Low Tone");
		// 2000 ms is 2 seconds and reads as 0:02; after one second the current time reads 0:01.
		assertEquals("0:02", text(R.id.time_total));
		idle(1000);
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);

		tap(3);
		assertPlaying("Live Stream");
		assertTrue(service.isStreaming());
	}

	@Test
	public void pauseBlinksPlayResumesStopClears() {
		launch(null);
		tap(0);
		idle(1000);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// Half a second into the pause the current time is hidden, which is one phase of its
		// blinking.
		idle(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertPlaying("Low Tone");
		assertTrue(service.getPosition() >= 1000);
		assertTrue(shown(R.id.time_current));

		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		// Stop resets the shown position to 0:00 and brings back the play button.
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void prevAndNextGoThroughTheService() {
		launch(null);
		tap(0);
		click(R.id.next);
		assertPlaying("High Tone");
		click(R.id.prev);
		assertPlaying("Low Tone");
	}

	@Test
	public void draggingTheBarSeeksTheService() {
		launch(null);
		tap(0);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Calls the bar's listener as a user drag to 1500 ms; 1500 ms shows as 0:01 because the
		// seconds are truncated.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		host.run();
		assertTrue(service.getPosition() >= 1500);
		assertEquals(1500, bar.getProgress());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void endedTrackMovesOnByRepeatMode() {
		launch(null);
		tap(0);
		// 2100 ms passes the two-second end of Low Tone, so playback moves on to the next track.
		idle(2100);
		assertPlaying("High Tone");

		// With the repeat indicator clicked, the ended track starts again instead of moving on.
		click(R.id.indicator_repeat);
		idle(2100);
		assertPlaying("High Tone");

		menu(R.id.repeat_mode_off);
		tap(3);
		// Jumps to 100 ms before the end of the stream's hour; with repeat off, the service is
		// then expected to stop.
		service.seek(service.getDuration() - 100);
		idle(200);
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	@Test
	public void shuffleAndRepeatAreSavedHandedOnAndShown() {
		launch(null);
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		Object offFilter = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		menu(R.id.repeat_mode_all);
		assertNotEquals(offFilter, shuffle.getColorFilter());
		// The chosen mode is written to the activity's preferences under PLAYLIST_MODE.
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.lanravex.zft.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));
		Menu options = shadowOf(screen).getOptionsMenu();
		// Called directly so that the menu's check marks reflect the modes just chosen.
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());

		Playlist playlist = service.getPlaylist();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		// The track at shuffle position 3 ends here, and with all tracks repeating, the track at
		// shuffle position 0 is expected next.
		tap(playlist.shuffleOrder.get(3));
		service.seek(service.getDuration() - 100);
		idle(200);
		assertEquals(playlist.trackAt(playlist.shuffleOrder.get(0)), service.getCurrentItem());
	}

	@Test
	public void comingBackShowsTheServiceState() {
		launch(null);
		tap(0);
		// Hides the screen while Low Tone ends and the next track starts, so the resumed screen
		// must show what the service did in the meantime.
		controller.pause().stop();
		idle(2100);
		controller.restart().resume();
		host.run();
		assertPlaying("High Tone");
		assertEquals("0:02", text(R.id.time_total));
		idle(1000);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void pauseThenPlayResumesOnARecreatedOrRestartedScreen() {
		launch(null);
		tap(0);
		idle(1000);
		// recreate() makes a new activity, so screen must be fetched again before its views are
		// used.
		controller.recreate();
		screen = controller.get();
		host.run();
		click(R.id.pause);
		click(R.id.play);
		assertPlaying("Low Tone");
		assertTrue(service.getPosition() >= 1000);

		click(R.id.pause);
		controller.pause().stop();
		controller.restart().resume();
		host.run();
		click(R.id.play);
		assertPlaying("Low Tone");
		assertTrue(service.getPosition() >= 1000);
	}

	@Test
	public void autoPlayTrackPlaysOnceThere() {
		// AutoPlayTrack 1 starts the second track once the screen is up.
		launch(new Intent(RuntimeEnvironment.getApplication(), Audio548608.class).putExtra("AutoPlayTrack", 1));
		assertPlaying("High Tone");
		// A track picked afterwards goes on playing when the screen is recreated.
		tap(2);
		controller.recreate();
		host.run();
		// After recreation the picked Remote Tone, not track 1, is still the current item.
		assertEquals("Remote Tone", service.getCurrentItem().title);
	}

	@Test
	public void unplayableTrackShowsTheError() {
		launch(null);
		// missing.wav matches no source the player knows, so playback fails and the title shows
		// the error.
		service.getPlaylist().trackAt(1).url = "missing.wav";
		tap(1);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("Unable to play High Tone", text(R.id.track_title));
	}

	@Test
	public void screenIgnoresAnotherPlaylist() {
		launch(null);
		Playlist other = new Playlist();
		other.playlistId = "other";
		other.tracks.add(new AudioItem("Other", "low_tone.wav", "", AudioItem.TrackType.ASSET));
		service.setPlaylist(other);
		// Plays the other playlist while the screen still shows its own, so the screen is expected
		// to show no track and a play button.
		screen.startService(new Intent(service.getPlayAction(), null, screen, AudioService.class));
		host.run();
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
		assertTrue(shown(R.id.play));

		click(R.id.next);
		assertEquals("Other", service.getTrackTitle());
		TextView row = (TextView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
		assertEquals("\u25B6 Low Tone", row.getText().toString());
	}

	@Test
	public void playRequestForAnUnheldPlaylistWaitsForItsLoad() {
		Playlist loaded = new Playlist();
		loaded.playlistId = "saved";
		loaded.tracks.add(new AudioItem("Saved", "low_tone.wav", "", AudioItem.TrackType.ASSET));
		// Asks to play track 0 of a playlist id the service does not hold; nothing plays until
		// that playlist is passed to onPlaylistLoaded.
		RuntimeEnvironment.getApplication().startService(new Intent(service.getPlayAction(), null,
				RuntimeEnvironment.getApplication(), AudioService.class)
				.putExtra("com.lanravex.zft.extra.TRACK_INDEX", 0).putExtra("com.lanravex.zft.extra.PLAYLIST_ID", "saved"));
		host.run();
		assertEquals(AudioService.State.Stopped, service.getState());
		AudioService.onPlaylistLoaded(loaded);
		host.run();
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Saved", service.getTrackTitle());
	}
}
