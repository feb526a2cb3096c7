package com.lanravex.zft;

/**
 * Fetches a track's information; results go to a ResultListener.
 */
public interface TrackInfoFetcher {
	interface ResultListener {
		void onTrackInfo(TrackInfo trackInfo);

		/**
		 * The text at a path that was asked for, with a result code; -1 and -3 are failures.
		 */
		void onPathResult(String text, int resultCode);
	}
}
