package com.lanravex.zft;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's information in the background and hands it to its listener on the main thread.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackInfo> implements PendingTask {
	public interface TrackInfoListener {
		void onTrackInfoAvailable(TrackInfo trackInfo);
	}

	private static final int[] DETAIL_KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE,
			MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
			MediaMetadataRetriever.METADATA_KEY_YEAR};

	private final TrackInfoListener listener;

	protected MetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	/**
	 * The title, artist, album and year of the retriever's source, one a line, as the details.
	 */
	protected static TrackInfo read(MediaMetadataRetriever retriever) {
		TrackInfo trackInfo = new TrackInfo();
		String newLine = System.getProperty("line.separator");
		for (int key : DETAIL_KEYS) {
			String value = retriever.extractMetadata(key);
			if (value != null && value.length() > 0)
				trackInfo.details += (trackInfo.details.length() > 0 ? newLine : "") + value;
		}
		return trackInfo;
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (listener != null)
			listener.onTrackInfoAvailable(trackInfo);
	}
}
