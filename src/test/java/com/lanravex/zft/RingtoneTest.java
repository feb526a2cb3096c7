/*
 * Sets tracks as ringtone, notification or alarm sound, and shares them, through the row
 * long-press menu. It then checks the media store entries and the ringtone service's local
 * broadcasts. setUp mounts external storage, launches the screen and records each broadcast's
 * action name and any MESSAGE extra, so a test can compare the whole sequence. Permission paths
 * run through the shadows: storage granted, write-settings refused or granted through the system
 * screen, and a storage rationale dialog.
 */
package com.lanravex.zft;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.lanravex.zft.stub.StreamServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Both the broadcast actions and the MESSAGE extra key use this prefix.
	 */
	private static final String PREFIX = "com.lanravex.zft.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Action names after the prefix, in order; tests compare the whole list as one string.
	 */
	private final List<String> results = new ArrayList<>();
	/**
	 * Only broadcasts with the extra add here, so its entries line up with the errors rather than
	 * with results.
	 */
	private final List<String> messages = new ArrayList<>();
	private Host host;
	private Audio548608 screen;

	@Before
	public void setUp() {
		// Storage starts mounted; one test removes it to reach the refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new Host(app);
		screen = host.launch(null).get();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction().substring(PREFIX.length()));
				if (intent.hasExtra(PREFIX + "MESSAGE"))
					messages.add(intent.getStringExtra(PREFIX + "MESSAGE"));
			}
		}, filter);
	}

	/** Long-presses the row and picks the item of the group; false when the menu lacks it. */
	private boolean choose(int row, int group) {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		// The long press opens a list dialog of menu items, and the group id picks the action:
		// these tests use 1 for ringtone, 2 for notification, 3 for alarm and 4 for share.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// If no item has the group, the method returns false without clicking, as when the
		// ringtone item is absent without a phone.
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getGroupId() == group) {
				shadowOf(menu).clickOnItem(i);
				host.run();
				return true;
			}
		return false;
	}

	/**
	 * Returns the adapter's own item, so a url changed on it is used by the next menu action.
	 */
	private AudioItem track(int index) {
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist.trackAt(index);
	}

	private void confirm(int messageId) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(messageId), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run();
	}

	/** The default sound of the type: its media store entry's title and the copied bytes. */
	private String sound(int type, String flag) throws Exception {
		// The default for the type must point to a row with the flag set to 1, whose _data file
		// size is appended to the title.
		Cursor c = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
				null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(c.getColumnIndexOrThrow(flag)));
		String text = c.getString(c.getColumnIndexOrThrow("title")) + " "
				+ Files.size(new File(c.getString(c.getColumnIndexOrThrow("_data"))).toPath());
		c.close();
		return text;
	}

	@Test
	public void setsAnAssetTrackAsEachKindOfSound() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Row 0 is Low Tone and row 1 is High Tone, matching the titles checked below.
		assertTrue(choose(0, 1));
		assertTrue(choose(0, 2));
		assertTrue(choose(1, 3));
		assertEquals("Low Tone 32044", sound(RingtoneManager.TYPE_RINGTONE, "is_ringtone"));
		assertEquals("Low Tone 32044", sound(RingtoneManager.TYPE_NOTIFICATION, "is_notification"));
		assertEquals("High Tone 32044", sound(RingtoneManager.TYPE_ALARM, "is_alarm"));
		assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
	}

	/** The remote track from the stand-in stream server, where the app's settings point. */
	@Test
	public void fetchesARemoteTrackFromTheStreamServerAndReportsFailures() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The server listens on its default port and is stopped in finally, whatever the outcome.
		StreamServer server = new StreamServer(StreamServer.DEFAULT_PORT);
		server.start();
		try {
			assertTrue(choose(2, 1));
			assertTrue(choose(2, 2));
			assertTrue(choose(2, 3));
			AudioItem remote = track(2);
			String url = remote.url;
			// A name without a type takes the server's (audio/wav), which the media store refuses.
			remote.url = url + "/x";
			assertTrue(choose(2, 1));
			// Swapping "tone" in the url asks for a path the server lacks, and the service reports
			// a FileNotFoundException.
			remote.url = url.replace("tone", "missing");
			assertTrue(choose(2, 2));
		} finally {
			server.stop();
		}
		assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET, ERROR, ERROR]", results.toString());
		assertTrue(messages.get(0).contains("audio/wav"));
		assertTrue(messages.get(1).contains("FileNotFoundException"));
		// Both failures left the earlier defaults in place, so all three still name the remote
		// track.
		assertEquals("Remote Tone 16044", sound(RingtoneManager.TYPE_RINGTONE, "is_ringtone"));
		assertEquals("Remote Tone 16044", sound(RingtoneManager.TYPE_NOTIFICATION, "is_notification"));
		assertEquals("Remote Tone 16044", sound(RingtoneManager.TYPE_ALARM, "is_alarm"));
	}

	@Test
	public void refusesLiveStreamsMissingStorageAndRingtonesWithoutAPhone() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Row 3 is the live stream; it is refused with a toast and no broadcast.
		assertTrue(choose(3, 2));
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(choose(0, 3));
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// With no phone type the menu lacks the ringtone item, so choose returns false.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(choose(0, 1));
		// None of these refusals reached the service.
		assertTrue(results.isEmpty());
	}

	/**
	 * Sets the write-settings app op for this uid and package: ERRORED makes the screen ask,
	 * ALLOWED lets it through.
	 */
	private void writeSettings(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void writeSettingsGoesThroughTheSettingsScreenThenStorage() {
		writeSettings(AppOpsManager.MODE_ERRORED);
		assertTrue(choose(0, 1));
		confirm(R.string.write_settings_permission_request);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Confirming opens the system write-settings screen for this package, started for a
		// result.
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.lanravex.zft", settings.getDataString());
		// Refused: the pending type and track are dropped, so a later grant asks for nothing.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());

		writeSettings(AppOpsManager.MODE_ERRORED);
		assertTrue(choose(0, 1));
		confirm(R.string.write_settings_permission_request);
		// Here the grant comes before the result, so the screen goes on to request storage with
		// request code 1.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		// A denied result (-1) ends the flow without setting a default ringtone.
		screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
		host.run();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void storagePermissionWithRationaleConfirmsThenSets() throws Exception {
		// With the rationale flag on, the screen asks for confirmation before it requests storage,
		// here with code 3.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		assertTrue(choose(1, 3));
		confirm(R.string.file_save_permission_request);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		// A grant (0) lets the alarm set from row 1 go through.
		screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
		host.run();
		assertEquals("High Tone 32044", sound(RingtoneManager.TYPE_ALARM, "is_alarm"));
	}

	@Test
	public void sharesATrackAndTheCurrentOne() {
		AudioItem remote = track(2);
		// Artist and year set on the adapter's item appear in the shared text, before the url.
		remote.artist = "Band";
		remote.year = "1999";
		assertTrue(choose(2, 4));
		assertShared("Listening to Remote Tone (Band, 1999) " + remote.url);
		shadowOf(screen).clickMenuItem(R.id.share);
		// With no track current, the share names only the screen title.
		assertShared("Listening to Audio");
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertShared("Listening to High Tone");
	}

	private void assertShared(String text) {
		// The next started activity must be a plain-text ACTION_SEND carrying exactly this text.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
