package com.lanravex.zft;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a remote audio file from its URL. A file that can't be read gives
 * TrackInfo.empty().
 */
public class StreamMetadataTask extends MetadataTask<String> {
	public StreamMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return read(retriever);
		} catch (RuntimeException e) {
			return TrackInfo.empty();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
			}
		}
	}
}
