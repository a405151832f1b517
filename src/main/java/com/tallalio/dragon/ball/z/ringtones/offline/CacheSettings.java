package com.tallalio.dragon.ball.z.ringtones.offline;

/**
 * The switches of the audio cache. Caching is on; queued items are downloaded only when asked
 * for, not automatically.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
