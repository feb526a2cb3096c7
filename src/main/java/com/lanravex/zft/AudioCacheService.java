package com.lanravex.zft;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service that owns the current playlist's AudioCacheMap. It starts the downloader, saver,
 * loader and updater services, listens to their local broadcasts, and re-broadcasts results as
 * AudioCache.broadcast actions.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Caches by file name, shared with the services that save and load them.
     */
    private static Map<String, AudioCacheMap> sCaches;
    /**
     * Ignores a null or empty name, and a null cache removes the entry. The map is concurrent so
     * the saver and loader services can read it while this service writes.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        // Valid cache?
        if (fileName == null || fileName.length() <= 0) return;

        // Instantiate cache map?
        if (sCaches == null) sCaches = new ConcurrentHashMap<String, AudioCacheMap>();
        if (sCaches == null) return;

        // Assign cache?
        if (cache != null) sCaches.put(fileName, cache);

        // Or remove cache?
        else sCaches.remove(fileName);
    }
    // Remember filenames with nonexistent load files
    static boolean isFileNotFound(Context context, String fileName) {
        // fileName must be non-null, and an empty name returns false. The flag lives under
        // "notfound_" plus the name in the private "AudioCacheService" preferences, and is only
        // ever set to true in this class.
        if (fileName.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs == null) return false;
        return prefs.getBoolean("notfound_" + fileName, false);
    }
    /**
     * Returns null for a null or empty name, or before anything has been put.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && sCaches != null) {
            return sCaches.get(fileName);
        }
        return null;
    }
    /**
     * apply() writes to disk in the background, but isFileNotFound sees the flag at once.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }
    /**
     * An empty string means no cache file is selected. SAVE_CACHE, LOAD_CACHE and saveIfChanged
     * use it as the default file name.
     */
    String currentFileName = "";
    /**
     * A load to run once the save in flight ends. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and loadFile clears it once started.
     */
    private String queuedFileName = "";
    /**
     * The cache is dirty while lastUpdateTime is later than lastSaveTime. Both start at 0, so a
     * new instance is clean until an item changes.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    /**
     * The file name of the save and the load in flight, with empty meaning none. They drop
     * duplicate starts and result broadcasts for other files.
     */
    private String savingFileName;
    private String loadingFileName;

    // Pending local download notification
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads holding the foreground notification. When it reaches 0 it is clamped there,
     * the cache is saved if dirty, and the notification is removed.
     */
    private int activeDownloads;
    /**
     * Null whenever empty: every removal sets it back to null, so each use checks for null first.
     */
    private Set<String> pendingDownloads;

    // Listener
    private AudioCacheListener.ItemListener listener;

    // Local receivers
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private AudioCacheMap.DeleteListener mapListener = (fromUri, filePath, success) -> {
        if (success) broadcastDeleted(fromUri, filePath);
        else broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));
    };

    // A cache for the current playlist
    AudioCacheMap currentCache = new AudioCacheMap(mapListener);

    /**
     * Each item change bumps lastUpdateTime, which makes isDirty true, so the next saveIfChanged
     * writes the change. The status goes out as its enum name.
     */
    private AudioCacheListener.ItemListener itemListener = (fromUri, status) -> {
        lastUpdateTime = System.currentTimeMillis();

        // Broadcast change
        Intent i = new Intent();
        i.setAction("com.lanravex.zft.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanravex.zft.extra.STATUS", status.name());
        i.putExtra("com.lanravex.zft.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(i);

        // And notify listener
        if (listener != null) listener.onStatusChanged(fromUri, status);
    };
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Get notification manager
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the one in getNotificationBuilder. The channel
        // is low importance and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create default notification channel
            // Note: Before Oreo no notification channel is needed
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create cache, if it does not already exist
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // The field initializer already made a map, so this only replaces a null or EMPTY one.
            currentCache = new AudioCacheMap(mapListener);
        }
        // The field initializer builds currentCache before itemListener is assigned, so the map
        // starts with a null item listener and must be wired here.
        currentCache.itemListener = itemListener;

        // Register file downloader local broadcast receiver
        if (downloaderReceiver == null) {
            // Action names here must match the strings checked in FileDownloaderReceiver. Senders
            // add CATEGORY_DEFAULT, and an intent with a category missing from the filter does not
            // match.
            IntentFilter filter = new IntentFilter("com.lanravex.zft.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanravex.zft.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanravex.zft.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanravex.zft.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanravex.zft.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // Register cache saver local broadcast receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanravex.zft.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanravex.zft.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanravex.zft.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        // Register cache loader local broadcast receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanravex.zft.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanravex.zft.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanravex.zft.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanravex.zft.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // Register cache updater local broadcast receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanravex.zft.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lanravex.zft.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lanravex.zft.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    @Override
    public void onDestroy() {
        // Unregister file downloader local broadcast receiver
        if (downloaderReceiver != null) {
            // Receivers are unregistered before currentCache is nulled below, so a receiver never
            // runs against a null cache. It also means the SAVED result of the final save started
            // below never reaches this instance.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister cache saver local broadcast receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        // Unregister cache loader local broadcast receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        // Unregister cache updater local broadcast receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Do final save on current cache
        saveIfChanged();

        // Release current cache map
        if (currentCache != null) {
            // The map can outlive the service in sCaches, so its callbacks into this instance are
            // cleared.
            currentCache.itemListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Validate parameterless action
        String action = intent.getAction();
        // Requires a non-null intent with an action. With START_NOT_STICKY the system does not
        // restart the service with a null intent.
        if (action.equals("com.lanravex.zft.AudioCache.action.START")) {
            // Start service
            // Do nothing here
        } else if (action.equals("com.lanravex.zft.AudioCache.action.SAVE_CACHE")) {
            // Save cache
            String fileName = intent.getStringExtra("com.lanravex.zft.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If both are empty, the
            // save is a no-op.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Save, but only if change has been made?
            boolean onlyIfChanged = intent.getBooleanExtra("com.lanravex.zft.extra.ONLY_IF_CHANGED",
                    false);
            // Without ONLY_IF_CHANGED the save runs even when nothing changed.
            if (!onlyIfChanged || isDirty()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.lanravex.zft.AudioCache.action.LOAD_CACHE")) {
            // Load cache
            String fileName = intent.getStringExtra("com.lanravex.zft.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.lanravex.zft.AudioCache.action.SET_ITEM")) {
            // Set new item status
        } else if (action.equals("com.lanravex.zft.AudioCache.action.DOWNLOAD")) {
            // Download single file
            String fromUri = intent
                    .getStringExtra("com.lanravex.zft.extra.FROM_URI");
            boolean forceFileOverwrite = intent
                    .getBooleanExtra("com.lanravex.zft.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.lanravex.zft.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.lanravex.zft.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, forceFileOverwrite, autoPlay, playIntent);
        } else if (action.equals("com.lanravex.zft.AudioCache.action.DELETE")) {
            // Delete file
            String fromUri = intent
                    .getStringExtra("com.lanravex.zft.extra.FROM_URI");
            delete(fromUri);
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }
    /**
     * Returning true makes later binds call onRebind rather than onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // We allow clients to rebind
        return true;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    final void saveFile(String fileName) {
        // Start intent service for saving file
        startSaving(fileName, currentCache);
    }

    // Save file if dirty
    private void saveIfChanged() {
        if (isDirty()) {
            // Start the save operation
            startSaving(currentFileName, currentCache);
        }
    }
    /**
     * A request for the file already being saved is dropped. A request for a different file starts
     * another save and overwrites savingFileName, so the saver receiver then ignores the earlier
     * save's result. The map is published in sCaches first because the saver receives only the
     * file name.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        // Invalid filename or cache?
        if (fileName == null || fileName.length() <= 0 || cache == null) return;

        // Already saving this filename?
        if (fileName.equals(savingFileName)) return;

        // Not already saving, or this is a save to other file?
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Share cache with the saver
        AudioCacheService.putCache(fileName, cache);

        // Set extras
        intent.putExtra("com.lanravex.zft.extra.FILENAME", fileName);

        // Start save
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    // Broadcast generic error
    final void broadcastError() {
        // Sends an empty FILE and no ERROR_MESSAGE.
        Intent i = new Intent();
        i.setAction("com.lanravex.zft.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanravex.zft.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }
    final void broadcastErrorFor(String fromUri, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.lanravex.zft.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanravex.zft.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.lanravex.zft.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * If no map is registered for the name, a new empty one is registered and a load is started,
     * and its result arrives by LOADED broadcast. Otherwise listeners are rebound to the
     * registered map, and when updateCache is set it absorbs the current entries first.
     */
    final void setCurrentFile(String fileName, boolean updateCache) {
        // Check for existing cache/copy current
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            // Create new cache
            currentCache = new AudioCacheMap(mapListener);

            // Set listener
            currentCache.itemListener = itemListener;

            // Assign to global cache
            putCache(fileName, currentCache);

            // Load cache
            loadFile(fileName);
        } else {
            // Assign listener
            cache.deleteListener = mapListener;
            cache.itemListener = itemListener;

            // Merge current cache into it
            if (updateCache && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }

            // Set as current cache
            currentCache = cache;
        }
        // Set last: the loader receiver only applies a non-merge load whose name equals
        // currentFileName.
        currentFileName = fileName;
    }

    /**
     * A request for the file already loading is dropped. The loader is started as a plain service,
     * not in the foreground.
     */
    final void loadFile(String fileName) {
        // Invalid filename?
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;

        // Not already loading, or this is a load of other file?
        Intent intent = new Intent(this, AudioCacheLoader.class);

        // Set extras
        intent.putExtra("com.lanravex.zft.extra.FILENAME", fileName);

        // Start load
        loadingFileName = fileName;
        startService(intent);
        // A queued load for this file is now running, so the queue is cleared.
        if (fileName.equals(queuedFileName)) queuedFileName = "";
    }
    /**
     * Before onCreate's map exists or after onDestroy, these accessors return false, empty or
     * default values.
     */
    public final boolean isCached(String fromUri) {
        // (Service) not started yet?
        if (currentCache == null) return false;

        return currentCache.isCached(fromUri);
    }
    public final CacheItem getItem(String fromUri) {
        if (currentCache != null) return currentCache.getItem(fromUri);
        return CacheItem.empty();
    }
    public final String getPath(String fromUri) {
        if (currentCache != null) return currentCache.getPath(fromUri);
        return "";
    }
    public final boolean containsKey(String fromUri) {
        if (currentCache != null) return currentCache.containsKey(fromUri);
        return false;
    }
    public final void setProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }


    // Broadcast downloaded file
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.lanravex.zft.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanravex.zft.extra.FROM_URI", fromUri);
        i.putExtra("com.lanravex.zft.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    // Broadcast deleted file
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.lanravex.zft.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanravex.zft.extra.FROM_URI", fromUri);
        i.putExtra("com.lanravex.zft.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    // Broadcast filename loaded
    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.lanravex.zft.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanravex.zft.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);
    }
    // Broadcast save or load was cancelled
    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.lanravex.zft.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanravex.zft.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    // Download the specified file without overwriting or autoplay
    public final boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    // Download the specified file to the default location
    public final boolean downloadFile(
            final String fromUri, boolean overwrite, boolean playWhenDone,
            PendingIntent playIntent
    ) {
        // If a download is already pending for this URI, then consider this successful
        if (isPendingDownload(fromUri)) return true;

        // Service/cache not started
        if (currentCache == null) return false;

        // Invalid uri?
        if (fromUri == null || fromUri.length() <= 0) return false;

        // This file is already cached, and should not be overwritten?
        if (!overwrite && currentCache.isCached(fromUri)) {
            String toPath = currentCache.getPath(fromUri);
            // A cached URI whose file still exists is marked READY and announced as
            // ALREADY_IN_CACHE, with no new download.
            if (new File(toPath).exists()) {
                // File denoted by path exists - assume its the right one
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                Intent readyIntent = new Intent();
                readyIntent.setAction("com.lanravex.zft.AudioCache.broadcast.ALREADY_IN_CACHE");
                readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                readyIntent.putExtra("com.lanravex.zft.extra.FROM_URI", fromUri);
                readyIntent.putExtra("com.lanravex.zft.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(readyIntent);
                return true;
            }
        }

        // Not connected?
        if (!NetworkChecker.isConnected()) return false;

        // Reset download state of cache item
        currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

        // Ensure the cache folder exists
        File cacheFolder = new File(currentCache.getCacheFolder());
        // The result is ignored, and mkdirs returns false when the folder already exists.
        cacheFolder.mkdirs();

        // Set filename and add to map (which sets the flags)
        String toPath = currentCache.createPath(fromUri);
        // The key is in the map before the downloader starts, so its callbacks pass the
        // containsKey checks in the receiver.
        currentCache.setPath(fromUri, toPath);

        // Add pending notifier, so the service does not quit prematurely
        // Notify user of downloading progress
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Every call that starts the downloader counts here and takes the foreground
        // notification. The counter is lowered only by DOWNLOADED, CANCELLED, ERROR or updater
        // results for a pending URI. Using the same id as later notify calls lets all downloads
        // share one notification.
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);

        // Start downloading service
        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.lanravex.zft.extra.FROM_URI", fromUri);
        i.putExtra("com.lanravex.zft.extra.TO_PATH", currentCache.getPath(fromUri));
        i.putExtra("com.lanravex.zft.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.lanravex.zft.extra.AUTOPLAY", playWhenDone);
        // Lets the receiver tell whether a callback belongs to the current cache file. If the
        // current file changed meanwhile, the result goes to AudioCacheUpdater for that file.
        i.putExtra("com.lanravex.zft.extra.AUDIO_CACHE_FILENAME", currentFileName);
        i.putExtra("com.lanravex.zft.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null) {
            i.putExtra("com.lanravex.zft.extra.AUTOPLAY_INTENT", playIntent);
        }
        i.putExtra("com.lanravex.zft.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        // Responses typed text/html are listed as unacceptable for this download.
        unacceptableMimeTypes.add("text/html");
        i.putStringArrayListExtra(
                "com.lanravex.zft.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes
        );
        startService(i);
        // Added after the service starts; a DOWNLOADING broadcast adds it again, which the set
        // ignores.
        addPendingDownload(fromUri);
        return true;
    }

    // Delete the specified file
    public final boolean delete(final String fromUri) {
        // Returns true when deletion was started or nothing was on disk. The actual outcome
        // arrives as a DELETED or ERROR broadcast.
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) return false;

        // File does not exist in cache?
        if (!currentCache.isCached(fromUri)) return false;

        // Try to actually delete the file
        String toPath = currentCache.getPath(fromUri);
        // No recorded path means no file on disk, so the item state is left as is.
        if (toPath == null || toPath.length() <= 0) {
            // No filename
            return true;
        } else if (new File(toPath).exists()) {
            // Delete existing file
            final AudioCacheMap cache = currentCache;
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // Runs when FileDeleter finishes, and records the result in the map the delete
                    // was started for, even if currentCache has changed or gone since.
                    if (success) {
                        // File deleted
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastDeleted(fromUri, toPath);
                    } else {
                        // Could not delete file
                        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
                    }
                }
            }).execute(toPath);
            return true;
        }

        // File does not exist
        // Assume file deleted
        currentCache.setDownloaded(fromUri, false);
        currentCache.setStatus(fromUri, CacheItem.Status.READY);
        return true;
    }

    /**
     * Both timestamps come from the wall clock, so a clock change can shift the result.
     */
    private boolean isDirty() {
        // Check if cache has changed since last save
        return (lastUpdateTime > lastSaveTime);
    }

    /**
     * The builder is created once and reused, so text and progress set for one download stay on
     * it. downloadFile resets the text to "" but leaves the last progress values until the next
     * PROGRESS broadcast.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(
                            getString(R.string.status_downloading)
                    )
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Created lazily, and ArraySet keeps a URI only once.
     */
    private void addPendingDownload(String fromUri) {
        // Add file to list of pending downloads
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Each branch accepts a callback only when it was for the current cache file or its URI is a
     * key in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            // Validate action
            action = intent.getAction();
            if (action == null) return;

            // Check caller
            boolean isCurrentFile = false;
            String audioCacheFileName = intent.getStringExtra(
                    "com.lanravex.zft.extra.AUDIO_CACHE_FILENAME"
            );
            // A missing extra never matches, and an empty currentFileName matches only an empty
            // extra.
            if (audioCacheFileName != null && audioCacheFileName.equals(currentFileName)) {
                // This is a call back for the current file
                isCurrentFile = true;
            }

            // Started download?
            if ("com.lanravex.zft.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Check caller
                String fromUri = intent.getStringExtra("com.lanravex.zft.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                // Ignore, if this is not the current file or file is not in current cache
                if (!isCurrentFile && !currentCache.containsKey(fromUri)) return;

                // Let the cache know that it was added
                String toPath = intent.getStringExtra("com.lanravex.zft.extra.TO_PATH");
                currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                // Add to list of pending downloads
                addPendingDownload(fromUri);

                // Forward signal to listeners
                Intent i = new Intent();
                i.setAction("com.lanravex.zft.AudioCache.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.lanravex.zft.extra.FROM_URI", fromUri);
                i.putExtra("com.lanravex.zft.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(i);
            }

            // Finished download?
            if ("com.lanravex.zft.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Check caller
                String fromUri = intent.getStringExtra("com.lanravex.zft.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                // Unlike the other branches, this one does not return here, so the updater step
                // below still runs for another cache file.
                if (isCurrentFile || currentCache.containsKey(fromUri)) {
                    // This is for the current file - let the cached file know that it was added
                    String toPath = intent.getStringExtra("com.lanravex.zft.extra.TO_PATH");
                    currentCache.setDownloaded(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    // Play when ready?
                    boolean isAutoPlay = intent.getBooleanExtra(
                            "com.lanravex.zft.extra.AUTOPLAY", false);
                    if (isAutoPlay) {
                        // Send the pending intent
                        PendingIntent playIntent = intent.getParcelableExtra(
                                "com.lanravex.zft.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            // A cancelled pending intent is skipped silently.
                            try { playIntent.send(); }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Update notification?
                    boolean updateNotification = (isCurrentFile || isPendingDownload(fromUri));

                    // Remove from list of pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Forward signal to listeners
                    broadcastDownloaded(fromUri, toPath);

                    // Hide download notifier
                    if (updateNotification) {
                        // Hide download notification
                        activeDownloads -= 1;
                        // Only downloads counted by this instance lower the counter. Saving before
                        // leaving the foreground stores the finished statuses.
                        if (activeDownloads <= 0) {
                            // No more active downloads
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Update state in the cache of the requesting file
                if (!isCurrentFile) {
                    // Get filenames
                    String toPath = intent.getStringExtra("com.lanravex.zft.extra.TO_PATH");
                    // For a download started under another cache file, AudioCacheUpdater records
                    // the result in that file. This runs even when the current cache also holds
                    // the key.
                    if (audioCacheFileName == null || audioCacheFileName.isEmpty()
                            || fromUri == null || fromUri.isEmpty()
                            || toPath == null || toPath.isEmpty())
                        return;

                    // Request cache updater to set this file as downloaded
                    Intent updaterIntent = new Intent(
                            "com.lanravex.zft.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            getApplicationContext(),
                            AudioCacheUpdater.class);
                    if (intent != null) updaterIntent.putExtras(intent.getExtras());
                    // The updater intent carries every downloader extra, including AUTOPLAY and
                    // AUTOPLAY_INTENT, so the updater's SAVED broadcast can start playback. KEY
                    // and PATH are added after the copy so they win over same-named extras.
                    updaterIntent.putExtra("com.lanravex.zft.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                    updaterIntent.putExtra("com.lanravex.zft.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.lanravex.zft.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }

            // Progress on file download
            if ("com.lanravex.zft.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Check caller
                String fromUri = intent.getStringExtra("com.lanravex.zft.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                // Ignore, if this is not the current file or file is not in current cache
                if (!isCurrentFile && !currentCache.containsKey(fromUri)) return;

                // Show user the download progress
                long downloadedBytes = intent.getLongExtra(
                        "com.lanravex.zft.extra.PROGRESS_BYTES",
                        0
                );
                long totalBytes = intent.getLongExtra(
                        "com.lanravex.zft.extra.TOTAL_BYTES",
                        0
                );
                String toPath = intent.getStringExtra("com.lanravex.zft.extra.TO_PATH");
                String fileName = "";
                // Keeps the part after the last '/', or after '\\' if there is no '/'; for example
                // "/a/b/song.mp3" gives "song.mp3".
                if (toPath != null) {
                    fileName = toPath;
                    // Get filename without path
                    int slash = fileName.lastIndexOf('/');
                    if (slash < 0) slash = fileName.lastIndexOf('\\');
                    if (slash >= 0) fileName = fileName.substring(slash + 1);
                }

                // Notify user of downloading progress
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)totalBytes, (int)downloadedBytes, false)
                        .build();
                // Using the id passed to startForeground updates the foreground notification in
                // place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            // Cancelled download?
            if ("com.lanravex.zft.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Check caller
                String fromUri = intent.getStringExtra("com.lanravex.zft.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                // Ignore, if this is not the current file or file is not in current cache
                if (!isCurrentFile && !currentCache.containsKey(fromUri)) return;

                // The status changes even for a URI this instance was not tracking. The counter
                // and notification change only for pending ones.
                currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                // Update notification?
                if (!isCurrentFile && !isPendingDownload(fromUri)) return;

                // Remove from list of pending downloads
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                // Hide download notification
                activeDownloads -= 1;
                if (activeDownloads <= 0) {
                    // No more active downloads
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }

            // Error
            if ("com.lanravex.zft.FileDownloader.broadcast.ERROR".equals(action)) {
                // Check caller
                String fromUri = intent.getStringExtra("com.lanravex.zft.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                // Ignore, if this is not the current file or file is not in current cache
                if (!isCurrentFile && !currentCache.containsKey(fromUri)) return;

                currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

                // Get message and broadcast error?
                String errorMessage = intent.getStringExtra("com.lanravex.zft.extra.ERROR_MESSAGE");
                // An empty or missing message falls back to the generic error broadcast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    // Signal error to listeners
                    Intent i = new Intent();
                    i.setAction("com.lanravex.zft.AudioCache.broadcast.ERROR");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.lanravex.zft.extra.ERROR_MESSAGE", errorMessage);
                    i.putExtra("com.lanravex.zft.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(i);
                } else {
                    // Signal generic error to listeners
                    broadcastError();
                }

                // Update notification?
                if (!isCurrentFile && !isPendingDownload(fromUri)) return;

                // Remove from list of pending downloads
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                // Hide download notification
                activeDownloads -= 1;
                if (activeDownloads <= 0) {
                    // No more active downloads
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Only a result for savingFileName is accepted. After any outcome the save slot is freed and a
     * queued load is started, so that load never overlaps the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanravex.zft.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Check filename
                String fileName = intent.getStringExtra("com.lanravex.zft.extra.FILENAME");
                // A null name or one that does not match savingFileName is ignored.
                if (fileName == null || !fileName.equals(savingFileName)) return;

                // Update timestamp
                lastSaveTime = System.currentTimeMillis();

                // Signal to listeners
                Intent i = new Intent();
                i.setAction("com.lanravex.zft.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.lanravex.zft.extra.FILENAME", fileName);
                localBroadcastManager.sendBroadcast(i);
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.lanravex.zft.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Check filename
                String fileName = intent.getStringExtra("com.lanravex.zft.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;

                broadcastCancelled(fileName);
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.lanravex.zft.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Check filename
                String fileName = intent.getStringExtra("com.lanravex.zft.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;

                broadcastError();
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Load complete
            String action = intent.getAction();
            if ("com.lanravex.zft.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Check filename
                String fileName = intent.getStringExtra("com.lanravex.zft.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) return;

                // Merge and forget?
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.lanravex.zft.extra.MERGE_AND_DELETE",
                        false
                );
                // In merge mode, the loaded file's map absorbs the current entries and becomes
                // current under currentFileName. The source file is then deleted, marked not found
                // and dropped from sCaches. Otherwise a LOADED broadcast applies only when it
                // names currentFileName, and setCurrentFile merges the current entries into the
                // loaded map.
                if (mergeAndDelete) {
                    // Nothing to merge when the current file was loaded
                    if (fileName.equals(currentFileName)) return;

                    // Merge the loaded cache with the current one
                    boolean merged = false;
                    // The loader publishes the loaded map in sCaches under fileName. If none is
                    // there, nothing merges and no LOADED broadcast is sent.
                    AudioCacheMap map = getCache(fileName);
                    if (map != null) {
                        if (map != null) {
                            // Assign service handlers to cache
                            map.deleteListener = mapListener;
                            map.itemListener = itemListener;

                            // Migrate current contents to new cache
                            if (map != currentCache && currentCache != null) {
                                map.mergeFrom(currentCache);
                            }

                            // Assign new cache
                            currentCache = map;
                            // Registered under currentFileName so the map stays reachable after
                            // the fileName entry is removed below.
                            putCache(currentFileName, currentCache);
                        }
                        // Delete file if exists
                        File cacheFile = getFileStreamPath(fileName);
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory.
                        String cacheFilePath = cacheFile.getAbsolutePath();
                        if (cacheFile.exists()) {
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    // Result is ignored
                                }
                            }).execute(cacheFilePath);
                        }

                        // Remember file was not found
                        markFileNotFound(AudioCacheService.this, fileName);

                        // Remove from global cache
                        if (fileName != null && fileName.length() > 0 && sCaches != null)  {
                            sCaches.remove(fileName);
                        }

                        merged = true;
                    }
                    // Merged?
                    if (merged) {
                        // Update timestamp
                        lastUpdateTime = System.currentTimeMillis();

                        // Signal to listeners
                        broadcastLoaded(fileName);
                    }
                } else {
                    // Replace current cache
                    if (!fileName.equals(currentFileName)) return;

                    // Set current cache
                    setCurrentFile(fileName, true);

                    // Requeued another load?
                    if (fileName.equals(queuedFileName)) queuedFileName = "";

                    // Update timestamp
                    lastUpdateTime = System.currentTimeMillis();

                    // Signal to listeners
                    broadcastLoaded(fileName);
                    // Only this branch frees the load slot; a merge-mode LOADED leaves
                    // loadingFileName set.
                    loadingFileName = "";
                }
            } else if ("com.lanravex.zft.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Check filename
                String fileName = intent.getStringExtra("com.lanravex.zft.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) return;

                // Signal to listeners
                broadcastCancelled(fileName);
                loadingFileName = "";
            } else if ("com.lanravex.zft.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.lanravex.zft.extra.FILENAME");

                // Merge and delete?
                // Remember filename, so we don't keep asking for this...
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.lanravex.zft.extra.MERGE_AND_DELETE",
                        false
                );
                // In merge mode a missing file is only remembered, so it is not requested again.
                // No error is broadcast and the load slot is not freed.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, fileName);
                } else {
                    // Signal missing cache
                    if (fileName == null || !fileName.equals(loadingFileName)) return;

                    // Signal generic error to listeners
                    broadcastError();
                    loadingFileName = "";
                }
            }  else if ("com.lanravex.zft.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Check filename
                String fileName = intent.getStringExtra("com.lanravex.zft.extra.FILENAME");

                // Merge and forget?
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.lanravex.zft.extra.MERGE_AND_DELETE",
                        false
                );
                // Merge-mode load errors are silent and leave loadingFileName unchanged.
                if (!mergeAndDelete) {
                    if (fileName == null || !fileName.equals(loadingFileName)) return;

                    // Signal generic error to listeners
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * SAVED means another cache file has recorded a finished download. It is re-broadcast as
     * DOWNLOADED for any key, but the counter and notification change only for pending keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Parse intent
            String action = intent.getAction();
            if ("com.lanravex.zft.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Check key
                String key = intent.getStringExtra("com.lanravex.zft.extra.KEY");
                if (key == null || key.isEmpty()) return;

                // Get broadcast params
                String path = intent.getStringExtra("com.lanravex.zft.extra.PATH");

                // Play when ready?
                boolean isAutoPlay = intent.getBooleanExtra(
                        "com.lanravex.zft.extra.AUTOPLAY", false);
                // AUTOPLAY and its intent come from the downloader extras copied into the updater
                // request.
                if (isAutoPlay) {
                    // Send the pending play intent
                    PendingIntent playIntent = intent.getParcelableExtra(
                            "com.lanravex.zft.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try { playIntent.send(); }
                        catch (PendingIntent.CanceledException e) {}
                    }
                }

                // Update notification?
                boolean updateNotification = (isPendingDownload(key));

                // Remove from list of pending downloads
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    // Forward signal to listeners (as if a new download completed)
                    broadcastDownloaded(key, path);

                    // Hide download notifier
                    if (updateNotification) {
                        // Hide download notification
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            // No more active downloads
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } else {
                    // A key that is not pending is still announced to listeners.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.lanravex.zft.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Check key
                String key = intent.getStringExtra("com.lanravex.zft.extra.KEY");

                // Update notification?
                if (key == null || key.isEmpty() || !isPendingDownload(key)) return;

                // Remove from list of pending downloads
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                // Hide download notification
                activeDownloads -= 1;
                if (activeDownloads <= 0) {
                    // No more active downloads
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.lanravex.zft.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Check key
                String key = intent.getStringExtra("com.lanravex.zft.extra.KEY");

                // Update notification?
                if (key == null || key.isEmpty() || !isPendingDownload(key)) return;

                // Remove from list of pending downloads
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                // Hide download notification
                activeDownloads -= 1;
                if (activeDownloads <= 0) {
                    // No more active downloads
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }
}
