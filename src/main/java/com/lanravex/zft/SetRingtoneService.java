package com.lanravex.zft;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as ringtone, notification or alarm sound: it copies the track (an asset of the
 * playlist's folder, or a remote file fetched from its URL) into the public folder for that kind
 * of sound, adds the copy to the media store as that kind with the track's title and makes it the
 * default. RINGTONE_SET is broadcast when done, ERROR with a message when not.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.lanravex.zft.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.lanravex.zft.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.lanravex.zft.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
		}
		Intent resultIntent;
		try {
			// The type comes from the file's name where it has one, as the media store knows it;
			// a server's own name for it (audio/wav, say) may be one that the store refuses.
			String name = Uri.parse(item.url).getLastPathSegment();
			String mimeType = URLConnection.guessContentTypeFromName(name);
			InputStream in;
			if (item.isAsset()) {
				in = getAssets().open(folder + "/" + item.url);
			} else {
				URLConnection connection = new URL(item.url).openConnection();
				in = connection.getInputStream();
				if (mimeType == null)
					mimeType = connection.getContentType();
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// From API 29 the media store places the file in the folder and hands out a stream to
			// it; before, the file is written there and its path is added.
			Uri uri = null;
			OutputStream out;
			File file = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					throw new IOException(directory + "/" + name);
				out = getContentResolver().openOutputStream(uri);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				out = new FileOutputStream(file);
			}
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			} finally {
				out.close();
				in.close();
			}
			if (file != null)
				uri = getContentResolver().insert(
						MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null)
				throw new IOException(directory + "/" + name);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			resultIntent = new Intent("com.lanravex.zft.SetRingtoneService.RINGTONE_SET");
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException: the media store refused the entry.
			resultIntent = new Intent("com.lanravex.zft.SetRingtoneService.ERROR");
			resultIntent.putExtra("com.lanravex.zft.SetRingtoneService.MESSAGE",
					getString(R.string.unable_to_set_sound, e.toString()));
		}
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
