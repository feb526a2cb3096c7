package com.lanravex.zft;

/**
 * What listens to the audio cache.
 */
public interface AudioCacheListener {
	interface ItemListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
