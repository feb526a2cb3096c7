/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus in shared
 * preferences, so other components can query progress through readStatus and its helpers without a
 * service instance. Loaded and expanded playlists go into a static current playlist. EXPAND and
 * SAVE act on that playlist, so a LOAD or setCurrentPlaylist must come first. CANCEL is caught in
 * onStartCommand on the main thread, where it marks the in-flight file or expander cancelled while
 * the worker is still busy.
 */
package com.lanravex.zft;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lanravex.zft.Playlist.PlaylistExpander;
import com.lanravex.zft.Playlist.PlaylistExpander.ExpanderState;
import com.lanravex.zft.Playlist.PlaylistFile;
import com.lanravex.zft.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548608_PlaylistManager extends IntentService
{
    /**
     * Shared-preferences file that holds only the status name, under STATUS_PREFERENCE_NAME.
     */
    private static final String PREFERENCES_FILENAME = "com.lanravex.zft.Audio548608.PlaylistManager";
    private static final String STATUS_PREFERENCE_NAME = "STATUS";
    private static final String ACTION_PREFIX = "com.lanravex.zft.Audio548608.PlaylistManager.";
    private static final String EXTRA_FILENAME = "com.lanravex.zft.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanravex.zft.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.lanravex.zft.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lanravex.zft.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.lanravex.zft.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lanravex.zft.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.lanravex.zft.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanravex.zft.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.lanravex.zft.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * One day; used when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Static, so it outlives this service instance, which the system destroys once its queue is
     * empty.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * The file being loaded or saved, kept in a field so cancellation from the main thread can
     * reach it.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander playlistExpander;

    public Audio548608_PlaylistManager ()
    {
        super("Audio548608_PlaylistManager");
    }

    public static String getActionPrefix ()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent (Context context, String filename)
    {
        Intent i = new Intent(ACTION_PREFIX + "action.LOAD", null, context,
            Audio548608_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
        // accepted.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Works from any ContextWrapper because it reads only preferences. It returns UNKNOWN when
     * nothing is stored, and Enum.valueOf throws IllegalArgumentException for a name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(STATUS_PREFERENCE_NAME))
        {
            status =
                PlaylistStatus.valueOf(
                    sharedPreferences.getString(
                        STATUS_PREFERENCE_NAME, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding (ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading (ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING counts as loading here and also as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving (ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override public void onCreate ()
    {
        super.onCreate();

        // Requires a Context, so it is set here rather than in the constructor.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy ()
    {
        // Stop any load or expansion that is still running.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null &&
            (this.playlistFile.state == FileState.LOADING || this.playlistFile.state == FileState.SAVING))
            this.playlistFile.state = FileState.CANCELLED;

        if (this.playlistExpander != null &&
            (this.playlistExpander.state == ExpanderState.STARTED ||
                this.playlistExpander.state == ExpanderState.EXPANDING))
            this.playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect during the
     * current job rather than after it. The CANCEL intent is still queued and later ignored in
     * onHandleIntent.
     */
    @Override public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null &&
            (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction()))
        {
            this.cancelled = true;

            if (this.playlistFile != null)
                this.playlistFile.state = FileState.CANCELLED;
            if (this.playlistExpander != null)
                this.playlistExpander.cancel();

            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Chooses work by action, and each branch returns; an unknown action or a null intent does
     * nothing.
     */
    @Override protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ((ACTION_PREFIX + "action.LOAD").equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                    intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // The status is set before broadcastError because the broadcast carries the status
                // name.
                if (filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);

                    return;
                }

                // loadPlaylist records STALE, FRESH, NOT_FOUND or ERROR_LOADING itself.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load, so a cancelled load reports CANCELLED_LOADING even if a
                // playlist came back.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
                    (this.playlistExpander != null && this.playlistExpander.isCancelled()))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);

                    return;
                }

                // The broadcast carries the status loadPlaylist left, such as STALE or NOT_FOUND,
                // so receivers can tell the cause.
                if (playlist == null)
                {
                    Intent resultIntent = new Intent();

                    resultIntent.setAction(
                        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, this.status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);

                    this.broadcastManager.sendBroadcast(resultIntent);

                    return;
                }

                if (playlist != null)
                {
                    Intent resultIntent = new Intent();

                    resultIntent.setAction(
                        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast, so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;

                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                    this.broadcastManager.sendBroadcast(resultIntent);
                }

                return;
            }

            if ((ACTION_PREFIX + "action.EXPAND").equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist a previous LOAD or setCurrentPlaylist
                // stored.
                final Playlist playlist = Audio548608_PlaylistManager.currentPlaylist;

                if (playlist != null)
                {
                    final String playlistId = playlist.playlistId;

                    // Callers must supply all four array ids, since getStringArray is called with
                    // each one and 0 is not a valid resource id.
                    final int filesArrayResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save =
                        !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips expansion entirely.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.playlistId);

                        return;
                    }

                    else if (playlist != null)
                    {
                        final Resources resources = this.getResources();

                        if (resources != null)
                        {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            this.playlistExpander =
                                new PlaylistExpander(playlist.playlistId, playlist.title);

                            if (this.playlistExpander != null)
                            {
                                final String[] files = resources.getStringArray(filesArrayResId);
                                final String[] titles = resources.getStringArray(titlesArrayResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsArrayResId);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesArrayResId);

                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.summary = playlist.summary;
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.category = playlist.category;

                                expandedPlaylist =
                                    this.playlistExpander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked again after expand, for a cancel that arrived while it was running.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);

                        return;
                    }

                    if (expandedPlaylist != null)
                    {
                        // Set before the hand-off and broadcast; a following save moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // Hand the playlist to the audio service.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent resultIntent = new Intent();

                            resultIntent.setAction(
                                ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the loaded playlist before the broadcast, so later SAVE and
                            // EXPAND requests use the expanded one.
                            currentPlaylist = expandedPlaylist;

                            resultIntent.putExtra(
                                EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);

                            this.broadcastManager.sendBroadcast(resultIntent);
                        }

                        // Saving happens after the broadcast, and savePlaylist sends its own saved
                        // or error broadcast.
                        if (save)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Reached when no playlist has been loaded or set.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

                return;
            }

            if ((ACTION_PREFIX + "action.SAVE").equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);

                // A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
                this.savePlaylist(
                    currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                return;
            }

            // The cancel already took effect in onStartCommand, so nothing is left to do here.
            if ((ACTION_PREFIX + "action.CANCEL").equals(action))
            {
                return;
            }
        }
    }

    /**
     * Returns null on every failure and leaves the cause in the status. For example, with a max
     * age of 86400000 and a file saved two days ago, the age is 172800000; that exceeds the limit,
     * so the status becomes STALE and null is returned. A negative age, from a saved time later
     * than now, is treated as stale too.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis)
    {
        // A maxAgeMillis above zero rejects files saved longer ago than that.

        Playlist playlist = null;
        // Assigned to the field so a cancel from the main thread can mark this file.
        PlaylistFile playlistFile = this.playlistFile = new PlaylistFile();

        if (playlistFile != null)
        {
            try
            {
                // Taken before the load, so the time spent loading does not add to the file's age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // load can end cancelled or failed without throwing; then no playlist is built and
                // no status is set here.
                if (!playlistFile.isCancelled() && !(playlistFile.state == FileState.FAILED))
                {
                    final long fileAge = now - playlistFile.savedTimeMillis;

                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
                    {
                        // This is too old to be useful.

                        this.setStatus(PlaylistStatus.STALE);

                        return playlist;
                    }

                    playlist = new Playlist(playlistFile, this);

                    this.setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded playlist to the audio service.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of it.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist (Playlist playlist, String filename)
    {
        // Bad input is reported with the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);

            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        // Replaces the field, so onStartCommand and onDestroy now see the file being saved rather
        // than the one last loaded.
        playlistFile = new PlaylistFile(playlist);

        if (playlistFile == null)
            return;

        try
        {
            playlistFile.state = FileState.SAVING;

            DataOutputStream outputStream = null;

            try
            {
                // openFileOutput with MODE_PRIVATE replaces any existing app-private file of this
                // name.
                outputStream =
                    new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));

                playlistFile.write(outputStream);

                playlistFile.state = FileState.DONE;
            }
            catch (IOException e)
            {
                // Marks the file failed, then rethrows so the outer catch records ERROR_SAVING and
                // broadcasts.
                playlistFile.state = FileState.FAILED;

                throw e;
            }
            finally
            {
                // close runs even if flush throws, and an IOException from either one reaches the
                // outer catch.
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.flush();
                    }
                    finally
                    {
                        outputStream.close();
                    }
                }
            }

            // Reported only after the stream has been flushed and closed.
            this.setStatus(PlaylistStatus.SAVED);

            Intent resultIntent = new Intent();

            resultIntent.setAction(
                ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_FILENAME, filename);

            this.broadcastManager.sendBroadcast(resultIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();

            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field for this instance and the stored copy for readStatus.
     */
    private void setStatus (PlaylistStatus status)
    {
        this.status = status;

        final SharedPreferences sharedPreferences =
            this.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString(STATUS_PREFERENCE_NAME, status.name());
                // commit writes synchronously, so the stored status is current before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name, so callers set the status first; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError (String filename, String playlistId)
    {
        Intent resultIntent = new Intent();

        resultIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        this.broadcastManager.sendBroadcast(resultIntent);
    }
}
