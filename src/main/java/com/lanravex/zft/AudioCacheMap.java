package com.lanravex.zft;

/**
 * The downloaded audio of one cache file. Skeleton: the cache issue fills it in.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String fileName, String filePath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public AudioCacheListener.ItemListener itemListener;
	public DeleteListener deleteListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public boolean isCached(String key) {
		return false;
	}

	public CacheItem getItem(String key) {
		return CacheItem.empty();
	}

	public String getPath(String key) {
		return "";
	}

	public boolean containsKey(String key) {
		return false;
	}

	public void setProgress(String key, int progress) {
	}

	public void setDownloaded(String key, boolean downloaded) {
	}

	public void setStatus(String key, CacheItem.Status status) {
	}

	public String getCacheFolder() {
		return "";
	}

	public String createPath(String key) {
		return "";
	}

	public void setPath(String key, String path) {
	}

	public void mergeFrom(AudioCacheMap other) {
	}
}
