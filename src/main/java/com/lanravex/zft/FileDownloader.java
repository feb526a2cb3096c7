package com.lanravex.zft;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, sending ACCEPT_HEADER and refusing
 * answers typed as one of UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with
 * the request's extras. CANCEL stops the download of its FROM_URI, queued or running.
 */
public class FileDownloader extends IntentService {
	private static final String CANCEL = "com.lanravex.zft.FileDownloader.action.CANCEL";

	/**
	 * The TIMESTAMP of the latest CANCEL per URL; requests made up to then are cancelled, later
	 * ones run. Written on the main thread, read on the worker thread.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A CANCEL is taken here, on the main thread, since onHandleIntent only sees it after the
	 * download running before it. The intent is still queued, and ignored there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.lanravex.zft.extra.FROM_URI");
			if (fromUri != null) {
				cancelTimes.put(fromUri, intent.getLongExtra("com.lanravex.zft.extra.TIMESTAMP",
						System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra("com.lanravex.zft.extra.FROM_URI"));
		return cancelTime != null
				&& cancelTime >= request.getLongExtra("com.lanravex.zft.extra.TIMESTAMP", 0);
	}

	private Intent result(String what, Intent request) {
		Intent i = new Intent("com.lanravex.zft.FileDownloader.broadcast." + what);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(request);
		return i;
	}

	private void send(Intent i) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || CANCEL.equals(intent.getAction())) return;
		if (isCancelled(intent)) {
			send(result("CANCELLED", intent));
			return;
		}
		send(result("DOWNLOADING", intent));

		File file = new File(intent.getStringExtra("com.lanravex.zft.extra.TO_PATH"));
		HttpURLConnection connection = null;
		String error = null;
		boolean cancelled = false;
		try {
			connection = (HttpURLConnection) new URL(
					intent.getStringExtra("com.lanravex.zft.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.lanravex.zft.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(
					"com.lanravex.zft.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null) type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			if (code / 100 != 2) {
				error = getString(R.string.download_http_error, code, connection.getResponseMessage());
			} else if (type != null && refused != null && refused.contains(type)) {
				error = getString(R.string.download_refused_type, type);
			} else {
				long total = connection.getContentLengthLong();
				long done = 0;
				long progressTime = 0;
				try (InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					int n;
					// Cancelling is seen between reads
					while (!(cancelled = isCancelled(intent)) && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						done += n;
						// At most two PROGRESS broadcasts a second
						long now = System.currentTimeMillis();
						if (now - progressTime >= 500) {
							progressTime = now;
							Intent progress = result("PROGRESS", intent);
							progress.putExtra("com.lanravex.zft.extra.PROGRESS_BYTES", done);
							progress.putExtra("com.lanravex.zft.extra.TOTAL_BYTES", total);
							send(progress);
						}
					}
				}
			}
		} catch (IOException e) {
			error = e.toString();
		} finally {
			if (connection != null) connection.disconnect();
		}

		if (error != null || cancelled) {
			// No part of a file is left behind
			file.delete();
			Intent i = result(cancelled ? "CANCELLED" : "ERROR", intent);
			i.putExtra("com.lanravex.zft.extra.ERROR_MESSAGE", error);
			send(i);
		} else {
			send(result("DOWNLOADED", intent));
		}
	}
}
