/*
 * Lists the calls a bound client can make on the audio cache: start, cancel and delete downloads
 * keyed by source URL, query items and file paths, update an item's state and status, and choose
 * the saved file that backs the cache.
 */
package com.eldevan.burungruak;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may ask of the audio cache.
 */
public interface AudioCacheInterface {

    void setState(String key, int state);

    void setState(String key, int state, CacheItem.Status cacheState);

    void setStatus(String key, CacheItem.Status state);

    String getCachePath();

    boolean download(String from);

    boolean download(String from, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent);

    boolean deleteDownload(String from);

    void cancelDownload(String from);

    CacheItem getItem(String uri);

    boolean contains(String from);

    boolean isDownloaded(String from);

    String getFilePath(String from);

    String getFileName(String url);

    /**
     * Audioplayer calls this with its CACHE_FILE name as soon as the service connects.
     */
    void useCacheFile(String to);
}
