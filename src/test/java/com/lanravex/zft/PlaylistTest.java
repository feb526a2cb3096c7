/*
 * Checks the Playlist cursor at both ends of a three-track list: what next and previous return,
 * and where currentIndex lands under each repeat mode, for manual and automatic triggers, with a
 * fixed shuffle order and after switching back to sequential.
 */
package com.lanravex.zft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The playlist's cursor rules that playback rests on, at the ends of the list.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * A fresh list has no current track, so currentIndex starts at -1.
	 */
	private static Playlist three() {
		Playlist playlist = new Playlist();
		for (String name : new String[] {"a", "b", "c"})
			playlist.tracks.add(new AudioItem(name, name, "", AudioItem.TrackType.ASSET));
		return playlist;
	}

	@Test
	public void repeatModesAtTheEnds() {
		Playlist playlist = three();
		// Prev with no track chosen moves nothing, so the next Next starts at the first track.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertFalse(playlist.previous());
		assertEquals(-1, playlist.currentIndex());
		assertTrue(playlist.next(Playlist.Trigger.MANUAL));
		assertEquals(0, playlist.currentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(2);
		// With repeat off, an automatic next at the last track fails and leaves the index at 2.
		assertFalse(playlist.next(Playlist.Trigger.AUTOMATIC));
		assertEquals(2, playlist.currentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats the track on an automatic next, but a manual next at the end still
		// fails.
		assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
		assertEquals(2, playlist.currentIndex());
		assertFalse(playlist.next(Playlist.Trigger.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps forward from 2 to 0 and back from 0 to 2.
		assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
		assertEquals(0, playlist.currentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.currentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.currentIndex());
	}

	@Test
	public void shuffleOrderAtTheEndsAndAcrossModeChanges() {
		Playlist playlist = three();
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// Shuffling puts the current track first in the order, so index 1 stays current.
		assertEquals(1, (int) playlist.shuffleOrder.get(0));
		assertEquals(1, playlist.currentIndex());

		// With order [2, 0, 1], track 1 is last: without repeat the next fails, and with
		// ALL_TRACKS it wraps to the first entry, 2.
		playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		assertEquals(1, playlist.currentIndex());
		assertFalse(playlist.next(Playlist.Trigger.AUTOMATIC));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(Playlist.Trigger.AUTOMATIC));
		assertEquals(2, playlist.currentIndex());
		assertTrue(playlist.previous());
		assertEquals(1, playlist.currentIndex());

		// Back in sequential mode the cursor keeps track 1, and next follows list order to 2.
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		assertEquals(1, playlist.currentIndex());
		assertTrue(playlist.next(Playlist.Trigger.MANUAL));
		assertEquals(2, playlist.currentIndex());
	}
}
