/*
 * Launches the screen and checks its first state: the title, one row per entry of the track title
 * array with the first row's text, and idle controls showing no track and times of 0:00. It then
 * recreates the screen and checks that the rows and the idle title come back.
 */
package com.lanravex.zft;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private Host host;

	@Before
	public void setUp() {
		host = new Host(RuntimeEnvironment.getApplication());
	}

	/**
	 * Casts the view to TextView, so an id for any other view type throws.
	 */
	private static String text(Audio548608 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithThePlaylistAndIdleControls() {
		ActivityController<Audio548608> controller = host.launch(null);
		Audio548608 screen = controller.get();
		assertEquals("Audio", screen.getTitle().toString());
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		String[] titles = screen.getResources().getStringArray(R.array.Audio548608_track_titles);
		assertEquals(titles.length, recycler.getAdapter().getItemCount());
		assertEquals(titles[0], ((TextView) recycler.getChildAt(0)).getText().toString());
		assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals("0:00", text(screen, R.id.time_total));

		controller.recreate();
		// The host runs so queued work settles before the new instance is read.
		host.run();
		screen = controller.get();
		assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}
}
