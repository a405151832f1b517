package com.tallalio.dragon.ball.z.ringtones.offline;

/**
 * Told when the status of a cached item changes.
 */
public interface CacheListener {
    void onStateChanged(String fromUri, CacheItem.CacheState status);
}
