package com.lanravex.zft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast v1 server: the page /7.html at the stream's host
 * and port, whose body (perhaps inside html and body tags) is "current listeners,status,peak
 * listeners,max listeners,unique listeners,bitrate,song title". A server that gives no such page
 * gives TrackInfo.empty().
 */
public class UrlResolveTask extends MetadataTask<String> {
	private static final int TIMEOUT_MILLIS = 10000;

	public UrlResolveTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(params[0]);
			connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html")
					.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// The server sends its stream instead of the page to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return TrackInfo.empty();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1 && body.size() < 65536)
				body.write(buffer, 0, count);
			return parse(body.toString("UTF-8"));
		} catch (IOException e) {
			return TrackInfo.empty();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Example: "<html><body>3,1,5,32,2,128,Band - Song, live</body></html>" gives 3 current, online,
	 * 5 peak, 32 max and 2 unique listeners, 128 kbps and the song "Band - Song, live".
	 */
	static TrackInfo parse(String html) {
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return TrackInfo.empty();
		TrackInfo trackInfo = new TrackInfo();
		try {
			trackInfo.currentListeners = Integer.parseInt(fields[0].trim());
			trackInfo.online = Integer.parseInt(fields[1].trim());
			trackInfo.peakListeners = Integer.parseInt(fields[2].trim());
			trackInfo.maxListeners = Integer.parseInt(fields[3].trim());
			trackInfo.uniqueListeners = Integer.parseInt(fields[4].trim());
			trackInfo.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return TrackInfo.empty();
		}
		trackInfo.details = fields[6];
		return trackInfo;
	}
}
