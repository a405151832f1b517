package com.tallalio.dragon.ball.z.ringtones.offline;

/**
 * What a loaded sound lets the player do. AudioService's player answers supports(Feature) for the
 * sound it holds.
 */
public final class MediaFeatures {

    private MediaFeatures() {}

    public enum Feature {
        /** Moving the position: a prepared sound that is not a live stream. */
        SEEK_TO
    }
}
