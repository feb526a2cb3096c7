package com.lanravex.zft;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files into a map, registers it under the file's name with
 * AudioCacheService.putCache, and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.lanravex.zft.extra.FILENAME");
		String result = "LOADED";
		try (InputStream in = openFileInput(fileName)) {
			AudioCacheService.putCache(fileName, AudioCacheMap.read(in));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent i = new Intent("com.lanravex.zft.AudioCacheLoader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.lanravex.zft.extra.FILENAME", fileName);
		i.putExtra("com.lanravex.zft.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.lanravex.zft.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
