package com.lanravex.zft;

import android.app.IntentService;
import android.content.Intent;

/**
 * Skeleton: the cache issue fills it in.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
