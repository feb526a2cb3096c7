package com.lanravex.zft;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The player type saved under "player_type" in the default preferences, STREAM when none is.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
