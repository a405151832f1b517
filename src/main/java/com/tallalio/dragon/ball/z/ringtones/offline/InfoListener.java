package com.tallalio.dragon.ball.z.ringtones.offline;

/**
 * Gets a track-info lookup's result as metadata: the statistics for a live stream, empty() for a
 * file, and null when the lookup failed. It is called on the lookup's worker thread.
 */
public interface InfoListener {
    void onInfoReady(TrackMetadata metadata);
}
