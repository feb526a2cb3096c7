package com.lanravex.zft;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist. Skeleton: the playback issue fills it in.
 */
public class AudioService extends Service {
	public enum State {
		Stopped, Preparing, Playing, Paused
	}

	public int startIndex;
	private State state = State.Stopped;
	private Playlist playlist;

	public static void onPlaylistLoaded(Playlist playlist) {
	}

	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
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
	}

	public int getPosition() {
		return -1;
	}

	public int getDuration() {
		return -1;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isLoading() {
		return state == State.Preparing;
	}

	public boolean isStreaming() {
		return false;
	}

	public boolean hasTrack() {
		return false;
	}

	public String getTrackTitle() {
		return "";
	}

	public AudioItem getCurrentItem() {
		return null;
	}

	public void seek(int position) {
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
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
