package com.tallalio.dragon.ball.z.ringtones.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handle background loading/saving of audio playlists,
 * as well as expansion of loaded playlists.
 * Handle and broadcast status updates and intents.
 */
public class Audio322599_PlaylistManager extends IntentService {

    /**
     * The name given to IntentService labels the worker thread that runs onHandleIntent() one
     * intent at a time.
     */
    public Audio322599_PlaylistManager() {
        super("Audio322599_PlaylistManager");
    }

    /**
     * Object that loads playlists.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Object that performs playlist expansion.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Whether a user request to cancel operation has been received.
     */
    private volatile boolean cancelled;

    /**
     * The currently loaded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The playlist manager's current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Broadcast a playlist error intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, so receivers can tell a stale, missing,
        // cancelled or failed operation apart.
        broadcastIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * @return Always returns the current application playlist object.
     */
    static Playlist getCurrentPlaylist() {
        // Shared by every instance of the service and null until a LOAD or EXPAND succeeds; a
        // failed operation keeps the previous playlist.
        return currentPlaylist;
    }

    /**
     * Set the current application playlist object, which EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the playlist manager's current status.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Reads the stored status rather than the field, so it works from any context while no
        // service instance exists; with no stored value it stays UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager", Context.MODE_PRIVATE);
        // setStatus() stores newStatus.name(), which valueOf() maps back to the same constant.
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Load a playlist file into the app.
     * @param filename The filename of the playlist.
     * @param maxAgeMillisecs Max age (millisecs) beyond which to not load a cached file.
     *                        If <= 0, then will always load it.
     * @return The playlist, or <code>null</code> if there was an error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Load the playlist into a Playlist object
        Playlist returnPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so time spent in open() does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancel returns without setting a status, so the stored status stays as the
                // caller left it, LOADING for the LOAD action; a failure sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Both values are in milliseconds: with the default limit of
                // 86,400,000, a file stamped 25 hours ago gives 90,000,000 and counts as stale.
                long ageMillisecs = now - loader.timestamp;
                // A timestamp later than now gives a negative age and is also treated as stale; a
                // limit of zero or less skips the age check.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                returnPlaylist = loader.readPlaylist(this);
                // FRESH is set only once readPlaylist() has returned without throwing.
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return returnPlaylist;
    }

    /**
     * Write the given playlist object to a file.
     * @param filename Playlist filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Only save non-blank playlist name and if have playlist object to save
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            // A missing playlist or blank filename fails at once, with no file written.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, and onDestroy() leaves a loader alone while the status is
        // SAVING, so a file write in progress is not cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast success intent
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Save the playlist manager's current status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field serves this instance; the stored copy serves the static getters called from
        // other components.
        this.status = newStatus;
        SharedPreferences preferences =
                getSharedPreferences("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so a getStatus() call made right after this
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * @return <code>true</code> if a playlist, if any, is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return <code>true</code> if a playlist, if any, is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return <code>true</code> if a playlist, if any, is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancel any loading or expansion still in progress when destroyed.
     */
    @Override
    public void onDestroy() {
        // Saves are excluded so that stopping the service does not cut off a file write.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle a cancel request at once, before any queued intents
     * reach onHandleIntent().
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent() may be busy on the worker thread, so
        // cancel goes through the volatile fields to reach the current job.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
		// The CANCEL intent is still queued and later reaches onHandleIntent(), which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // Load local playlist file

        if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is checked, so every attempt is recorded.
            setStatus(PlaylistStatus.LOADING);

            // Get playlist filename extra
            String filename = intent.getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME");
            // Max age (millisecs) beyond which a saved playlist file is stale.
            long maxAgeMillisecs =
                    intent.getLongExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*3600*1000);
            // A missing or empty filename ends the request with ERROR_LOADING and an error
            // broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist into a Playlist object
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked before the result, so a cancelled load reports
            // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())
                    ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                // Broadcast failure intent
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            }
            // Save playlist object in our app scope
            if (playlist != null) {
                // Broadcast success intent
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced only after a successful load.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            }
        }

        // Expand the current playlist with details from array resources
        else if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;

            // Get intent extras
            final int filesResId = intent.getIntExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename =
                    intent.getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME");
            // A missing filename is not the empty string, so saving can still be requested, and
            // savePlaylist() then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // Expand the playlist details (filenames/URLs, titles, etc.)
            Resources resources;
            // A cancel that arrives before expansion starts skips building the expander
            // altogether.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                playlist = null;
                return;
            } else if (playlist == null ||
                    (resources = getResources()) == null) {
                playlist = null;
            } else {
                // Kept in a field so that onStartCommand() and onDestroy() can cancel it.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                    // Fetch array resources
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    // These fields are not passed to the constructor, so they are copied across
                    // before build().
                    expander.description = playlist.description;
                    expander.remoteHost = playlist.remoteHost;
                    expander.remotePath = playlist.remotePath;
                    expander.localPath = playlist.localPath;
                    // Add resource array values to playlist object
                    playlist = expander.expand(files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                }
            }
            // A cancel during expansion overrides the built result, and the shared playlist is
            // left unchanged.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                // EXPANDED is stored and broadcast before any save, so savePlaylist() then moves
                // the status on to SAVING and SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                if (playlist != null) {
                    // Broadcast success intent
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    sendBroadcast(broadcastIntent);
                }

                // Optionally save the expanded playlist to a file.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        // Save currentPlaylist to a file
        else if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist() sets SAVING again or sets ERROR_SAVING if there is no current
            // playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME"));
        }

        // Cancellation is already handled in onStartCommand()
        else if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.action.CANCEL".equals(action)) {
        }
    }
}
