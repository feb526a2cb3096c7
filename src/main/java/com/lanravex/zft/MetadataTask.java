package com.lanravex.zft;

import android.os.AsyncTask;

/**
 * Reads a track's information in the background and hands it to its listener on the main thread.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackInfo> implements PendingTask {
	public interface TrackInfoListener {
		void onTrackInfoAvailable(TrackInfo trackInfo);
	}

	private final TrackInfoListener listener;

	protected MetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (listener != null)
			listener.onTrackInfoAvailable(trackInfo);
	}
}
