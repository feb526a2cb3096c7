package com.lanravex.zft;

/**
 * What a stream server says of its live stream: whether it is online, its listeners, its bitrate
 * and the song it plays (the details). For a file, the details are its tags. empty() is the one
 * instance that stands for no information.
 */
public class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	public String details = "";

	public static TrackInfo empty() {
		return EMPTY;
	}

	public String getDetails() {
		return details != null ? details : "";
	}
}
