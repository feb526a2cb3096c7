package com.lanravex.zft;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset file through the descriptor the screen opened. A file that can't
 * be read gives TrackInfo.empty().
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
	public AssetMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return read(retriever);
		} catch (RuntimeException e) {
			return TrackInfo.empty();
		} finally {
			try {
				retriever.release();
				afd.close();
			} catch (IOException e) {
			}
		}
	}
}
