package com.lanravex.zft;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer, one track at a time, and reports its state, track, position
 * and errors as local broadcasts. The screen binds to it and sends it the play, pause, stop, prev
 * and next actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum State {
		Stopped, Preparing, Playing, Paused
	}

	private static final String EXTRA_TRACK_INDEX = "com.lanravex.zft.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.lanravex.zft.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.lanravex.zft.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lanravex.zft.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * The running service, to which the playlist manager hands the playlists it loads.
	 */
	private static volatile AudioService instance;

	/**
	 * The index played when a play request names no track and the playlist has no current one.
	 */
	public int startIndex;
	private State state = State.Stopped;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * True while the player holds the playlist's current track ready; a play request that names no
	 * track then goes on with it. The screen clears it, with startIndex = 0, whenever it hands over
	 * a playlist or a track, and such a request then starts at startIndex.
	 */
	private boolean prepared;
	private int playerType;
	/**
	 * A play request for a playlist that the service does not hold waits here until the playlist
	 * manager hands that playlist over.
	 */
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private Handler handler;

	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * The manager calls from its worker thread; the service takes the playlist on the main thread.
	 */
	private static void handOver(final Playlist newPlaylist) {
		final AudioService service = instance;
		if (service == null || newPlaylist == null)
			return;
		service.handler.post(new Runnable() {
			public void run() {
				if (newPlaylist.playlistId != null && newPlaylist.playlistId.equals(service.pendingPlaylistId)) {
					service.playlist = newPlaylist;
					service.pendingPlaylistId = null;
					service.play(service.pendingIndex);
				} else if (newPlaylist.matches(service.playlist)) {
					// The new list goes on from the track the service is on.
					int index = newPlaylist.tracks.indexOf(service.currentItem);
					if (index != -1)
						newPlaylist.setCurrentIndex(index);
					service.playlist = newPlaylist;
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
			return START_NOT_STICKY;
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
				// The track is of another playlist: have it loaded, and play once it is handed over.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						pendingPlaylistId = null;
					}
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action)) {
			if (playlist != null && playlist.previous())
				playTrack(playlist.currentIndex());
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.Trigger.MANUAL))
				playTrack(playlist.currentIndex());
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays the track at index, or with -1 the playlist's current track while it is prepared, else
	 * startIndex. The paused track resumes where it was.
	 */
	private void play(int index) {
		if (playlist == null)
			return;
		if (index == -1)
			index = prepared && playlist.currentIndex() != -1 ? playlist.currentIndex() : startIndex;
		if (state == State.Paused && AudioItem.isSame(playlist.trackAt(index), currentItem)) {
			playlist.setCurrentIndex(index);
			player.start();
			setState(State.Playing);
		} else {
			playTrack(index);
		}
	}

	/**
	 * Prepares the track at index from the start: an asset from the playlist's folder, any other
	 * track from its URL. It starts playing once prepared.
	 */
	private void playTrack(int index) {
		AudioItem item = playlist.trackAt(index);
		if (item == null)
			return;
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		setState(State.Preparing);
		broadcast(new Intent("com.lanravex.zft.broadcast.TRACK_CHANGED"));
		Intent textIntent = new Intent("com.lanravex.zft.broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra("com.lanravex.zft.extra.NOW_PLAYING_TEXT", getTrackTitle());
		broadcast(textIntent);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.url);
			}
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		setState(State.Playing);
	}

	/**
	 * A track that ended moves on as the playlist's repeat mode says, or the service stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC))
			playTrack(playlist.currentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/**
	 * Stops, then reports the track that could not be played; the screen shows the message as the
	 * title.
	 */
	private void fail() {
		String title = getTrackTitle();
		stop();
		Intent errorIntent = new Intent("com.lanravex.zft.broadcast.ERROR");
		errorIntent.putExtra("com.lanravex.zft.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title));
		broadcast(errorIntent);
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(State.Stopped);
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		Intent stateIntent = new Intent("com.lanravex.zft.broadcast.STATE_CHANGED");
		stateIntent.putExtra("com.lanravex.zft.extra.STATE", newState.name());
		stateIntent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(stateIntent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public State getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setPrepared(boolean prepared) {
		this.prepared = prepared;
	}

	public int getPosition() {
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	/**
	 * True while the service gets a track ready: preparing one, or holding none yet.
	 */
	public boolean isLoading() {
		return state == State.Preparing || currentItem == null;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.isStreamable();
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public String getTrackTitle() {
		return currentItem != null ? currentItem.title : "";
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void seek(int position) {
		if (!isPlaying() && !isPaused())
			return;
		player.seekTo(position);
		Intent positionIntent = new Intent("com.lanravex.zft.broadcast.POSITION_CHANGED");
		positionIntent.putExtra("com.lanravex.zft.extra.SEEK_POSITION", position);
		broadcast(positionIntent);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public String getPlayAction() {
		return "com.lanravex.zft.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.lanravex.zft.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.lanravex.zft.audio.action.STOP";
	}

	public String getPrevAction() {
		return "com.lanravex.zft.audio.action.PREV";
	}

	public String getNextAction() {
		return "com.lanravex.zft.audio.action.NEXT";
	}
}
