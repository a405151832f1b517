/*
 * Runs as an Android service in front of a store of downloaded audio files, keyed by source URI,
 * and forwards each AudioCacheStore call to the store it currently holds. Downloads go to the
 * FileDownloader service, and the store's file is written and read by the AudioCacheSaver and
 * AudioCacheLoader services. Their outcomes come back through three receivers registered in
 * onCreate; each one updates the store and is broadcast again under this class's own actions.
 * Switching store files runs in order: queueFile saves the loaded file, then the saver receiver
 * loads the queued file. onDestroy unregisters the receivers, starts a last save and drops the
 * store.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Every broadcast this service sends adds this category, and each filter built in onCreate
     * declares it.
     */
    public static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

    /**
     * The BROADCAST_ actions below are sent by this service to report its own outcomes and the
     * outcomes it relays from the downloader, loader and saver.
     */
    public static final String BROADCAST_LOADED = "com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.broadcast.LOADED";

    public static final String BROADCAST_SAVED = "com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.broadcast.SAVED";

    public static final String BROADCAST_CANCELLED = "com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.broadcast.CANCELLED";

    public static final String BROADCAST_DOWNLOADING = "com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.broadcast.DOWNLOADING";

    public static final String BROADCAST_DOWNLOADED = "com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.broadcast.DOWNLOADED";

    public static final String BROADCAST_ALREADY_CACHED = "com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String BROADCAST_DELETED = "com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.broadcast.DELETED";

    public static final String BROADCAST_ERROR = "com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.broadcast.ERROR";

    /**
     * Sent by broadcastStatus whenever the store's listener reports a changed item state, carrying
     * EXTRA_STATUS and EXTRA_FILE.
     */
    public static final String BROADCAST_STATUS_CHANGED = "com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * The EXTRA_ keys are shared by the intents this service sends and the intents its three
     * receivers read, so renaming one changes both sides.
     */
    public static final String EXTRA_FILENAME = "com.tallalio.dragon.ball.z.ringtones.offline.extra.FILENAME";

    public static final String EXTRA_AUDIO_CACHE = "com.tallalio.dragon.ball.z.ringtones.offline.extra.AUDIO_CACHE";

    public static final String EXTRA_FROM_URI = "com.tallalio.dragon.ball.z.ringtones.offline.extra.FROM_URI";

    public static final String EXTRA_TO_PATH = "com.tallalio.dragon.ball.z.ringtones.offline.extra.TO_PATH";

    public static final String EXTRA_ERROR_MESSAGE = "com.tallalio.dragon.ball.z.ringtones.offline.extra.ERROR_MESSAGE";

    public static final String EXTRA_ACCEPT_HEADER = "com.tallalio.dragon.ball.z.ringtones.offline.extra.ACCEPT_HEADER";

    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.tallalio.dragon.ball.z.ringtones.offline.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Holds the state as its enum name string, not as the enum itself.
     */
    public static final String EXTRA_STATUS = "com.tallalio.dragon.ball.z.ringtones.offline.extra.STATUS";
    
    public static final String EXTRA_AUTOPLAY = "com.tallalio.dragon.ball.z.ringtones.offline.extra.AUTOPLAY";

    public static final String EXTRA_OVERWRITE = "com.tallalio.dragon.ball.z.ringtones.offline.extra.OVERWRITE";

    /**
     * Holds the source URI in error and status broadcasts; broadcastError puts an empty string
     * here.
     */
    public static final String EXTRA_FILE = "com.tallalio.dragon.ball.z.ringtones.offline.extra.FILE";

    /**
     * Store where local URIs and file paths are stored
     */
    private AudioCacheStore cache        = new AudioCacheMap();
    private final Handler          handler = new Handler();

    /**
     * A single outside listener. setListener replaces it rather than adding to it, and it is told
     * about each state change right after the STATUS_CHANGED broadcast.
     */
    private CacheListener listener;

    // Tracks the files currently being saved and loaded, the file the cache
    // was loaded from and the file queued to be loaded once saving finishes.
    private String         savingFile    = null;
    private boolean        saving        = false;
    private String         loadingFile   = null;
    private boolean        loading       = false;
    /**
     * Stays empty until a LOADED broadcast arrives, and queueFile treats an empty value as
     * "nothing loaded yet", so it loads directly instead of saving first.
     */
    private String         loadedFile    = "";
    /**
     * An empty string means no load is waiting. It is set by queueFile and consumed when a save
     * finishes, is cancelled or fails.
     */
    private String         queuedFile    = "";
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheSaverReceiver  saverReceiver  = null;

    /**
     * Handles the saver's outcomes, but only for the file named in savingFile. A broadcast for any
     * other file is ignored, including a stale one. Every matching outcome clears the saving state
     * and starts any queued load, so a file switch continues even when the save of the old file
     * did not succeed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String f = intent.getStringExtra(EXTRA_FILENAME);
                if (f != null && f.equals(savingFile)) {
                    // Send new broadcast message for anyone that cares.
                    final Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_SAVED);
                    newIntent.addCategory(BROADCAST_CATEGORY);
                    newIntent.putExtra(EXTRA_FILENAME, f);
                    AudioCacheService.this.sendBroadcast(newIntent);

                    // savingFile becomes "" rather than null. The incoming file name is never null
                    // here, so a repeated broadcast for the same file no longer matches.
                    saving = false;
                    savingFile = "";

                    // Example: loadedFile "a.dat", then queueFile("b.dat") sets queuedFile to
                    // "b.dat" and saves "a.dat". When SAVED for "a.dat" arrives, this branch calls
                    // loadCache("b.dat") and empties the queue.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // A load was queued so let's do it now
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String f = intent.getStringExtra(EXTRA_FILENAME);
                if (f != null && f.equals(savingFile)) {
                    // A cancelled save is reported with the file name, but the queued load still
                    // proceeds below.
                    broadcastCancelled(f);

                    saving = false;
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        // A load was queued so let's do it now
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String f = intent.getStringExtra(EXTRA_FILENAME);
                if (f != null && f.equals(savingFile)) {
                    // The error is reported without any file name or message, since broadcastError
                    // sends neither.
                    broadcastError();

                    saving = false;
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        // A load was queued so let's do it now
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's outcomes, only for the file named in loadingFile. On LOADED, the
     * parcelled store in the intent replaces the current store entirely. On CANCELLED or ERROR,
     * loadedFile and the store are left unchanged, so the previously loaded file stays in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String f = intent.getStringExtra(EXTRA_FILENAME);
                if (f != null && f.equals(loadingFile)) {
                    loadedFile = f;
                    cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // Once the queued file is the one just loaded, the queue is cleared so
                    // queueFile does not treat it as still waiting.
                    if (f.equals(queuedFile)) {
                        queuedFile = "";
                    }
                    // The new store gets the same forwarding listener that onCreate gives the
                    // first one. Without it, state changes on the loaded store would produce no
                    // STATUS_CHANGED broadcast and would not reach the outside listener.
                    cache.setListener(new CacheListener() {
                        // Forward changed status to whomever is listening.
                        @Override
                        public final void onStateChanged(final String fromUri, final CacheItem.CacheState status) {
                            broadcastStatus(fromUri, status);
                            if (listener != null) {
                                listener.onStateChanged(fromUri, status);
                            }
                        }
                    });

                    // Send new broadcast message for anyone that cares.
                    final Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_LOADED);
                    newIntent.addCategory(BROADCAST_CATEGORY);
                    newIntent.putExtra(EXTRA_FILENAME, f);
                    AudioCacheService.this.sendBroadcast(newIntent);

                    // Loading state is cleared only after the LOADED broadcast is sent, so a
                    // loadCache call for the same file made during that broadcast is still
                    // skipped.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String f = intent.getStringExtra(EXTRA_FILENAME);
                if (f != null && f.equals(loadingFile)) {
                    broadcastCancelled(f);

                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String f = intent.getStringExtra(EXTRA_FILENAME);
                if (f != null && f.equals(loadingFile)) {
                    broadcastError();

                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Maps the downloader's outcomes onto item states. Events are acted on only for URIs the store
     * reports as cached; others are dropped. The action strings differ, so at most one branch
     * matches even though the DOWNLOADED test starts a new if.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.tallalio.dragon.ball.z.ringtones.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.isCached(fromUri)) {

                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Listener will broadcast this
                    cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    // Send new broadcast message for anyone that cares
                    final Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_DOWNLOADING);
                    newIntent.addCategory(BROADCAST_CATEGORY);
                    newIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    newIntent.putExtra(EXTRA_TO_PATH, toPath);
                    sendBroadcast(newIntent);
                }
            }

            if ("com.tallalio.dragon.ball.z.ringtones.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.isCached(fromUri)) {

                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // The item is marked complete before its state moves to DOWNLOADED.
                    // deleteCachedFile undoes this by marking it incomplete.
                    cache.setItemComplete(fromUri, true);
                    // Listener will broadcast this
                    cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // Send new broadcast message for anyone that cares.
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,
                            false);

                    // The autoplay flag the downloader echoed back is passed on, so whoever
                    // requested playback learns of it here.
                    final Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_DOWNLOADED);
                    newIntent.addCategory(BROADCAST_CATEGORY);
                    newIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    newIntent.putExtra(EXTRA_TO_PATH, toPath);
                    newIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(newIntent);
                }
            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.isCached(fromUri)) {
                    // A cancelled download only changes the state; the listener's STATUS_CHANGED
                    // broadcast is the only notice sent.
                    cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.isCached(fromUri)) {
                    cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);

                    // Send new broadcast message for anyone that cares
                    final String errorMessage = intent
                            .getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a message, the error names the URI and carries the message. Without
                    // one, the generic error is sent, which names no file.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_ERROR);
                        newIntent.addCategory(BROADCAST_CATEGORY);
                        newIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        newIntent.putExtra(EXTRA_FILE, fromUri);
                        sendBroadcast(newIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; null means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver = null;

    public AudioCacheService() {
        super();
    }

    /**
     * Like the other store methods below, this checks for a null store because onDestroy sets the
     * store to null. When it is null, getters return CacheItem.empty(), "", false or NONE, and
     * setters do nothing.
     */
    @Override
    public final CacheItem getItem(final String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemSize(final String fromUri, final int size) {
        if (cache != null) {
            cache.setItemSize(fromUri, size);
        }
    }

    @Override
    public final void setItemStatusAt(final String fromUri, final int position,
            final CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemStatusAt(fromUri, position, status);
        }
    }

    @Override
    public final void setItemStatus(final String fromUri, final CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemPath(final String fromUri, final String path) {
        if (cache != null) {
            cache.setItemPath(fromUri, path);
        }
    }

    @Override
    public final void setItemComplete(final String fromUri, final boolean isComplete) {
        if (cache != null) {
            cache.setItemComplete(fromUri, isComplete);
        }
    }

    /**
     * Returns true when the file is already on disk and reported as cached, or when a download has
     * been queued. Returns false for a missing store, an empty URI, or caching turned off. The
     * already-cached shortcut runs before the enabled check, so files cached earlier are still
     * reported while caching is off.
     */
    public final boolean download(final String fromUri, final boolean overwrite,
            final boolean autoplay) {

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // If cache already has item
        if (!overwrite && cache.contains(fromUri)) {
            final String toPath = cache.getPath(fromUri);
            // If the file exists, then no need to download
            final File f = new File(toPath);
            if (f.exists()) {
                cache.setItemStatus(fromUri, CacheItem.CacheState.READY);

                // Broadcast message for anyone that cares.
                final Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_ALREADY_CACHED);
                newIntent.addCategory(BROADCAST_CATEGORY);
                newIntent.putExtra(EXTRA_FROM_URI, fromUri);
                newIntent.putExtra(EXTRA_TO_PATH, toPath);
                newIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(newIntent);

                return true;
            }
        }

        if (!CacheSettings.isEnabled()) {
            return false;
        }

        // Queue the download with the FileDownloader service
        cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
        final File cacheDir = new File(cache.getCacheDirectory());
        cacheDir.mkdirs();
        // The item's path is set to the temp path first, and TO_PATH below is read back through
        // getPath, so the downloader receives the stored path.
        final String toPath = cache.getTempPath(fromUri);
        cache.setItemPath(fromUri, toPath);

        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
        // Only audio responses are asked for, and HTML responses are listed as unacceptable in the
        // extras sent to the downloader.
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The downloader is always told not to overwrite. The overwrite argument only controls the
        // already-cached shortcut above.
        intent.putExtra(EXTRA_OVERWRITE, false);

        final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
        startService(intent);

        return true;
    }

    /**
     * Sends an ERROR broadcast with no message and an empty EXTRA_FILE, so receivers cannot tell
     * which file failed.
     */
    final void broadcastError() {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name, so a receiver can turn it back with
     * CacheItem.CacheState.valueOf.
     */
    final void broadcastStatus(final String fromUri, final CacheItem.CacheState status) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isCached(final String fromUri) {
        return (cache != null) ? cache.isCached(fromUri) : false;
    }

    @Override
    public final boolean contains(final String fromUri) {
        return (cache != null) ? cache.contains(fromUri) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(final String fromUri) {
        return (cache != null) ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(final String fromUri) {
        return (cache != null) ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getTempPath(final String fromUri) {
        return (cache != null) ? cache.getTempPath(fromUri) : "";
    }

    @Override
    public final String resolvePath(final String fromUri) {
        return (cache != null) ? cache.resolvePath(fromUri) : "";
    }

    /**
     * Skips empty names, a missing store, and a load already running for the same file. A load for
     * a different file is started even while another is running. loadingFile then moves to the new
     * name, so the earlier LOADED broadcast no longer matches and is ignored.
     */
    final void loadCache(final String f) {
        if (f == null || f.length() <= 0) {
            return;
        }

        if (cache == null) {
            return;
        }

        if (f.equals(loadingFile)) {
            return;
        }

        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra(EXTRA_FILENAME, f);
        loading = true;
        loadingFile = f;
        startService(loadIntent);
        // Starting the queued file directly, for example from onStartCommand, also clears the
        // queue so it is not loaded a second time.
        if (f.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * Follows the same rules as loadCache, using savingFile. The store is cast to AudioCacheMap so
     * it can be put in the intent as a parcelable; any other store type here would throw
     * ClassCastException.
     */
    private void startSave(final String f) {
        // If already saving this file, just wait for this save and don't requeue

        if (f == null || f.length() <= 0) {
            // No file name, can't save this file
            return;
        }

        if (cache == null) {
            // No cache, so there's nothing to save
            return;
        }

        if (f.equals(savingFile)) {
            // Already saving this file right now
            return;
        }

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
        intent.putExtra(EXTRA_FILENAME, f);
        saving = true;
        savingFile = f;
        startService(intent);
    }

    /**
     * With nothing loaded, the file is loaded at once. With the same file, the queue is cleared.
     * With another file, the current file is saved and the new one waits in queuedFile. Repeated
     * calls during one save only replace queuedFile, because startSave skips a file already being
     * saved, so the last file queued is the one loaded.
     */
    public final void queueFile(final String f) {
        if (f.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                // Hasn't loaded yet so start a load now
                loadCache(f);
            } else if (f.equals(loadedFile)) {
                // This is the file that we are using so don't queue it
                queuedFile = "";
            } else {
                // loadedFile changes only when a LOADED broadcast arrives, so it still names the
                // current file while its save runs.
                queuedFile = f;
                // Start a background process to save the cache status for current file
                // We will move onto queuedFile when saving is finished via
                // broadcast notification
                startSave(loadedFile);
            }
        }
    }

    /**
     * Only a DOWNLOADING item leads to a CANCEL request to FileDownloader. The downloader's
     * CANCELLED broadcast then sets the state through FileDownloaderReceiver. Any other state is
     * left alone.
     */
    public final void cancelDownload(final String uri) {

        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }

        final CacheItem.CacheState status = cache.getStatus(uri);
        if (status == CacheItem.CacheState.QUEUED) {
            // Queued downloads are not cancelled here
        } else if (status == CacheItem.CacheState.DOWNLOADING) {
            final Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uri);
            startService(intent);
        }
    }

    /**
     * A true result does not mean the file is gone. When a file exists, deletion runs in a
     * FileDeleteTask and its result arrives as a DELETED or ERROR broadcast. True is also returned
     * when the file or its path is missing. False means there is no store, no URI, caching is off,
     * or the URI is unknown to the store.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !CacheSettings.isEnabled())
        {
            // Can't delete if service not started or if cache disabled
            return false;
        }

        if (!cache.contains(fromUri)) {
            return false;
        }

        final String path = cache.getPath(fromUri);
        if (path != null && path.length() > 0) {
            final File toDelete = new File(path);
            if (toDelete.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                    @Override
                    public void onDeleteResult(boolean success) {
                        // The entry stays in the cache after a delete; it is marked incomplete and
                        // READY so it can be downloaded again. This may run after onDestroy, so it
                        // goes through the service's methods, which skip a null cache.
                        if (success) {
                            setItemComplete(fromUri, false);
                            setItemStatus(fromUri, CacheItem.CacheState.READY);

                            // Successful delete, broadcast message to anyone that cares
                            final Intent intent = new Intent();
                            intent.setAction(BROADCAST_DELETED);
                            intent.addCategory(BROADCAST_CATEGORY);
                            intent.putExtra(EXTRA_FROM_URI, fromUri);
                            intent.putExtra(EXTRA_TO_PATH, path);
                            sendBroadcast(intent);
                        } else {
                            // The message is built from the unable_to_delete_file string resource,
                            // with the path filled in.
                            final String errorMessage = getString(R.string.unable_to_delete_file, path);
                            final Intent intent = new Intent();
                            intent.setAction(BROADCAST_ERROR);
                            intent.addCategory(BROADCAST_CATEGORY);
                            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            intent.putExtra(EXTRA_FILE, fromUri);
                            sendBroadcast(intent);
                        }

                    }
                });
                task.execute(path);
                return true;

            } else {
                // Bad path, but no file to delete
                // Just update the status and send no errors
                cache.setItemComplete(fromUri, false);
                cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * From Android 13 (TIRAMISU), receivers are registered as not exported, so other apps cannot
     * send them these actions. Older versions register them without that flag.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Used for both cancelled loads and cancelled saves; the file name is the only detail sent.
     */
    final void broadcastCancelled(final String f) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILENAME, f);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Ensures onRebind is called.
        return true;
    }

    @Override
    public void onCreate() {
        // The field is already set when the object is built. Here a null store or the shared EMPTY
        // instance is replaced with a new map, so the listener below is never attached to the
        // shared one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheListener() {
            @Override
            public final void onStateChanged(final String fromUri, final CacheItem.CacheState status) {
                broadcastStatus(fromUri, status);
                if (listener != null) {
                    listener.onStateChanged(fromUri, status);
                }
            }
        });

        // Each receiver is created and registered only when its field is null, so this instance
        // never registers the same receiver twice.
        if (downloaderReceiver == null) {
            final IntentFilter downloadFilter = new IntentFilter();
            downloadFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(BROADCAST_CATEGORY);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saveFilter = new IntentFilter();
            saveFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(BROADCAST_CATEGORY);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saveFilter);
                // Saving and loading state are reset alongside registration, since outcomes for
                // saves or loads started earlier could not be matched by a new receiver.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loadFilter = new IntentFilter();
            loadFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(BROADCAST_CATEGORY);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loadFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    // From the Android docs:
    // The service should clean up any resources it holds (threads,
    // registered receivers, etc) at this point. Upon return, there will be no
    // more calls in to this Service object and it is effectively dead.
    @Override
    public void onDestroy() {
        // Clearing each field after unregistering lets a later onCreate register the receivers
        // again.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Receivers are unregistered before this final save starts, so its SAVED, CANCELLED or
        // ERROR broadcast is never handled here. The save must also start before cache is set to
        // null below, since startSave returns early without a cache. Nothing is saved if no file
        // was ever loaded, because loadedFile is then empty.
        startSave(loadedFile);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // The action is compared by calling equals on it, so every start intent must carry an
        // action.
        final String action = intent.getAction();

        // START and SET_ITEM only make sure the service is running.
        if (action.equals("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.SAVE_CACHE")) {
            // A save or load request without a file name uses the default cache file name.
            String f = intent.getStringExtra(EXTRA_FILENAME);
            if (f == null || f.length() == 0) {
                // Use default name

                f = "com.tallalio.dragon.ball.z.ringtones.offline_cache.dat";
            }
            startSave(f);
        } else if (action.equals("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.LOAD_CACHE")) {
            String f = intent.getStringExtra(EXTRA_FILENAME);
            if (f == null || f.length() == 0) {
                // Use default name
                f = "com.tallalio.dragon.ball.z.ringtones.offline_cache.dat";
            }
            loadCache(f);
        } else if (action.equals("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The result is not used. A refused download, such as when caching is off, sends no
            // broadcast back.
            this.download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            this.deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY means that if the system kills the service, it is not recreated until
        // the next explicit start.
        return Service.START_NOT_STICKY;
    }

}
