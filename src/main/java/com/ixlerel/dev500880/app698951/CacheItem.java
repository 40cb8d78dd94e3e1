package com.ixlerel.dev500880.app698951;

/**
 * One entry of an AudioCacheMap: the file name in the cache directory, the download state, the
 * progress in percent and whether the file has been downloaded completely.
 */
public class CacheItem {

    public enum CacheItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public CacheItemState state = CacheItemState.READY;
    public int progress;
    public boolean downloaded;

    /** An item with no file, in state READY. */
    public static CacheItem empty() {
        // A new item has an empty file name, state READY, progress 0 and downloaded false.
        return new CacheItem();
    }
}
