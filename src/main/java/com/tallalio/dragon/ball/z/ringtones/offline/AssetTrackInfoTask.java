/*
 * lookUp points a MediaMetadataRetriever at the asset descriptor's byte range and passes it to the
 * inherited readTags; each constructor only hands its listener to the base task.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a sound in the app's assets.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    public AssetTrackInfoTask(TrackInfoTask.DonePickingListener listener) {
        super(listener);
    }

    public AssetTrackInfoTask(HtmlTrackInfoTask.PodcastTrackInfoHandler listener) {
        super(listener);
    }

    public AssetTrackInfoTask(InfoListener listener) {
        super(listener);
    }

    @Override
    void lookUp(AssetFileDescriptor file) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The descriptor can cover a larger file that holds many assets, so only the range
            // from the start offset for its length is read.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            readTags(retriever);
        } finally {
            // Runs even when reading fails, so the retriever and descriptor are closed on every
            // path while the exception still reaches lookUp's caller.
            retriever.release();
            file.close();
        }
    }
}
