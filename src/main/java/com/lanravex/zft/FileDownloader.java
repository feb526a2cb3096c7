package com.lanravex.zft;

import android.app.IntentService;
import android.content.Intent;

/**
 * Skeleton: the cache issue fills it in.
 */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
