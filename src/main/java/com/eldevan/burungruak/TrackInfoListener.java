/*
 * Implementations must accept null, as TrackInfoListenerImpl does by showing empty fields.
 */
package com.eldevan.burungruak;

/**
 * Gets a track's info once it has been read; null when the file has no tag.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
