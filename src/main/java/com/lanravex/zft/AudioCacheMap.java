package com.lanravex.zft;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The downloaded audio of one cache file: an item per URL. The service changes it on the main
 * thread while the saver and updater read it on their worker threads, so access is synchronized.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public AudioCacheListener.ItemListener itemListener;
	public DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * The setters add an item for a key they do not know.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null && item.path != null ? item.path : "";
	}

	public synchronized boolean containsKey(String key) {
		return items.containsKey(key);
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	/**
	 * Tells the item listener, outside the lock, since it broadcasts.
	 */
	public void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			item(key).status = status;
		}
		AudioCacheListener.ItemListener listener = itemListener;
		if (listener != null) listener.onStatusChanged(key, status);
	}

	/**
	 * The app's folder on external storage, where getExternalFilesDir puts it; the map has no
	 * Context to ask.
	 */
	public String getCacheFolder() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.lanravex.zft/files/audio_cache").getPath();
	}

	/**
	 * The file is named after the URL's last path segment, behind the URL's hash, which keeps two
	 * URLs ending alike apart.
	 */
	public String createPath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null) name = "";
		name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheFolder(), name).getPath();
	}

	/**
	 * The item is not downloaded at its new path yet. A file at another old path is no longer
	 * used, so it is deleted and the delete listener told.
	 */
	public void setPath(final String key, String path) {
		final String oldPath;
		synchronized (this) {
			CacheItem item = item(key);
			oldPath = item.path;
			item.path = path;
			item.downloaded = false;
		}
		if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
			new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public void onComplete(boolean success) {
					DeleteListener listener = deleteListener;
					if (listener != null) listener.onDeleted(key, oldPath, success);
				}
			}).execute(oldPath);
		}
	}

	/**
	 * Copies the other map's items in; they win, except over a downloaded item when theirs is not
	 * downloaded.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> others;
		synchronized (other) {
			others = new HashMap<>();
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				CacheItem item = new CacheItem();
				item.downloaded = entry.getValue().downloaded;
				item.path = entry.getValue().path;
				item.status = entry.getValue().status;
				item.progress = entry.getValue().progress;
				others.put(entry.getKey(), item);
			}
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Writes the count, then per item its key, path, downloaded flag and status name.
	 */
	public synchronized void write(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.path != null ? item.path : "");
			data.writeBoolean(item.downloaded);
			data.writeUTF(item.status.name());
		}
		data.flush();
	}

	/**
	 * Reads what write wrote into a map with no listeners. An unknown status name throws
	 * IllegalArgumentException.
	 */
	public static AudioCacheMap read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		AudioCacheMap map = new AudioCacheMap(null);
		for (int count = data.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem();
			String key = data.readUTF();
			item.path = data.readUTF();
			item.downloaded = data.readBoolean();
			item.status = CacheItem.Status.valueOf(data.readUTF());
			map.items.put(key, item);
		}
		return map;
	}
}
