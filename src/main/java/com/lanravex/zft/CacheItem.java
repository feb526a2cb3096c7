package com.lanravex.zft;

/**
 * One entry of the audio cache: where its file is, whether the file is downloaded, its status and
 * download progress.
 */
public class CacheItem {
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public boolean downloaded;
	public String path;
	public Status status = Status.READY;
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
