package com.lanravex.zft;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * A list of tracks with a cursor: currentPosition is the index in tracks of the current track, -1
 * when none is selected. Prev and next go through the tracks in play order, which with shuffle on
 * is shuffleOrder.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistType {
		AUTOMATIC
	}

	/**
	 * MANUAL is a user's prev or next; AUTOMATIC is a track that ended.
	 */
	public enum Trigger {
		MANUAL, AUTOMATIC
	}

	/**
	 * The asset folder of the app's own tracks.
	 */
	static final String DEFAULT_FOLDER = "audio";

	private static Random random;

	public String playlistId;
	public String title;
	public String author;
	public String summary;
	public String description;
	public String category;
	public String className;
	public String folder = DEFAULT_FOLDER;
	public PlaylistType type = PlaylistType.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public int currentPosition = -1;
	public ArrayList<AudioItem> tracks = new ArrayList<>();
	public ArrayList<Integer> shuffleOrder;
	public AudioService.State playerState = AudioService.State.Stopped;

	public Playlist() {
	}

	/**
	 * The playlist that a loaded file holds.
	 */
	public Playlist(PlaylistFile file, Context context) throws IOException {
		try {
			JSONObject json = file.json;
			playlistId = json.optString("id", null);
			title = json.optString("title", null);
			author = json.optString("author", null);
			summary = json.optString("summary", null);
			description = json.optString("description", null);
			category = json.optString("category", null);
			className = json.optString("className", null);
			folder = json.optString("folder", DEFAULT_FOLDER);
			type = PlaylistType.valueOf(json.getString("type"));
			shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			currentPosition = json.getInt("currentPosition");
			JSONArray trackArray = json.getJSONArray("tracks");
			for (int i = 0; i < trackArray.length(); i++) {
				JSONObject trackJson = trackArray.getJSONObject(i);
				AudioItem item = new AudioItem(trackJson.optString("title", null), trackJson.optString("url", null),
						trackJson.optString("description", null), AudioItem.TrackType.valueOf(trackJson.getString("trackType")));
				item.artist = trackJson.optString("artist", null);
				item.album = trackJson.optString("album", null);
				item.year = trackJson.optString("year", null);
				tracks.add(item);
			}
			JSONArray order = json.optJSONArray("shuffleOrder");
			if (order != null) {
				shuffleOrder = new ArrayList<>();
				for (int i = 0; i < order.length(); i++)
					shuffleOrder.add(order.getInt(i));
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Unreadable playlist", e);
		}
	}

	/**
	 * Sets up what the playlists share before they are compared or shuffled.
	 */
	public static synchronized void prepare() {
		if (random == null)
			random = new Random();
	}

	/**
	 * True when this screen's playlist was saved in the app's files.
	 */
	public static boolean hasSaved(Context context) {
		return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
	}

	public int size() {
		return tracks != null ? tracks.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public boolean canSelect(int index) {
		return isValidIndex(index);
	}

	public AudioItem trackAt(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String urlAt(int index) {
		AudioItem item = trackAt(index);
		return item != null ? item.url : null;
	}

	/**
	 * True when play order is shuffleOrder. In SHUFFLE mode a list without an order that fits its
	 * tracks (one built or loaded sequential, then switched) gets a new order first.
	 */
	private boolean isShuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return false;
		if (shuffleOrder == null || shuffleOrder.size() != size())
			shuffle();
		return true;
	}

	/**
	 * The current track's position in play order, or -1.
	 */
	private int playPosition() {
		int index = currentIndex();
		return index != -1 && isShuffled() ? shuffleOrder.indexOf(index) : index;
	}

	private void moveTo(int position) {
		currentPosition = isShuffled() ? shuffleOrder.get(position) : position;
	}

	/**
	 * The index in tracks of the current track, or -1.
	 */
	public int currentIndex() {
		return isValidIndex(currentPosition) ? currentPosition : -1;
	}

	public void setCurrentIndex(int index) {
		currentPosition = isValidIndex(index) ? index : -1;
	}

	public AudioItem currentTrack() {
		return trackAt(currentIndex());
	}

	/**
	 * Moves to the next track in play order and returns false when there is none. A track that
	 * ended is played again with ONE_TRACK; after the last track ALL_TRACKS wraps to the first,
	 * and otherwise the cursor stays on the last.
	 */
	public boolean next(Trigger trigger) {
		int size = size();
		if (size == 0)
			return false;
		if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex() != -1)
			return true;
		int position = playPosition();
		if (position + 1 < size) {
			moveTo(position + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			moveTo(0);
			return true;
		}
		return false;
	}

	/**
	 * Moves to the track before in play order; before the first, ALL_TRACKS wraps to the last and
	 * otherwise the cursor stays on the first. With no current track the cursor stays where it is.
	 */
	public boolean previous() {
		int position = playPosition();
		if (position == -1)
			return false;
		if (position > 0) {
			moveTo(position - 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			moveTo(size() - 1);
			return true;
		}
		return false;
	}

	/**
	 * Makes a new play order. The current track, if any, comes first.
	 */
	public void shuffle() {
		prepare();
		int current = currentIndex();
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++)
			if (i != current)
				order.add(i);
		Collections.shuffle(order, random);
		if (current != -1)
			order.add(0, current);
		shuffleOrder = order;
	}

	/**
	 * The same playlist, by id, whatever object holds it.
	 */
	public boolean matches(Playlist other) {
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	/**
	 * Builds a playlist from the track arrays: files (asset names or URLs), titles, descriptions
	 * and track type names, index for index.
	 */
	public static class PlaylistExpander {
		public enum ExpandState {
			FROM_RESOURCES
		}

		public enum ExpanderState {
			STARTED, EXPANDING, EXPANDED, CANCELLED
		}

		public String id;
		public String title;
		public String author;
		public String summary;
		public String description;
		public String category;
		public String className;
		public PlaylistType type = PlaylistType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ExpandState expandState;
		public volatile ExpanderState state = ExpanderState.STARTED;
		private final ArrayList<AudioItem> tracks = new ArrayList<>();

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public void setTrackArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
			expand(files, titles, descriptions, types);
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled())
				return this;
			state = ExpanderState.EXPANDING;
			tracks.clear();
			for (int i = 0; i < files.length; i++) {
				if (isCancelled())
					return this;
				tracks.add(new AudioItem(i < titles.length ? titles[i] : "", files[i],
						i < descriptions.length ? descriptions[i] : "",
						AudioItem.TrackType.valueOf(types[i])));
			}
			state = ExpanderState.EXPANDED;
			return this;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.playlistId = id;
			playlist.title = title;
			playlist.author = author;
			playlist.summary = summary;
			playlist.description = description;
			playlist.category = category;
			playlist.className = className;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.tracks = new ArrayList<>(tracks);
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files, with the time it was saved.
	 */
	public static class PlaylistFile {
		public enum FileState {
			LOADING, SAVING, CANCELLED, FAILED, DONE
		}

		public volatile FileState state;
		public long savedTimeMillis;
		private final Playlist playlist;
		JSONObject json;

		public PlaylistFile() {
			this(null);
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Reads the named file; a missing one throws FileNotFoundException, an unreadable one
		 * IOException. A cancel while reading leaves the file CANCELLED and unread.
		 */
		public void load(Context context, String filename) throws IOException {
			state = FileState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (isCancelled())
						return;
					bytes.write(buffer, 0, count);
				}
			}
			try {
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				savedTimeMillis = json.getLong("savedTime");
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			}
			if (!isCancelled())
				state = FileState.DONE;
		}

		public void write(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.playlistId);
				json.put("title", playlist.title);
				json.put("author", playlist.author);
				json.put("summary", playlist.summary);
				json.put("description", playlist.description);
				json.put("category", playlist.category);
				json.put("className", playlist.className);
				json.put("folder", playlist.folder);
				json.put("type", playlist.type.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentPosition", playlist.currentPosition);
				JSONArray trackArray = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					JSONObject trackJson = new JSONObject();
					trackJson.put("title", item.title);
					trackJson.put("artist", item.artist);
					trackJson.put("album", item.album);
					trackJson.put("year", item.year);
					trackJson.put("url", item.url);
					trackJson.put("description", item.description);
					trackJson.put("trackType", item.trackType.name());
					trackArray.put(trackJson);
				}
				json.put("tracks", trackArray);
				if (playlist.shuffleOrder != null)
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				savedTimeMillis = System.currentTimeMillis();
				json.put("savedTime", savedTimeMillis);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
