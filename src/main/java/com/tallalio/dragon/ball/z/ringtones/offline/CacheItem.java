package com.tallalio.dragon.ball.z.ringtones.offline;

/**
 * One entry of the audio cache: where the file of a URI lies, how far it has got, whether its
 * download is complete and what state it is in.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String path = "";

    public int size = 0;

    public boolean downloaded = false;

    public CacheState state = CacheState.NONE;

    /**
     * A new item that knows no file, so changing it changes no entry of a cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
