package com.tallalio.dragon.ball.z.ringtones.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote sound file from its URL.
 */
public class HtmlTrackInfoTask extends TrackInfoTask<String> {

    /**
     * Gets the tags (album before artist; no tag gives a description, so it is null), or the
     * exception that ended the lookup.
     */
    public interface PodcastTrackInfoHandler {
        void handleTrackInfo(String title, String album, String artist, String year, String description);

        void handleException(Exception e);
    }

    public HtmlTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    public HtmlTrackInfoTask(TrackInfoTask.DonePickingListener listener) {
        super(listener);
    }

    public HtmlTrackInfoTask(PodcastTrackInfoHandler listener) {
        super(listener);
    }

    public HtmlTrackInfoTask(InfoListener listener) {
        super(listener);
    }

    @Override
    void lookUp(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            readTags(retriever);
        } finally {
            retriever.release();
        }
    }
}
