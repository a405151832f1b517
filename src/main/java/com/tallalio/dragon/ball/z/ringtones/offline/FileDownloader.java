/*
 * An IntentService that downloads files on a single worker thread, one intent at a time, and
 * reports each outcome as a broadcast. onHandleIntent runs on the worker. onStartCommand runs on
 * the main thread as each intent arrives, so it can raise the cancel flag while a copy is still
 * running. The two share the volatile downloadingUri and cancelled fields. Every broadcast repeats
 * the request's URI, target path and autoplay flag, so receivers can match it to their request.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, and reports DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. A response whose type is one of UNACCEPTABLE_MIME_TYPES is refused. The
 * CANCEL action stops the running download of its FROM_URI; no file is kept unless it is complete.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.tallalio.dragon.ball.z.ringtones.offline.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.tallalio.dragon.ball.z.ringtones.offline.FileDownloader.broadcast.DOWNLOADING";

    public static final String BROADCAST_DOWNLOADED = "com.tallalio.dragon.ball.z.ringtones.offline.FileDownloader.broadcast.DOWNLOADED";

    public static final String BROADCAST_CANCELLED = "com.tallalio.dragon.ball.z.ringtones.offline.FileDownloader.broadcast.CANCELLED";

    public static final String BROADCAST_ERROR = "com.tallalio.dragon.ball.z.ringtones.offline.FileDownloader.broadcast.ERROR";

    // The URI being downloaded on the worker, and whether CANCEL has asked to stop it.
    private volatile String downloadingUri = null;
    private volatile boolean cancelled = false;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is seen here, on arrival, since the worker is busy with the download it stops.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // Only a cancel for the URI now on the worker counts. A cancel for a queued or unknown
            // URI changes nothing, so a queued request for it still runs later.
            if (fromUri != null && fromUri.equals(downloadingUri)) {
                cancelled = true;
            }
        }
        // super queues every intent, CANCEL included; onHandleIntent then drops the CANCEL at
        // once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (fromUri == null || toPath == null) {
            return;
        }
        // Resetting the flag here stops a cancel meant for an earlier download from ending this
        // one. downloadingUri is set before the DOWNLOADING broadcast, so any CANCEL that arrives
        // from then on matches.
        cancelled = false;
        downloadingUri = fromUri;
        broadcast(BROADCAST_DOWNLOADING, intent, null);

        final File file = new File(toPath);
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // The request is sent here. Any code outside 200–299 is an error whose reason is the
            // code and message, e.g. "404 Not Found".
            final int code = connection.getResponseCode();
            final String type = mimeType(connection.getContentType());
            final ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (code < 200 || code >= 300) {
                errorMessage = getString(R.string.download_failed, fromUri, code + " " + connection.getResponseMessage());
            } else if (unacceptable != null && unacceptable.contains(type)) {
                errorMessage = getString(R.string.download_refused, fromUri, type);
            } else {
                copy(connection.getInputStream(), file);
            }
        } catch (IOException e) {
            errorMessage = getString(R.string.download_failed, fromUri, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared even after an exception, so a later CANCEL for this URI no longer raises the
            // flag.
            downloadingUri = null;
        }

        // A failed or cancelled download leaves only a partial file, so it is removed. When both
        // happened, only the error is reported.
        if (errorMessage != null || cancelled) {
            file.delete();
        }
        if (errorMessage != null) {
            broadcast(BROADCAST_ERROR, intent, errorMessage);
        } else if (cancelled) {
            broadcast(BROADCAST_CANCELLED, intent, null);
        } else {
            broadcast(BROADCAST_DOWNLOADED, intent, null);
        }
    }

    private static String mimeType(final String contentType) {
        if (contentType == null) {
            return "";
        }
        // Keeps only the part before any parameters, trimmed and lower-cased with a fixed locale.
        final int end = contentType.indexOf(';');
        return ((end >= 0) ? contentType.substring(0, end) : contentType).trim().toLowerCase(Locale.US);
    }

    /**
     * Copies until the stream ends or CANCEL arrives.
     */
    private void copy(final InputStream in, final File file) throws IOException {
        final OutputStream out = new FileOutputStream(file);
        try {
            final byte[] buffer = new byte[8192];
            int count;
            // The flag is checked before each read, so a cancel stops the copy within one 8 KB
            // buffer. The loop then ends normally, and onHandleIntent sees the flag and reports
            // CANCELLED.
            while (!cancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * The result carries BROADCAST_CATEGORY and, only for ERROR, the message.
     */
    private void broadcast(final String action, final Intent request, final String errorMessage) {
        final Intent intent = new Intent(action);
        intent.addCategory(AudioCacheService.BROADCAST_CATEGORY);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(intent);
    }
}
