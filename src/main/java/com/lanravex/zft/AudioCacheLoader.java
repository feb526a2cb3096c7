package com.lanravex.zft;

import android.app.IntentService;
import android.content.Intent;

/**
 * Skeleton: the cache issue fills it in.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
