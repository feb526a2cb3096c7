package com.lanravex.zft;

public class StreamMetadataTask extends MetadataTask<String> {
	public StreamMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		return TrackInfo.empty();
	}
}
