package com.lanravex.zft;

public class UrlResolveTask extends MetadataTask<String> {
	public UrlResolveTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		return TrackInfo.empty();
	}
}
