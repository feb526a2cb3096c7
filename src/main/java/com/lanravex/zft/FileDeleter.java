package com.lanravex.zft;

import android.os.AsyncTask;

/**
 * Deletes files in the background. Skeleton: the cache issue fills it in.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return false;
	}
}
