package com.lanravex.zft;

public class AssetMetadataTask extends MetadataTask<android.content.res.AssetFileDescriptor> {
	public AssetMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(android.content.res.AssetFileDescriptor... params) {
		return TrackInfo.empty();
	}
}
