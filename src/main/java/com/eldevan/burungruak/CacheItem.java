/*
 * A plain mutable record that starts with empty-string names, status READY and no download until
 * an AudioCacheMap fills it in.
 */
package com.eldevan.burungruak;

/**
 * One entry of an AudioCacheMap: where the downloaded file of a source URI lies and how far its
 * download has come.
 */
public class CacheItem {

    /**
     * Status is what StatusListener reports; the int state has only DOWNLOADED defined.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Values of the int state.
     */
    public interface State {
        int DOWNLOADED = 1;
    }

    public String fileName = "";
    public String path = "";
    public boolean downloaded;
    public int state;
    public Status status = Status.READY;

    public static CacheItem empty() {
        // Each call gives a fresh object, so a caller may change it without touching another
        // entry.
        return new CacheItem();
    }
}
