package com.tallalio.dragon.ball.z.ringtones.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each queued intent in turn on one worker thread. Status is also written to
 * SharedPreferences so the static helpers can report progress without a service instance.
 */
public class Audio317423_PlaylistManager extends IntentService
{
    // Public constants
    public static final String ACTION_LOAD = "com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.action.CANCEL";
    // Broadcasted actions
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.broadcast.ERROR";
    // Public extra data
    public static final String EXTRA_FILENAME = "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Private constants
    private static final String PREFS = "com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    /**
     * 24 h = 24 * 60 * 60 * 1000 = 86,400,000 ms; used when a LOAD intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so the playlist outlives each short-lived service instance and other components can
     * read it through getCurrentPlaylist().
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because onStartCommand() writes them on the main thread while
     * onHandleIntent() reads them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio317423_PlaylistManager()
    {
        super("Audio317423_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Helper method to return the current playlist
     *
     * @return Current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Helper method to set the current playlist
     *
     * @param playlist Playlist to make current
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Helper method to determine if the {@link Audio317423_PlaylistManager} is currently expanding a playlist
     *
     * @param context Context to retrieve status information
     *
     * @return {@code true} if the Service is currently expanding, {@code false} if not
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method to determine if the {@link Audio317423_PlaylistManager} is currently loading
     * or expanding a playlist.
     *
     * @param context Context to retrieve status information
     *
     * @return {@code true} if the Service is currently loading or expanding a playlist,
     *         {@code false} if not
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // Reads the persisted value, not the field, so it also works when no instance is running.
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Helper method to determine if the {@link Audio317423_PlaylistManager} is currently saving
     * or expanding a playlist.
     *
     * @param context Context to retrieve status information
     *
     * @return {@code true} if the Service is currently saving or expanding a playlist,
     *         {@code false} if not
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Helper method to read the status code from the Service's SharedPreferences
     *
     * @param context Current context
     *
     * @return The last retrieved status code
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must use the same file and key as setStatus(), or readers will always see UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS_KEY))
        {
            String statusStr = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());

            // The stored string must be a PlaylistStatus constant name; valueOf throws
            // IllegalArgumentException otherwise.
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save reuses the loader field, so it is left alone while SAVING to let the write
        // finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 h; callers pass 0 or less to skip the staleness
                // check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                // A null filename still gives ERROR_LOADING, but the error broadcast then carries
                // no filename extra.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel can arrive on the main thread during loadPlaylist(), so it is
                    // checked again before any success or failure is announced.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            // Broadcast the info
                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so receivers calling getCurrentPlaylist()
                                // already see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason set by loadPlaylist() (STALE, NOT_FOUND,
                            // ERROR_LOADING) so receivers can tell the cases apart.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so a concurrent setCurrentPlaylist() cannot swap
                // the source mid-expansion.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null)
                {
                    Resources resources;
                    String sourcePlaylistId = null;
                    Playlist expandedPlaylist = null;
                    String filename;
                    boolean saveAfterExpand = false;
                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int trackTypesResId;

                    // Get the extras
                    sourcePlaylistId = sourcePlaylist.id;
                    // All four array ids must be supplied; 0 is not a valid resource id and
                    // getStringArray() throws Resources.NotFoundException for it.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist() then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled)
                    {
                        // A cancel seen before expansion starts means no expander is created for
                        // this intent.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else
                    {
                        if (sourcePlaylist != null && (resources = this.getResources()) != null)
                        {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                            if (expander != null)
                            {
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.author = sourcePlaylist.author;
                                expander.version = sourcePlaylist.version;

                                // Expand the playlist
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // See if we got cancelled
                    if (expander != null && expander.isCancelled()) {
                        // The cancel check comes before the null check, because a cancelled
                        // expansion may still return a partial playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast the fact that we expanded it
                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so receivers read the expanded
                            // playlist, not the source.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // Save the expanded playlist
                        if (saveAfterExpand)
                        {
                            // The EXPANDED broadcast has already gone out; the status then moves
                            // on through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever is current when this intent is handled; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand(), so do nothing here
            }
        }
    }

    /**
     * Handles cancel requests immediately, before they are queued
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // The flag stays set for the rest of this instance, so later LOAD and EXPAND
                // intents it handles are reported as cancelled.
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Ends the service; onDestroy() then cancels any loader or expander still pending
                // or running.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued here and reaches onHandleIntent(), where it is
        // ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Attempt to load the named playlist file
     *
     * @param filename Name of the file containing the playlist
     * @param maxAgeMillisecs The age at which a saved playlist is considered stale.  A value of 0
     *            or less means don't check for staleness at all
     *
     * @return The Playlist object read from the file, or {@code null} if it couldn't be loaded,
     *         is stale or loading was cancelled
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before opening, so the time spent reading does not add to the
                // file's age.
                final long currentTimeMillisecs = System.currentTimeMillis();

                // Try to load the playlist
                loader.open(this, filename);

                // Has it been cancelled or failed?
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // A cancel leaves the status to the caller, which sees it through
                    // loader.isCancelled(); a failure ends the load.
                    playlist = null;
                    if (loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    final long changedAt = loader.timestamp;

                    // Determine if the playlist is too old
                    final long ageMillisecs = currentTimeMillisecs - changedAt;

                    // With a 24 h limit, a file written 25 h ago has age 90,000,000 > 86,400,000
                    // and is STALE. A negative age, from a timestamp in the future, is also STALE.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }

        return playlist;
    }

    /**
     * Attempt to save the playlist to the named file
     *
     * @param playlist Playlist of track info to save
     * @param filename Name of the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // The saving loader goes in the shared field so ACTION_CANCEL can reach it;
            // onDestroy() skips it while SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the info
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Helper method to store the status in persistent storage
     *
     * @param newStatus The new status
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field gives this instance's view of the status; the persisted copy is for
        // readStatus() callers.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREFS_STATUS_KEY, newStatus.name());
                // commit() writes synchronously, so readStatus() sees the new value as soon as
                // this returns; that is acceptable off the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Helper method to broadcast that an operation on a playlist has failed
     *
     * @param filename The filename of the playlist concerned (can be {@code null})
     * @param playlistId The ID of the playlist that was being expanded (can be {@code null})
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status the caller set just before, so setStatus() must run first.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcast);
    }
}
