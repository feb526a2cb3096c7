package com.lanravex.zft;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets a track as ringtone, notification or alarm sound. Skeleton: the ringtone issue fills it in.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
