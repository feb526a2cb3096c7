package com.lanravex.zft;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. url is an asset's file name, relative to the playlist's folder, or the
 * address of a remote file or live stream.
 */
public class AudioItem implements Parcelable {
	/**
	 * The track types that the playlist's types array names.
	 */
	public enum TrackType {
		ASSET, REMOTE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String url;
	public String description;
	public TrackType trackType;

	public AudioItem(String title, String url, String description, TrackType trackType) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/**
	 * Remote files and live streams are played from their URL.
	 */
	public boolean isStreamable() {
		return trackType != TrackType.ASSET;
	}

	/**
	 * A shared track names its URL when it is played from one.
	 */
	public boolean showUrl() {
		return isStreamable();
	}

	/**
	 * Two references to the same track: both null, or equal.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.equals(b));
	}

	/**
	 * The URL trimmed, without trailing slashes; "" for null. Example: " http://host/a/ " gives
	 * "http://host/a".
	 */
	public static String normalizeUrl(String url) {
		if (url == null)
			return "";
		String normalized = url.trim();
		while (normalized.endsWith("/"))
			normalized = normalized.substring(0, normalized.length() - 1);
		return normalized;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
				&& trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		return (url != null ? url.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(url);
		out.writeString(description);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			AudioItem item = new AudioItem(title, in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
