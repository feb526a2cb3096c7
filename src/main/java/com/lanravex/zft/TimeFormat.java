package com.lanravex.zft;

import java.util.Locale;

public final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * Milliseconds as minutes and seconds, with hours in front from one hour on. Example: 65000
	 * gives "1:05" and 3725000 gives "1:02:05". A negative time reads "0:00".
	 */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
