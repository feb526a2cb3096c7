package com.lanravex.zft;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under a file name (AudioCacheService.putCache) to that file in the
 * app's files, and broadcasts SAVED, CANCELLED when no cache is registered under the name any
 * more, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Each start comes from startForegroundService, which wants startForeground in answer.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_saver_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setContentTitle(getString(R.string.audio_cache_saving))
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.lanravex.zft.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		String result = "SAVED";
		if (cache == null) {
			// The cache was closed before its save came up
			result = "CANCELLED";
		} else {
			try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				cache.write(out);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent i = new Intent("com.lanravex.zft.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.lanravex.zft.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
