package com.lanravex.zft;

import android.app.IntentService;
import android.content.Intent;

/**
 * Skeleton: the cache issue fills it in.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
