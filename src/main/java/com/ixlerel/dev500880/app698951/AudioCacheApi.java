package com.ixlerel.dev500880.app698951;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache; AudioCacheService implements it and hands itself
 * out through its ServiceBinder.
 */
public interface AudioCacheApi {

    /** Told of every state change of a cache item. */
    interface StatusListener {
        /**
         * With AudioCacheMap, path is the key exactly as given to setState, either a URL or a
         * cache-file path, so one item can be reported under either form.
         */
        void onStatusChanged(String path, CacheItem.CacheItemState status);
    }

    void setItemProgress(String url_or_path, int percent);

    void setItemProgressState(String url_or_path, int percent, CacheItem.CacheItemState status);

    void setItemState(String url_or_path, CacheItem.CacheItemState status);

    void setItemFlag(String url_or_path, boolean flag);

    boolean startDownload(String url, boolean overwrite, boolean start_playing, PendingIntent onSuccessPendingIntent);

    boolean downloadFile(String url);

    void cancelDownload(String url);

    boolean deleteCache(String url);

    String getCacheDirectory();

    void requestLoad(String path);

    void setCurrentFile(String path);

    CacheItem getItem(String url_or_path);

    boolean isDownloaded(String url_or_path);

    boolean hasFile(String url);

    String getFilePath(String url);

    String getFileName(String url);
}
