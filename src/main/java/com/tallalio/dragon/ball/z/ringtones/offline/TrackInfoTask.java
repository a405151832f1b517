package com.tallalio.dragon.ball.z.ringtones.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the track-info lookups. A subclass looks its source up in the background and fills
 * the fields; this class hands the result to whichever listener the task was built with, on the
 * worker thread, unless the task was cancelled. A stream's statistics fill metadata; a file's tags
 * fill title, artist, album and year, and leave metadata empty().
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    /**
     * Gets a file's tags; all are null when the lookup failed.
     */
    public interface Listener {
        void onTrackInfoLoaded(String title, String artist, String album, String year);
    }

    /**
     * Gets the fetched page (null for a file) and the metadata, which is null when the lookup
     * failed.
     */
    public interface DonePickingListener {
        void onDonePicking(String html, TrackMetadata metadata);
    }

    private final Object listener;

    String html;
    TrackMetadata metadata;
    String title;
    String artist;
    String album;
    String year;

    TrackInfoTask(Object listener) {
        this.listener = listener;
    }

    /**
     * Fills the fields from the source; runs on the worker thread.
     */
    abstract void lookUp(P source) throws Exception;

    @Override
    protected final Void doInBackground(P... sources) {
        Exception error = null;
        try {
            lookUp(sources[0]);
        } catch (Exception e) {
            error = e;
            metadata = null;
        }
        if (!isCancelled()) {
            handOver(error);
        }
        return null;
    }

    private void handOver(Exception error) {
        if (listener instanceof InfoListener) {
            ((InfoListener) listener).onInfoReady(metadata);
        } else if (listener instanceof DonePickingListener) {
            ((DonePickingListener) listener).onDonePicking(html, metadata);
        } else if (listener instanceof Listener) {
            ((Listener) listener).onTrackInfoLoaded(title, artist, album, year);
        } else if (listener instanceof HtmlTrackInfoTask.PodcastTrackInfoHandler) {
            HtmlTrackInfoTask.PodcastTrackInfoHandler handler = (HtmlTrackInfoTask.PodcastTrackInfoHandler) listener;
            if (error != null) {
                handler.handleException(error);
            } else {
                handler.handleTrackInfo(title, album, artist, year, null);
            }
        }
    }

    /**
     * Reads the tags of the file the retriever is set to.
     */
    void readTags(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        metadata = TrackMetadata.empty();
    }
}
