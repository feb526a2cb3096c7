package com.lanravex.zft;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download in the cache file it was started for, when the service has moved on to
 * another file: SET_DOWNLOADED takes that file's map (registered, or else read from the file),
 * marks KEY downloaded at PATH, saves the file and broadcasts SAVED with KEY, PATH and the autoplay
 * extras. CANCELLED means the file has no map to record it in, ERROR that reading or writing
 * failed.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Each start comes from startForegroundService, which wants startForeground in answer.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_updater_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setContentTitle(getString(R.string.audio_cache_updating))
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.lanravex.zft.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String fileName = intent.getStringExtra("com.lanravex.zft.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.lanravex.zft.extra.KEY");
		String path = intent.getStringExtra("com.lanravex.zft.extra.PATH");
		String result = "SAVED";
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		if (cache == null) {
			try (InputStream in = openFileInput(fileName)) {
				cache = AudioCacheMap.read(in);
			} catch (FileNotFoundException e) {
				result = "CANCELLED";
			} catch (IOException | IllegalArgumentException e) {
				result = "ERROR";
			}
		}
		if (cache != null) {
			cache.setPath(key, path);
			cache.setDownloaded(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				cache.write(out);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent i = new Intent("com.lanravex.zft.AudioCacheUpdater.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.lanravex.zft.extra.KEY", key);
		i.putExtra("com.lanravex.zft.extra.PATH", path);
		i.putExtra("com.lanravex.zft.extra.AUTOPLAY",
				intent.getBooleanExtra("com.lanravex.zft.extra.AUTOPLAY", false));
		i.putExtra("com.lanravex.zft.extra.AUTOPLAY_INTENT",
				(Parcelable) intent.getParcelableExtra("com.lanravex.zft.extra.AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
