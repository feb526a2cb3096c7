/*
 * An activity that lists one playlist of audio tracks in a RecyclerView and drives playback
 * through a bound AudioService. The playlist comes from one of two places. It is built at once
 * from resource arrays, or it is loaded or expanded by Audio548608_PlaylistManager, which answers
 * with local broadcasts to PlaylistManagerReceiver; syncPlaylist then hands it to the service.
 * Binding and the three receivers are set up in onStart and torn down in onStop, and most UI
 * updates first check isPlayingPlaylist, so controls only act on the service when it holds this
 * list. Per-track context menu items lead to track info (progress dialog 3, which starts a fetch,
 * then info dialog 2), ringtone and sound setting behind two permission steps, sharing, and cache
 * downloads. Shuffle and repeat modes live in a shared-preferences file that is read back whenever
 * a mode is needed.
 */
package com.lanravex.zft;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The adapter is built with this activity as both its click listener and its menu listener, so
 * taps land in onTrackClick and long presses in onTrackMenu; the transport buttons are wired to
 * onClick in onCreate.
 */
public class Audio548608 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
	private static boolean enabled = true;
	private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();
	/**
	 * The trackInfo fields hold the text that info dialog 2 shows. showTrackInfo fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog copies
	 * them into the views, hiding each section whose string is null or empty.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Stays -1 until onCreate finds this class in activity_000_classes; the share actions use it
	 * to look up a fallback title.
	 */
	int activityIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * pendingTrack is the item whose info is being fetched, and pendingTask is the AsyncTask doing
	 * the fetch. showTrackInfo clears both when a result arrives, and cancelling the progress
	 * dialog or destroying the activity cancels the task. pendingTrack is also saved in the
	 * instance state.
	 */
	AudioItem pendingTrack;
	PendingTask pendingTask;
	/**
	 * Set when a live stream's info comes back null or as the empty sentinel. onPrepareDialog then
	 * skips the network lookup for that url and shows empty info straight away. It is saved under
	 * the key "LastBad7Html".
	 */
	volatile String lastFailedStreamUrl;
	/**
	 * Both colors start as a translucent white and are replaced by applyThemeColors;
	 * updateShuffleIndicator and updateRepeatIndicator use accentColor for an active mode and
	 * secondaryColor for an inactive one.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text given to setTrackTitleText, kept even when the view is missing.
	 * updateSeekBarAndTimes uses it to avoid overwriting a real title, and it is restored after
	 * recreation.
	 */
	private String statusText;
	private Playlist playlist;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheService audioCacheService;
	private AudioCacheListener audioCacheListener;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack and autoPlayPending are single-use requests. Whichever of onServiceConnected
	 * or refreshPlaylistAdapter first sees both the playlist and the service acts on them, then
	 * resets them.
	 */
	private boolean autoPlayPending;
	private boolean resumedFlag;
	/**
	 * Set when a refresh spinner is asked for before the options menu exists; onCreateOptionsMenu
	 * replays it once refreshItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Only when true does onCreateOptionsMenu keep the refresh item. onCreate sets it when a saved
	 * playlist exists.
	 */
	private boolean needRefreshAction;
	/**
	 * The ringtone type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
	 * permission answer; -1 means nothing is pending. They survive the round trip through the
	 * settings screen and the permission dialog.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private TextView trackTitleView;
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * serviceBinding is set before bindService and serviceBound only in the connection callback.
	 * Checking both stops onStart from binding twice while a connection is still pending, and
	 * onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread. showTrackInfo and the dialog-3
	 * error paths use it to touch dialogs from the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Comes from the launching intent's "AutoPlayTrack" extra on a first start only; -1 means no
	 * track was requested.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Runs on every bind, including rebinds after onStart. It syncs the service's playlist with
	 * this one, fires any pending auto-play, and refreshes the indicators.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service comes back through the binder's reference, and the null checks below
			// guard a null result.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBarAndTimes();
			// A service paused on this playlist starts the time display blinking, just as a Paused
			// state broadcast does.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused)
				startBlinkingTime();
			// An empty service gets this activity's list. If the service already holds a list that
			// matches, the activity adopts the service's object, so the adapter shows the
			// service's current index and state. Both paths reset startIndex and the prepared
			// flag.
			if(playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if(currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPrepared(false);
				} else if(playlist.matches(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.startIndex = 0;
					audioService.setPrepared(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(currentPlaylist);
				}
				// A specific track from the intent wins over a generic play-first request. Both
				// flags are cleared afterwards, so a later rebind does not replay.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators reflect the stored preference modes, not the service's fields.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Points the cache service at the shared file "audio_cache.dat". If it has no cache open, it
	 * opens the shared file. If it has one open under a blank name, it switches with the flag
	 * true. If it has one open under another name, it saves that file and drops it from the static
	 * map before switching.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// switch the service to the shared cache file, saving the one it had open
			AudioCacheService cacheService = audioCacheService;
			String sharedCacheFilename = "audio_cache.dat";
			if (sharedCacheFilename.length() > 0) {
				if (cacheService.currentCache != null) {
					if (!sharedCacheFilename.equals(cacheService.currentFileName)) {
						if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
							cacheService.setCurrentFile(sharedCacheFilename, true);
						} else {
							cacheService.saveFile(cacheService.currentFileName);
							AudioCacheService.putCache(cacheService.currentFileName, null);
							cacheService.setCurrentFile(sharedCacheFilename, false);
						}
					}
				} else {
					cacheService.setCurrentFile(sharedCacheFilename, false);
				}
			}
			// merge this activity's own cache file into the shared one
			cacheService = audioCacheService;
			// When this activity's own cache file exists and is not the one open, AudioCacheLoader
			// is started to merge it into the shared cache and delete it.
			String ownCacheFilename = "Audio548608_cache.dat";
			if (ownCacheFilename.length() > 0 && !AudioCacheService.isFileNotFound(cacheService, ownCacheFilename)
					&& !ownCacheFilename.equals(cacheService.currentFileName)) {
				Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
				mergeIntent.putExtra("com.lanravex.zft.extra.FILENAME", ownCacheFilename);
				mergeIntent.putExtra("com.lanravex.zft.extra.MERGE_AND_DELETE", true);
				cacheService.startService(mergeIntent);
			}
		}
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheListener = null;
		}
	};
	/**
	 * Each run flips currentTimeView between visible and invisible. startBlinkingTime and
	 * stopBlinkingTime manage the posting and the running flag on the DelayedRunner.
	 */
	private DelayedRunner blinkRunner = new DelayedRunner(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second. It reposts itself only while isPlaying is true, so polling
	 * stops by itself when playback stops or pauses. A position of -1 means the service has none
	 * and is shown as "0:00".
	 */
	private Runnable progressRunner = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					// updateSeekBarAndTimes also posts this runnable when playback is running, so
					// both paths share the same one-second cadence.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunner, 1000);
				}
			}
		}
	};
	/**
	 * Builds the share text for one track. The title is followed by the non-empty artist, album
	 * and year in parentheses, then the url when showUrl is true. For example, title "Song",
	 * artist "A" and year "1999" give "Song (A, 1999)", and an album alone gives "Song (Alb)". A
	 * track with no title uses its url; a null item gives empty text. The result is wrapped in the
	 * listening_to string.
	 */
	private String formatListeningTo(AudioItem trackItem) {
		String text = "";
		if (trackItem != null) {
			String title = trackItem.title;
			if (title != null && title.length() > 0) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					title = title + " (";
					if (haveArtist) {
						title = title + artist;
						if (haveAlbum)
							title = title + ", " + album;
						if (haveYear)
							title = title + ", " + year;
					} else if (haveAlbum) {
						title = title + album;
						if (haveYear)
							title = title + ", " + year;
					} else if (haveYear)
						title = title + year;
					title = title + ")";
				}
				// The url is appended after the parenthesised details, with a single space as
				// separator.
				if(trackItem.showUrl()) {
					if(title.length() > 0)
						title += " ";
					title += trackItem.url;
				}
				text = title;
			} else {
				// Without a title, the url alone is used; if it is missing too, the text stays
				// empty and only the listening_to wording remains.
				String url = trackItem.url;
				if (url != null && url.length() > 0)
					text = trackItem.url;
			}
		}
		return getString(R.string.listening_to, text);
	}
	/**
	 * Second step of setting a sound, after write-settings access. The type and index are stored
	 * first, so a later permission callback can find them. The type doubles as the request code,
	 * which onRequestPermissionsResult maps back: 1 is ringtone, 2 is notification, 3 is alarm.
	 */
	private void requestRingtonePermission(int typeId, int trackIndex) {
		pendingPermissionType = typeId;
		pendingTrackIndex = trackIndex;
		// Without storage permission, the system may ask for a rationale first. The confirm dialog
		// then requests the permission with the stored type. Cancel, back or the negative button
		// clear the pending values.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio548608.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						typeId);
		} else {
			// Permission is already granted, so the sound is set at once and nothing is left
			// pending.
			switch (typeId) {
				case 1:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than
	 * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.lanravex.zft.Audio548608.PlaylistManager.action.LOAD", null, this,
				Audio548608_PlaylistManager.class);
		intent.putExtra("com.lanravex.zft.PlaylistManager.extra.FILENAME", "Audio548608_playlist.json");
		intent.putExtra("com.lanravex.zft.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * The final step of every track-info fetch. Pending state is cleared first, so later cancels
	 * do not touch a finished task. The dialog work is posted to the main-thread handler,
	 * whichever thread delivered the result: it dismisses progress dialog 3, fills the trackInfo
	 * fields, and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem track, final TrackInfo trackInfo) {
		pendingTask = null;
		pendingTrack = null;
		if(handler != null)
		handler.post(new Runnable() {
			public final void run() {
				removeDialog(3);
				String shoutcast = "";
				// TrackInfo.empty() is compared by identity as the "no info" sentinel, so both
				// null and the sentinel fall to the title-only branch.
				if(trackInfo != null && trackInfo != TrackInfo.empty()) {
					String newLine = System.getProperty("line.separator");
					if(trackInfo.getDetails().length() > 0)
						trackInfoTitle = track.title + newLine + newLine + trackInfo.getDetails();
					else
						trackInfoTitle = track.title;
					// Only live streams get the listener and bitrate block; its lines are joined
					// with the system line separator, like the title details.
					if(track.trackType.isLiveStream())
					shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
							getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);
				} else {
					trackInfoTitle = track.title;
				}
				trackInfoShoutcast = shoutcast;
				// Artist, album and year are always blanked here, so dialog 2 hides those sections
				// for fetched info.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = track.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNotLastFailedStream(track.url);
			}
		});
	}
	/**
	 * SHUFFLE keeps whatever drawable the button has and tints it with the accent color. Every
	 * other mode resets the shuffle icon and tints it with the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
			int color = 0;
			switch (mode) {
				case SEQUENTIAL:
					color = secondaryColor;
					shuffleBtn.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					color = secondaryColor;
					shuffleBtn.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
			}
			shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which may be
	 * different objects. When shuffling, the service copy takes the activity's shuffleOrder if the
	 * sizes agree or the service list is empty, so both walk the same order. For example, 10 and
	 * 10 tracks copy the order, while 10 and 8 tracks shuffle the service copy on its own.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification) {
		Playlist currentPlaylist = playlist;
		if(currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}
		// The local is reused for the service's playlist. When the two are the same object, the
		// block below sets the mode again and may replace the order that was just shuffled.
		currentPlaylist = null;
		if(audioService != null)
			currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean copiedOrder = false;
				Playlist origPlaylist = playlist;
				if (origPlaylist != null && origPlaylist.shuffleOrder != null
						&& (currentPlaylist.tracks == null || currentPlaylist.tracks.size() == 0
						|| origPlaylist.shuffleOrder.size() == currentPlaylist.tracks.size())) {
					currentPlaylist.shuffleOrder = new ArrayList<>(origPlaylist.shuffleOrder);
					copiedOrder = true;
				}
				if (!copiedOrder)
					currentPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The mode is persisted under "PLAYLIST_MODE" with a synchronous commit; getShuffleMode
		// reads it back, so the stored value is what the rest of the activity sees.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor
						.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (notification != null && notification.length() > 0)
			showToast(notification);
	}
	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF, ALL_TRACKS and unknown modes use the plain
	 * repeat icon, and the tint below decides how the mode looks.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatBtn = findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
			int color = 0;
			switch (repeatMode) {
				case OFF:
					color = secondaryColor;
					repeatBtn.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					color = accentColor;
					repeatBtn.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					color = accentColor;
					repeatBtn.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(ThemeUtils.resolveColorAttr(Audio548608.this, R.attr.colorPrimary));
					break;
				default:
					color = secondaryColor;
					repeatBtn.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
			}
			repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The mode goes to the service and the playlist, and is stored under "REPEAT_MODE", which
	 * getRepeatMode reads. A toast is shown only for a non-empty notification, so menu-driven
	 * changes pass null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if(notification != null && notification.length() > 0)
			showToast(notification);
	}
	/**
	 * The same click listener serves both buttons and tells them apart by whichButton. The cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String confirm,
								   DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(confirm)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * The pause button shows only while the service is playing this activity's list; in every
	 * other case the play button shows. The views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * A null url returns false, so a live stream without a url goes straight to empty info instead
	 * of a lookup.
	 */
	private boolean isNotLastFailedStream(String url) {
		return (url != null) && !url.equals(lastFailedStreamUrl);
	}
	/**
	 * First step for API levels that gate system settings. On confirm, it opens this package's
	 * write-settings page with request code 50, and onActivityResult resumes the chain. The
	 * negative button or a cancel clear the pending type and index.
	 */
	private void requestWriteSettingsPermission(int typeId, int trackIndex) {
		pendingPermissionType = typeId;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.lanravex.zft"));
								startActivityForResult(settingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	/**
	 * Hands newPlaylist to the service while keeping its place. If the service's list differs from
	 * the activity's, checked field by field, and does not match newPlaylist, it returns without
	 * handing anything over. Otherwise the playing track's index is found, first from the
	 * service's index, then by equal item, then by url ignoring case. For example, a playing url
	 * at service index 3 that now sits at index 1 becomes index 1 in newPlaylist.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				Playlist currentPlaylist = playlist;
				boolean samePlaylist = true;
				// The same object counts as the same playlist, and so does a full match on all ten
				// compared fields; a null activity playlist never counts.
				if (currentPlaylist != servicePlaylist) {
					if (currentPlaylist != null) {
						if (!ObjectUtils.equal(servicePlaylist.title, currentPlaylist.title)
								|| !ObjectUtils.equal(servicePlaylist.playlistId, currentPlaylist.playlistId)
								|| !ObjectUtils.equal(servicePlaylist.className, currentPlaylist.className)
								|| !ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.type, currentPlaylist.type)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.currentPosition, currentPlaylist.currentPosition)
								|| !ObjectUtils.equal(servicePlaylist.tracks, currentPlaylist.tracks)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder))
							samePlaylist = false;
					} else {
						samePlaylist = false;
					}
				}
				if (!samePlaylist) {
					// A differing service list that does not match the new one is left alone, and
					// the service keeps its current list.
					if (!servicePlaylist.matches(newPlaylist))
						return;
					// The service's index is trusted only when it is valid and points at the item
					// the service is actually playing; otherwise a search starts from -1.
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.trackAt(index), audioService.getCurrentItem())) {
						// find the playing track in the new playlist, first by item, then by url
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.tracks != null) {
								int size = newPlaylist.tracks.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.tracks.get(i))) {
										index = i;
										break;
									}
								}
							}
							// The url fallback finds the track again when the new list holds an
							// item that is not equal to the old one but has the same url.
							if (index == -1) {
								String url = currentItem.url;
								if (newPlaylist.tracks != null && url != null) {
									int size = newPlaylist.tracks.size();
									for (int i = 0; i < size; i++) {
										if (url.equalsIgnoreCase(newPlaylist.tracks.get(i).url)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1, or one out of range for the new list, leaves newPlaylist's
					// own current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The player state is copied whenever the service had a playlist, whether or not
				// the list changed.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	/**
	 * A single Toast is reused, so quick successive messages replace the shown text instead of
	 * queueing separate toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	/**
	 * An argument of -1 means no swatch color: the accent then comes from the toolbar theme's
	 * primary color, if that theme attribute resolves. Opaque white as an int also equals -1, so
	 * it takes the same theme path. The secondary color is derived from the toolbar theme and the
	 * accent, or equals the accent when there is no theme.
	 */
	private void applyThemeColors(int secondaryColorArg) {
		if (secondaryColorArg == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		} else {
			accentColor = secondaryColorArg;
		}
		// The secondary color starts as a copy of the accent and is replaced only when the toolbar
		// theme resolves.
		secondaryColor = accentColor;
		int toolbarTheme =
				ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor =
					ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), accentColor);
		}
		// Buttons, the title and both time labels take the accent color; the two mode indicators
		// take the secondary color, the same tint updateShuffleIndicator and updateRepeatIndicator
		// use for an inactive mode.
		ImageView playBtn = findViewById(R.id.play);
		if (playBtn != null)
			playBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseBtn = findViewById(R.id.pause);
		if (pauseBtn != null)
			pauseBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(accentColor);
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(accentColor);
		ImageView prevBtn = findViewById(R.id.prev);
		if (prevBtn != null)
			prevBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextBtn = findViewById(R.id.next);
		if (nextBtn != null)
			nextBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicator =
				findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator =
				findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(accentColor);
	}
	/**
	 * This needs mounted external storage, a playlist, a valid index and a track that is not a
	 * live stream; a ringtone also needs hasTelephony. Each failed condition shows a long toast.
	 * The work goes to SetRingtoneService with the item, folder and type.
	 */
	private void setRingtoneOrSound(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist currentPlaylist = playlist;
			if(currentPlaylist != null) {
				AudioItem audioItem = null;
				if(currentPlaylist.isValidIndex(trackIndex))
					audioItem = currentPlaylist.trackAt(trackIndex);
				if(audioItem != null) {
					if(audioItem.trackType.isLiveStream()) {
						Toast.makeText(Audio548608.this,
								getString(R.string.unable_to_set_live_stream, getTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type is blocked on devices without telephony;
						// notification and alarm sounds still proceed.
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
							Toast.makeText(Audio548608.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						else {
							Intent intent = new Intent(Audio548608.this,
									SetRingtoneService.class);
							intent.putExtra("com.lanravex.zft.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.lanravex.zft.SetRingtoneService.AUDIO_FOLDER",
									currentPlaylist.folder);
							intent.putExtra("com.lanravex.zft.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio548608.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						Audio548608.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio548608.this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * The view is found once and cached; onStop does not clear this cache, unlike trackTitleView
	 * and seekBar.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	/**
	 * Marks position as current in the activity's playlist, then looks the item up through the
	 * adapter's playlist. Nothing plays without both an item and a service. The playlist is handed
	 * to the service, its start state reset, and a play action started with the track index.
	 */
	private void playTrack(int position) {
		Playlist currentPlaylist = playlist;
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(position);
		// recyclerView must already exist; onCreate sets it before anything can call this method.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null && adapter.playlist != null)
			audioItem = adapter.playlist.trackAt(position);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setPrepared(false);
				Intent playIntent =
						new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
				playIntent.putExtra("com.lanravex.zft.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Nulling the cached title view makes the next setTrackTitleText look the view up
				// again.
				trackTitleView = null;
				// If the connection dropped, binding again makes onServiceConnected refresh the
				// seek bar; when still bound, it is refreshed here directly.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBarAndTimes();
				}
			}
		}
	}
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	/**
	 * Maps a RingtoneManager type to its label for the toasts. Any other value throws
	 * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
	 */
	private String getTypeName(int type) {
		int nameId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}
	/**
	 * statusText is updated even when the view cannot be found, so it stays the record of the last
	 * title set.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	/**
	 * Gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Rebuilds the playlist from the resource arrays in the manager service. A stub playlist
	 * carrying the id, the current modes and this class name is stored as the manager's current
	 * playlist. The EXPAND intent carries the array ids, and SAVE_AFTER_EXPANDING makes the
	 * manager write the JSON file too. The spinner runs until a PLAYLIST_EXPANDED broadcast or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void startPlaylistExpand() {
		Intent startExpandIntent =
				new Intent("com.lanravex.zft.Audio548608.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Audio548608_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		// The id must equal the one used when onCreate builds the playlist from resources, so both
		// sources describe the same list.
		expander.id = "Audio548608/playlist_987488_850642_548608";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The manager reads the playlist from its static slot, so it is set before the service is
		// started.
		Audio548608_PlaylistManager.setCurrentPlaylist(expander.build());
		startExpandIntent.putExtra("com.lanravex.zft.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio548608_track_files);
		startExpandIntent.putExtra("com.lanravex.zft.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio548608_track_titles);
		startExpandIntent.putExtra("com.lanravex.zft.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio548608_track_descriptions);
		startExpandIntent.putExtra("com.lanravex.zft.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio548608_track_types);
		startExpandIntent.putExtra("com.lanravex.zft.PlaylistManager.extra.FILENAME",
				"Audio548608_playlist.json");
		startExpandIntent.putExtra(
				"com.lanravex.zft.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startExpandIntent);
		showRefreshSpinner();
	}
	/**
	 * The adapter is created on first use and afterwards only given the new playlist. The list
	 * then scrolls to the row stored by savePlaylistPosition, or row 0 if none is stored.
	 */
	private void refreshPlaylistAdapter() {
		if(recyclerView == null)
			return;
		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		// Uses the activity's private preferences, a separate file from getPrefs, which holds the
		// modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int scrollIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(scrollIndex);
		}
		if(playlist != null && audioService != null) {
			// A pending auto-play fires only if the service is loading, or is paused on a
			// different list, so active playback of another list is not interrupted. For example,
			// playing another list skips the request, while paused on another list plays it. The
			// request is cleared either way.
			if(autoPlayTrack >= 0) {
				boolean playingThisList = playlist.matches(audioService.getPlaylist());
				if (audioService.isLoading() || (audioService.isPaused() && !playingThisList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if(autoPlayPending) {
				boolean playingThisList = playlist.matches(audioService.getPlaylist());
				if (audioService.isLoading() || (audioService.isPaused() && !playingThisList)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	/**
	 * The named file that holds "PLAYLIST_MODE" and "REPEAT_MODE".
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lanravex.zft.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * With preferences available, the stored name is parsed and defaults to OFF when nothing is
	 * stored. A stored name that is not a constant makes valueOf throw IllegalArgumentException.
	 * The playlist and service fallbacks run only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if(repeatMode == null) {
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else {
				if(audioService != null)
					repeatMode = audioService.getRepeatMode();
				else
					repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Same pattern as getRepeatMode: the stored name, defaulting to SEQUENTIAL, with valueOf
	 * throwing on a name that is not a constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if(shuffleMode == null) {
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else {
				if(audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * Saves the first fully visible row for refreshPlaylistAdapter to scroll back to, plus the
	 * playlist's player state and current track.
	 */
	private void savePlaylistPosition() {
		if(layoutManager != null) {
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) comes back when no row is fully visible or the list is empty, so
			// row 0 is stored instead.
			if(topItem == RecyclerView.NO_POSITION)
				topItem = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null) {
					prefsEditor.putInt("listIndex", topItem);
					if(playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.currentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	/**
	 * True only when both the playlist and the service exist and the playlist matches the one the
	 * service holds. Seek bar, buttons, receivers and prev/next all gate on this check.
	 */
	private boolean isPlayingPlaylist() {
		boolean playing = false;
		Playlist currentPlaylist = playlist;
		if(currentPlaylist != null && audioService != null) {
			playing = currentPlaylist.matches(audioService.getPlaylist());
		}
		return playing;
	}
	/**
	 * Before Android M there is no runtime write-settings permission, so access counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}
	/**
	 * A missing TelephonyManager counts as telephony-capable; only a device that reports
	 * PHONE_TYPE_NONE is treated as lacking it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE);
	}
	/**
	 * refreshItem exists only after onCreateOptionsMenu. Until then, the request is kept in
	 * progressWhenReady and replayed there.
	 */
	private void showRefreshSpinner() {
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else
			progressWhenReady = true;
	}
	/**
	 * Set in onCreateOptionsMenu only when the refresh action is kept; null means there is no item
	 * to expand or collapse.
	 */
	private MenuItem refreshItem;
	private void hideRefreshSpinner() {
		if(refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}
	/**
	 * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
	 * each time because onStop clears it.
	 */
	private void updateSeekBarAndTimes() {
		// Without a seek bar in the layout, nothing else here updates.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if(audioService != null && isPlayingPlaylist()) {
				if(seekBar != null)
					seekBar.setEnabled(true);
				// With a track loaded, the bar's maximum becomes the duration, so progress values
				// are in the same units as getPosition and seek.
				if(audioService.hasTrack()) {
					int duration;
					if(seekBar != null)
						seekBar.setMax(duration = audioService.getDuration());
					{
						// A title view that already shows real text, anything other than the
						// no-track string, is left alone; otherwise the service's title is shown.
						if(trackTitleView != null &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
						} else
							setTrackTitleText(audioService.getTrackTitle());
					}
					String text;
					// A position of -1 shows as 0 progress and "0:00"; a duration of -1 likewise
					// shows the total as "0:00".
					int pos = audioService.getPosition();
					if(pos != -1) {
						if(seekBar != null)
							seekBar.setProgress(pos);
						text = TimeFormat.format(pos);
					} else {
						if(seekBar != null)
							seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					if((duration = audioService.getDuration()) != -1)
						text = TimeFormat.format(duration);
					else
						text = "0:00";
					setTotalTimeText(text);
					// Polling starts only while playing; progressRunner keeps itself going from
					// here.
					if(audioService.isPlaying()) {
						if(seekBar != null)
							seekBar.postDelayed(progressRunner, 1000);
					}
				} else
					seekBar.setProgress(0);
				// A user drag seeks the service only when it is playing this list; the time label
				// follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekBar, int progress,
														boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlayingPlaylist())
								audioService.seek(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The service is not playing this list: the bar is disabled and zeroed, the texts
				// reset to the no-track state, blinking stops, and rows are redrawn.
				if(seekBar != null) {
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
				}
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinkingTime();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * The manager reads the playlist from its static slot, which must be set before the SAVE
	 * intent runs. The PLAYLIST_SAVED broadcast that follows is received but causes no change.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.lanravex.zft.Audio548608.PlaylistManager.action.SAVE", null, this,
				Audio548608_PlaylistManager.class);
		saveIntent.putExtra("com.lanravex.zft.PlaylistManager.extra.FILENAME", "Audio548608_playlist.json");
		// The static slot is set before startService so the manager finds this list when it
		// handles SAVE.
		Audio548608_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	/**
	 * The running flag keeps repeated Paused broadcasts from stacking more than one posted blink.
	 */
	private void startBlinkingTime() {
		if (blinkRunner != null) {
			DelayedRunner runner = blinkRunner;
			if (!runner.running) {
				runner.handler.postDelayed(runner.runnable, runner.delayMillis);
				runner.running = true;
			}
		}
	}
	/**
	 * This needs currentTimeView; it leaves the time visible, since a stop can arrive mid-blink
	 * while the view is hidden.
	 */
	private void stopBlinkingTime() {
		if (blinkRunner != null && currentTimeView != null) {
			DelayedRunner runner = blinkRunner;
			runner.handler.removeCallbacks(runner.runnable);
			runner.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Adapter tap on a row; plays that track through playTrack.
	 */
	@Override
	public final void onTrackClick(int trackIndex) {
		// Negative indices, such as a row with no adapter position, are ignored.
		if(trackIndex < 0)
			return;
		playTrack(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * The group id encodes the action and the item id carries the track index: 6 is info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
	 */
	@Override
	public final void onTrackMenu(ContextMenu menu, int trackIndex) {
		Playlist currentPlaylist = playlist;
		if(currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex)) {
			AudioItem audioItem = currentPlaylist.trackAt(trackIndex);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0,
						R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry appears only when hasTelephony holds, matching the check in
			// setRingtoneOrSound.
			if(ringtoneMenuEnabled && hasTelephony())
				menu.add(1, trackIndex, 0,
						R.string.audio_context_menu_ringtone);
			// Notification, alarm and share entries depend only on their enable flags.
			if(notificationMenuEnabled)
				menu.add(2, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			if(alarmMenuEnabled)
				menu.add(3, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			if(shareMenuEnabled)
				menu.add(4, trackIndex, 0,
						R.string.audio_context_menu_share);
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio548608_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * Uses the static helper shared by every instance of this activity.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Request code 50 is the write-settings screen. If access is now granted and a type and index
	 * are stored, the chain continues with the storage permission step; otherwise both are
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingPermissionType != -1 && pendingTrackIndex != -1)
					requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Handles the control bar: play, pause, stop, prev, next, and the two mode indicators.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play hands the activity's playlist to the service and starts at its current
				// index, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent =
						new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
				playIntent.putExtra("com.lanravex.zft.extra.TRACK_INDEX", playlist != null
						? playlist.currentIndex() : 0);
				playIntent.putExtra("com.lanravex.zft.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (viewId == R.id.prev) {
			// When the service plays this list, prev and next go to the service. Otherwise they
			// only move the selection in the local list and redraw it; without a playlist, an
			// error toast is shown.
			if(isPlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(
						Audio548608.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		} else if (viewId == R.id.next) {
			if(isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if(playlist != null) {
				playlist.next(Playlist.Trigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(
						Audio548608.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	/**
	 * Decodes a context item. The group id selects the action and the item id is the track index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// Item id -1 carries no track, so the base class handles it.
		if(position == -1)
			return super.onContextItemSelected(item);
		switch(item.getGroupId()) {
			// Info: the track is stored as pending and progress dialog 3 is shown; onPrepareDialog
			// for 3 starts the fetch.
			case 6: {
				Playlist currentPlaylist = playlist;
				if(currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.trackAt(position);
					if(audioItem != null) {
						audioItem.trackType.isLiveStream();
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				return true;
			}
			// Types 1, 2 and 3 need write-settings access first, then storage permission; both
			// paths end in setRingtoneOrSound.
			case 1:
				if(ringtoneMenuEnabled) {
					if(canWriteSettings())
						requestRingtonePermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				return true;
			case 2:
				if(notificationMenuEnabled) {
					if(canWriteSettings())
						requestRingtonePermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				return true;
			case 3:
				if(alarmMenuEnabled) {
					if(canWriteSettings())
						requestRingtonePermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				return true;
			// Share sends plain text built by formatListeningTo through ACTION_SEND; a missing
			// track or playlist shows an error toast instead.
			case 4: {
				if(shareMenuEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.trackAt(position);
						if (audioItem != null) {
							String trackTitle = formatListeningTo(audioItem);
							// If the text is empty, the activity title is used in the listening_to
							// wording.
							if(trackTitle.length() == 0)
								trackTitle = getString(R.string.listening_to, ActivityTitles
										.getTitle(this, activityIndex));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent
									.putExtra(
											Intent.EXTRA_TEXT,
											trackTitle);
						} else {
							Toast.makeText(Audio548608.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(Audio548608.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if(sendIntent != null)
						startActivity(sendIntent);
				}
				return true;
			}
			// Download and autoplay for streamable tracks that are not live streams. A play
			// intent, carrying the playlist id, the manager prefix, the title and a PendingIntent
			// to reload the playlist file, is wrapped in a PendingIntent. The cache service fires
			// it once the download allows playback.
			case 11:
				if(playlist != null) {
					AudioItem audioItem = playlist.trackAt(position);
					if(audioItem != null && audioItem.isStreamable() && !audioItem.trackType.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdUtils.nextId.
						// Intents that differ only in extras would otherwise resolve to the same
						// PendingIntent.
						int playRequestCode = IdUtils.nextId();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.lanravex.zft.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.lanravex.zft.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.lanravex.zft.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null)
							playIntent.putExtra("com.lanravex.zft.extra.PLAYLIST_ID", currentPlaylist.playlistId);
						playIntent.putExtra("com.lanravex.zft.extra.PLAYLIST_MANAGER_PREFIX",
								Audio548608_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty())
							playIntent.putExtra("com.lanravex.zft.extra.TITLE", title);
						// The load intent lets the audio service reload the saved playlist file
						// when it acts on the play request.
						Intent loadIntent = Audio548608_PlaylistManager.createLoadIntent(this, "Audio548608_playlist.json");
						PendingIntent playlistLoadPendingIntent =
								PendingIntent.getService(this, IdUtils.nextId(),
										loadIntent, 0);
						playIntent.putExtra("com.lanravex.zft.extra.PLAYLIST_LOAD_INTENT",
								playlistLoadPendingIntent);
						PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode,
								playIntent, 0);
						if(playPendingIntent != null) {
							// With the cache service bound, the download is requested directly;
							// otherwise a DOWNLOAD intent carries the url and the autoplay
							// PendingIntent.
							if(audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.url, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.lanravex.zft.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.lanravex.zft.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.lanravex.zft.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.lanravex.zft.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			// Download only, no autoplay, with the same streamable and live-stream filter as group
			// 11.
			case 12:
				if(playlist != null) {
					AudioItem audioItem = playlist.trackAt(position);
					if(audioItem != null && audioItem.isStreamable() &&
							!audioItem.trackType.isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.download(audioItem.url);
						} else {
							Intent downloadIntent =
									new Intent("com.lanravex.zft.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
							downloadIntent.putExtra("com.lanravex.zft.extra.FROM_URI",
									audioItem.url);
							downloadIntent.putExtra("com.lanravex.zft.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			// Cancel needs the bound cache service with an open cache and a non-empty url. The
			// FileDownloader receives the url, a timestamp and the current cache file name.
			case 13:
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.trackAt(position);
					if(audioItem != null) {
						AudioCacheService cacheService = audioCacheService;
						String url = audioItem.url;
						if(cacheService.currentCache != null && url != null && url.length() > 0) {
							CacheItem.Status state = cacheService.getItem(url).status;
							// only queued or running downloads can be cancelled
							if(state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.lanravex.zft.FileDownloader.action.CANCEL",
										null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.lanravex.zft.extra.FROM_URI", url);
								cancelIntent.putExtra("com.lanravex.zft.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("com.lanravex.zft.extra.AUDIO_CACHE_FILENAME",
										cacheService.currentFileName);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				return true;
			// Both groups simply play the track at the item id.
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the service holds this list and the track can be
			// selected; the service's start state is reset first.
			case 16:
				if(audioService != null && playlist != null) {
					if(playlist.matches(audioService.getPlaylist()) && playlist.canSelect(position)) {
						audioService.startIndex = 0;
						audioService.setPrepared(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				return true;
			case 17:
				if(audioService != null && playlist != null) {
					if(playlist.matches(audioService.getPlaylist()) && playlist.canSelect(position)) {
						audioService.startIndex = 0;
						audioService.setPrepared(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				return true;
			// Restart: when the service plays this list, it seeks to 0 and resets the cached
			// progress. For another list, only the stored progress is reset. The rows are redrawn
			// when either happened.
			case 18:
				if(audioService != null && playlist != null) {
					boolean needRefresh = false;
					if(playlist.matches(audioService.getPlaylist()) && playlist.canSelect(position)) {
						audioService.startIndex = 0;
						audioService.setPrepared(false);
						audioService.seek(0);
						if(audioCacheService != null)
							audioCacheService.setProgress(playlist.urlAt(position), 0);
						needRefresh = true;
					} else if(audioCacheService != null) {
						audioCacheService.setProgress(playlist.urlAt(position), 0);
						needRefresh = true;
					}
					if(needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			// Deletes the cached file for the track, through the bound cache service or a DELETE
			// intent.
			case 19:
				if(playlist != null) {
					AudioItem audioItem = playlist.trackAt(position);
					if(audioItem != null) {
						if(audioCacheService != null) {
							audioCacheService.delete(audioItem.url);
						} else {
							Intent deleteIntent =
									new Intent("com.lanravex.zft.AudioCache.action.DELETE", null,
											getApplicationContext(),
											AudioCacheService.class);
							deleteIntent.putExtra("com.lanravex.zft.extra.FROM_URI",
									audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	/**
	 * Sets up the controls and the list, restores saved state, then picks the playlist source
	 * before the service binds in onStart.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio548608_activity_title);
		// The control bar's views, such as play and pause, live in the stubbed layout, so it is
		// inflated before they are looked up.
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub
					.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if(musicControls == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
		if(shuffleBtn != null)
			shuffleBtn.setOnClickListener(this);
		ImageButton repeatBtn = findViewById(R.id.indicator_repeat);
		if(repeatBtn != null)
			repeatBtn.setOnClickListener(this);
		// recyclerView is used without a null check here and in many other methods, so the layout
		// must contain R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The index is where this class's name, with the package prefix added, appears in
		// activity_000_classes; it stays -1 if there is no match.
		if(activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String fullPrefix = getPackageName() + ".";
			int classIndex = -1;
			for(int i = 0; i < classNames.length; i++)
				if(className.equals(fullPrefix + classNames[i])) {
					classIndex = i;
					break;
				}
			activityIndex = classIndex;
		}
		boolean gettingTrackInfo = false;
		// Restores the info-dialog fields, the title text, the spinner and refresh flags, and a
		// pending info track; that track marks an info fetch in progress.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedStreamUrl = savedInstanceState.
					getString("LastBad7Html");
			pendingTrack =
					savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrack != null)
				gettingTrackInfo = true;
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY",
							0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitleText(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// A recreated screen gets the same intent; its track was played at the first start.
		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Resource-built playlists are never auto-played at start; only autoPlayTrack can trigger
		// playback.
		autoPlayPending = false;
		// While the manager is already loading, this activity waits for its broadcast. Otherwise
		// it loads the saved file when one exists, or builds the playlist from resources at once.
		if(!Audio548608_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.hasSaved(this);
			if(playlistExpandable) {
				needRefreshAction = true;
				// The age limit is 0 instead of one day when the info dialog was open or an info
				// fetch was pending.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// With no saved file, the playlist is built synchronously from the four resource
				// arrays, with the same id startPlaylistExpand uses.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.id = "Audio548608/playlist_987488_850642_548608";
				expander.expandState = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;
				Resources resources = getResources();
				expander.setTrackArrays(resources.getStringArray(R.array.Audio548608_track_files),
						resources.getStringArray(R.array.Audio548608_track_titles),
						resources.getStringArray(R.array.Audio548608_track_descriptions),
						resources.getStringArray(R.array.Audio548608_track_types));
				expander.type = Playlist.PlaylistType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a first start during a load, the refresh action depends on whether a saved file
			// exists; a recreated screen keeps its restored flags.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.hasSaved(this);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running shows the spinner, deferred until the menu exists.
			if(Audio548608_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadInto(this,
				findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowManager.getDefaultDisplay();
		if(defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();
		// Theme-derived colors are used until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}
	/**
	 * Dialog 3 is the indeterminate progress dialog for an info fetch. Dialog 2 is the info dialog
	 * itself, with its content view kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 3: {
				final ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				// Cancelling progress aborts the running task, clears the pending track, and
				// removes the dialog so it is built fresh next time.
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDlg;
			} break;
			case 2: {
				// The view is kept in a field; onPrepareDialog fills it on each show, and
				// onSaveInstanceState reads its scroll position.
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info,
								null);
				AlertDialog.Builder infoDlg = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = infoDlg.create();
			} break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	/**
	 * Share is shown as an always-visible action, or removed when disabled. The refresh item is
	 * kept only when needRefreshAction is true, and a deferred spinner request is replayed once it
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(progressWhenReady)
				showRefreshSpinner();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this,
				findViewById(R.id.contentAdLayout));
	}
	/**
	 * Cancels any info fetch so a late result does not reach a finished activity, and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy() {
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Items that set handled return true here; the rest fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat choices count as handled only when a playlist exists.
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			// Shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Refresh saves the list position first, so refreshPlaylistAdapter can scroll back
			// after the rebuilt list arrives.
			case R.id.refresh:
				savePlaylistPosition();
				startPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Share prefers the service's current track title, plus its url when showUrl is true.
			// Next comes the activity's current track, and last the activity title.
			case R.id.share:
				String listeningTo = "";
				// The no-track placeholder title is not shared as if it were a track name.
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if(title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
						listeningTo = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.showUrl()) {
						if(listeningTo.length() > 0)
							listeningTo += " ";
						listeningTo += currentItem.url;
					}
				} else if(playlist != null && playlist.currentIndex() != -1) {
					listeningTo = formatListeningTo(playlist.currentTrack());
				}
				if(listeningTo.length() == 0)
					listeningTo = getString(R.string.listening_to, ActivityTitles
							.getTitle(this, activityIndex));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		if(handled)
			return true;
		if(super.onOptionsItemSelected(item))
			return true;
		return false;
	}
	/**
	 * The scroll row and player state are saved whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		resumedFlag = false;
	}
	/**
	 * Dialog 2 copies the stored fields into their views. Dialog 3 chooses and starts the fetch
	 * that ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2:
				// Artist, album, year, the stats block from trackInfoShoutcast, and the
				// description each show their heading, line and text together, and only when the
				// string is non-empty.
				if(showingTrackInfo && trackInfoView != null) {
					TextView titleText =
							trackInfoView.findViewById(R.id.title_text);
					if(titleText != null)
						titleText
								.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
										trackInfoTitle : getString(R.string.track_has_no_title));
					View artistHeading =
							trackInfoView.findViewById(R.id.artist_heading);
					View artistLine =
							trackInfoView.findViewById(R.id.artist_line);
					TextView artistText =
							trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null)
							artistHeading
									.setVisibility(View.VISIBLE);
						if(artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if(artistText != null) {
							artistText
									.setText(trackInfoArtist);
							artistText
									.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null)
							artistHeading
									.setVisibility(View.GONE);
						if(artistLine != null)
							artistLine
									.setVisibility(View.GONE);
						if(artistText != null)
							artistText
									.setVisibility(View.GONE);
					}
					View albumHeading =
							trackInfoView.findViewById(R.id.album_heading);
					View albumLine =
							trackInfoView.findViewById(R.id.album_line);
					TextView albumText =
							trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeading != null)
							albumHeading
									.setVisibility(View.VISIBLE);
						if(albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if(albumText != null) {
							albumText
									.setText(trackInfoAlbum);
							albumText
									.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeading != null)
							albumHeading
									.setVisibility(View.GONE);
						if(albumLine != null)
							albumLine.setVisibility(View.GONE);
						if(albumText != null)
							albumText
									.setVisibility(View.GONE);
					}
					View yearHeading =
							trackInfoView.findViewById(R.id.year_heading);
					View yearLine =
							trackInfoView.findViewById(R.id.year_line);
					TextView yearText =
							trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null)
							yearHeading
									.setVisibility(View.VISIBLE);
						if(yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if(yearText != null) {
							yearText
									.setText(trackInfoYear);
							yearText
									.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeading != null)
							yearHeading
									.setVisibility(View.GONE);
						if(yearLine != null)
							yearLine.setVisibility(View.GONE);
						if(yearText != null)
							yearText
									.setVisibility(View.GONE);
					}
					View shoutcastHeading =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine =
							trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText =
							trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null)
							shoutcastHeading
									.setVisibility(View.VISIBLE);
						if(shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if(shoutcastText != null) {
							shoutcastText
									.setText(trackInfoShoutcast);
							shoutcastText
									.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeading != null)
							shoutcastHeading
									.setVisibility(View.GONE);
						if(shoutcastLine != null)
							shoutcastLine
									.setVisibility(View.GONE);
						if(shoutcastText != null)
							shoutcastText
									.setVisibility(
											View.GONE);
					}
					View descriptionHeading =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine =
							trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText =
							trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeading != null)
							descriptionHeading
									.setVisibility(View.VISIBLE);
						if(descriptionLine != null)
							descriptionLine
									.setVisibility(View.VISIBLE);
						if(descriptionText != null) {
							descriptionText
									.setText(trackInfoDescription);
							descriptionText
									.setVisibility(View.VISIBLE);
							final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
							if(scroll != null) {
								// The scroll is posted so it runs after layout has measured the
								// description; an immediate scrollTo could be limited by the old
								// height.
								scroll.post(new Runnable() {
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(descriptionHeading != null)
							descriptionHeading
									.setVisibility(View.GONE);
						if(descriptionLine != null)
							descriptionLine
									.setVisibility(View.GONE);
						if(descriptionText != null)
							descriptionText
									.setVisibility(
											View.GONE);
					}
				}
				break;
			// Live streams use UrlResolveTask unless their url failed before, which gives empty
			// info at once. Assets read metadata from the opened asset file, and every other track
			// uses StreamMetadataTask.
			case 3: {
				final AudioItem track = this.pendingTrack;
				if (track != null) {
					if (track.trackType.isLiveStream()) {
						// A url matching lastFailedStreamUrl skips the lookup and goes straight to
						// empty info.
						if (isNotLastFailedStream(track.url)) {
							this.pendingTrack = track;
							MetadataTask.TrackInfoListener resultListener = new MetadataTask.TrackInfoListener() {
								public final void onTrackInfoAvailable(TrackInfo trackInfo) {
									// remember a stream whose info could not be read so it is not asked again
									if (trackInfo == null || trackInfo == TrackInfo.empty())
										lastFailedStreamUrl = track.url;
									showTrackInfo(track, trackInfo);
								}
							};
							// The task is kept in pendingTask so cancelling dialog 3 or destroying
							// the activity can cancel it.
							UrlResolveTask task = new UrlResolveTask(resultListener);
							pendingTask = task;
							task.execute(new String[]{track.url});
							return;
						}
						showTrackInfo(track, TrackInfo.empty());
						return;
					}
					this.pendingTrack = track;
					MetadataTask.TrackInfoListener listener = new MetadataTask.TrackInfoListener() {
						public final void onTrackInfoAvailable(TrackInfo trackInfo) {
							showTrackInfo(track, trackInfo);
						}
					};
					if(track.isAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
						pendingTask = assetMetadataTask;
						try {
							String url = track.url;
							// Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or
							// empty folder uses "a.mp3" as it is. A saved playlist that has not
							// arrived yet has the default folder.
							String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetMetadataTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							// Opening the asset failed, so the progress dialog is removed and
							// empty info is shown instead, on the main thread.
							e.printStackTrace();
							pendingTask = null;
							this.pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(3);
										showTrackInfo(track, TrackInfo.empty());
									}
								});
							}
							return;
						}
					}
					StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
					pendingTask = streamMetadataTask;
					streamMetadataTask.execute(new String[]{track.url});
					return;
				}
				// No pending track, so there is nothing to fetch and the progress dialog is
				// dismissed.
				if (handler != null)
					handler.post(new Runnable() {
						public final void run() {
							removeDialog(3);
						}
					});
			} break;
		}
	}
	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if(subMenu != null) {
				MenuItem checkedItem = null;
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					checkedItem = subMenu.findItem(R.id.shuffle_mode_off);
				else
					checkedItem = subMenu.findItem(R.id.shuffle_mode_on);
				if(checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if(repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem checkedItem = null;
				switch(repeatMode) {
					case OFF:
					default:
						checkedItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						checkedItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						checkedItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
				}
				if(checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Request codes 1 to 3 come from requestRingtonePermission. A denial, or an empty result array
	 * from an interrupted request, does nothing. The pending type and index are cleared in every
	 * case, other codes included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * When a saved playlist backs this screen, the manager's stored status picks the next step on
	 * return: EXPANDED starts a fresh expansion and SAVED reloads the file with a one-day age
	 * limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio548608_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
				startPlaylistExpand();
			else if(playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Sets resumedFlag before the base class supplies the retained object; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumedFlag = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Mirrors the keys onCreate reads back. The info dialog's scroll position is taken from the
	 * live view only while the dialog is shown; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(pendingTrack != null)
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrack);
		savedInstanceState.putString("LastBad7Html", lastFailedStreamUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState
				.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding uses the START action with player type 0 and is skipped while a bind is already
		// live or pending.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.lanravex.zft.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.lanravex.zft.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once, guarded by its null field, and onStop unregisters it
		// and nulls the field, so start and stop stay paired.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanravex.zft.broadcast.STATE_CHANGED");
			filter.addAction("com.lanravex.zft.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanravex.zft.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanravex.zft.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanravex.zft.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanravex.zft.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lanravex.zft.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanravex.zft.Audio548608.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lanravex.zft.Audio548608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanravex.zft.Audio548608.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanravex.zft.Audio548608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanravex.zft.Audio548608.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// This may run before the service connects and show the no-track state; onServiceConnected
		// redraws once the service is known.
		updateSeekBarAndTimes();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Saves only when a saved playlist backs this screen and the manager is not already
		// saving.
		if(playlistExpandable && !Audio548608_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Either flag means bindService was called, so the connection must be released here.
		if(serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}
	/**
	 * A primary color of -1 leaves the control bar background unchanged; the secondary color goes
	 * to applyThemeColors, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(secondaryColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * A track-info result for item goes to the info dialog.
	 */
	void deliverTrackInfo(AudioItem item, TrackInfo trackInfo) {
		showTrackInfo(item, trackInfo);
	}
	/**
	 * Blanks every info-dialog string and resets the scroll to the top.
	 */
	void resetTrackInfoDetails() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoShoutcast = trackInfoDescription = "";
		trackInfoScrollY = 0;
	}
	/**
	 * A null description becomes empty, which hides the description section in dialog 2.
	 */
	void prepareTrackInfoDescription() {
		trackInfoDescription = trackInfoDescription != null ? trackInfoDescription.trim() : "";
	}
	/**
	 * The screen may sleep again once the info is in.
	 */
	void clearKeepScreenOn() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts, registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.lanravex.zft.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.lanravex.zft.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Applies playlists that the manager loaded or expanded, and reacts to its errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			if("com.lanravex.zft.Audio548608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service should take the new list is decided before playlist is
				// replaced. It should when the service holds no list, or holds one matching the
				// activity's current list.
				playingPlaylist = false;
				if(audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if(servicePlaylist == null || servicePlaylist.matches(playlist))
						playingPlaylist = true;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// The manager passes the result through its static slot; the stored modes override
				// whatever the file contained.
				Playlist newPlaylist = Audio548608_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist runs before the adapter refresh, so a matching service list
					// carries its current index and state into the new playlist.
					syncPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded list is written back to the file.
					savePlaylistToFile();
					if(playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBarAndTimes();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.State.Paused)
						startBlinkingTime();
				}
			} else if("com.lanravex.zft.Audio548608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from resources.
				startPlaylistExpand();
			} else if("com.lanravex.zft.Audio548608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except there is no save here, since the expansion was
				// started with SAVE_AFTER_EXPANDING, and the spinner is hidden at the end.
				playingPlaylist = false;
				if(audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if(servicePlaylist == null || servicePlaylist.matches(playlist))
						playingPlaylist = true;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio548608_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshSpinner();
			} else if("com.lanravex.zft.Audio548608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.lanravex.zft.Audio548608.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
				// the screen, by hiding the spinner.
				String status = intent.getStringExtra("com.lanravex.zft.PlaylistManager.extra.STATUS");
				if(status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
					}
				}
			}
		}
	}
	/**
	 * Reconciles the cache service's records for each track with the files on storage and with the
	 * player's state, off the main thread. It returns whether anything changed, and onPostExecute
	 * redraws the list then. The activity field must be set before execution.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio548608 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if(playlist != null && activity.audioCacheService != null) {
				String storageState = Environment.getExternalStorageState();
				// Read-only mounted storage still counts as available, since only file existence
				// is checked.
				boolean available = "mounted".equals(storageState) || "mounted_ro".equals(storageState);
				// Network permission is read once per run and gates only the start of queued
				// downloads.
				boolean allowed = NetworkChecker.isAllowed();
				if (activity.audioService != null) {
					// Another list in the service gives the empty item, so no track here is
					// treated as the playing one.
					boolean playingThisList =
							activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentPlaying;
					if (playingThisList)
						currentPlaying = activity.audioService.getCurrentItem();
					else
						currentPlaying = AudioItem.empty();
					int size = activity.playlist.size();
					String url;
					CacheItem.Status state;
					// The cancel flag is checked before each track, so a cancel from onStop ends
					// the loop between items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.trackAt(i);
						if (item != null) {
							boolean matchingUrl = false;
							url = item.url;
							// URLs are compared after normalizeUrl and ignoring case, so two
							// spellings of one address still count as the playing track.
							if (currentPlaying != null && item.url != null &&
									currentPlaying.url != null) {
								String trackUrl = AudioItem.normalizeUrl(item.url);
								String playingUrl = AudioItem.normalizeUrl(currentPlaying.url);
								matchingUrl = trackUrl.equalsIgnoreCase(playingUrl);
							}
							if (activity.audioCacheService.containsKey(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A record marked downloaded whose file is missing, or whose
								// storage is unavailable, loses the mark.
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (available && activity.audioCacheService != null) {
										String filePath = cacheItem.path;
										if (filePath != null && filePath.length() > 0) {
											String fullPath =
													activity.audioCacheService.getPath(url);
											fileExists = new File(fullPath).exists();
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// Status DOWNLOADED without the downloaded mark is settled by
									// the file: present sets the mark, absent resets the status to
									// READY. Both count as a change.
									boolean fileExists = false;
									if (available && activity.audioCacheService != null) {
										String filePath = cacheItem.path;
										if (filePath != null && filePath.length() > 0) {
											String fullPath =
													activity.audioCacheService.getPath(url);
											fileExists = new File(fullPath).exists();
										}
									}
									if (fileExists) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url,
												CacheItem.Status.READY);
									}
									changed = true;
								}
								state = cacheItem.status;
								// Queued items start downloading when the network is allowed; live
								// streams and non-streamable items stay queued.
								if (allowed && state == CacheItem.Status.QUEUED) {
									if (item.isStreamable() && !item.trackType.isLiveStream())
										activity.audioCacheService.download(item.url);
								} else if (state == CacheItem.Status.PLAYING ||
										state == CacheItem.Status.STREAMING) {
									// A record showing playback for a track that is not the one
									// playing is set to STOPPED.
									if (!playingThisList || !matchingUrl) {
										activity.audioCacheService.setStatus(url,
												CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The playing track's record follows the player: PAUSED while paused,
							// STREAMING or PLAYING while playing. A stopped player leaves it
							// unchanged.
							if (playingThisList && matchingUrl) {
								if (!activity.audioService.isPlaying()) {
									if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(url,
												CacheItem.Status.PAUSED);
										changed = true;
									}
								} else {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url,
												CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url,
												CacheItem.Status.PLAYING);
									}
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run; playback states are left as
					// they are.
					int size = activity.playlist.size();
					String url;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.trackAt(i);
						if (item != null) {
							url = item.url;
							if (activity.audioCacheService.containsKey(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (available && activity.audioCacheService != null) {
										String filePath = cacheItem.path;
										if (filePath != null && filePath.length() > 0) {
											String fullPath =
													activity.audioCacheService.getPath(url);
											fileExists = new File(fullPath).exists();
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists = false;
									if (available && activity.audioCacheService != null) {
										String filePath = cacheItem.path;
										if (filePath != null && filePath.length() > 0) {
											String fullPath =
													activity.audioCacheService.getPath(url);
											fileExists = new File(fullPath).exists();
										}
									}
									if (fileExists) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url,
												CacheItem.Status.READY);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled run, or one that changed nothing, leaves the list as it is.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Mirrors the service's broadcasts into the control bar and the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this activity's list, which also
			// covers a missing service.
			if(!isPlayingPlaylist())
				return;
			if("com.lanravex.zft.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateValue = intent.getStringExtra("com.lanravex.zft.extra.STATE");
				intent.getIntExtra("com.lanravex.zft.extra.PLAYER_TYPE", 0);
				// The state extra is a State constant name; a missing or unknown name makes
				// valueOf throw.
				AudioService.State state = AudioService.State.valueOf(playerStateValue);
				switch(state) {
					// Stopped clears the title unless it already shows the no-track text.
					case Stopped: {
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinkingTime();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitleText("");
					} break;
					// Preparing counts as playing for the buttons, so pause shows while the track
					// buffers.
					case Preparing: {
						if (audioService != null)
							setTrackTitleText(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopBlinkingTime();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					} break;
					case Playing: {
						updateSeekBarAndTimes();
						updatePlayPauseButtons(true);
						stopBlinkingTime();
					} break;
					// Pause starts the blinking time; Playing, Preparing and Stopped stop it.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinkingTime();
					} break;
					default:
						break;
				}
				// Rows are redrawn after each state change so their per-track display follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else if("com.lanravex.zft.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only when the seek bar is currently cached.
				if(seekBar != null) {
					int position = intent.getIntExtra("com.lanravex.zft.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if("com.lanravex.zft.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no-track string. A stopped service while a real title
				// shows blanks the title.
				String titleText = intent.getStringExtra("com.lanravex.zft.extra.NOW_PLAYING_TEXT");
				if(titleText == null || titleText.length() == 0)
					titleText = getString(R.string.no_track);
				else if(audioService != null) {
					if(audioService.getState() == AudioService.State.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						titleText = "";
				}
				setTrackTitleText(titleText);
			} else if("com.lanravex.zft.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.lanravex.zft.broadcast.ERROR".equals(action)) {
				// An error message, when present, replaces the title text.
				String message = intent.getStringExtra("com.lanravex.zft.extra.ERROR_MESSAGE");
				if(message != null)
					setTrackTitleText(message);
			}
		}
	}
}
