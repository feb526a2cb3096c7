package com.lanravex.zft;

/**
 * A track's tags.
 */
public class TrackDetails {
	public String artist;
	public String album;
	public String year;
}
