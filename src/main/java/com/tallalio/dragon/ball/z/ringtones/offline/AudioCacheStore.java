/*
 * AudioCacheMap implements it: its setters add an entry for an unseen URI, its getItem never adds,
 * and its file paths point into getCacheDirectory.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

/**
 * A map from a track's URI to its cached file and state.
 */
public interface AudioCacheStore {
    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setItemSize(String fromUri, int size);

    /**
     * AudioCacheMap stores the position as the item's size before setting the status.
     */
    void setItemStatusAt(String fromUri, int position, CacheItem.CacheState status);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemPath(String fromUri, String path);

    void setItemComplete(String fromUri, boolean isComplete);

    boolean isCached(String fromUri);

    boolean contains(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getPath(String fromUri);

    String getTempPath(String fromUri);

    String resolvePath(String fromUri);
}
