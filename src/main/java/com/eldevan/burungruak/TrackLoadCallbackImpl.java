/*
 * Binds one audio item to a TrackLoader callback: a loaded track is handed with that item to the
 * player's handleLoadedTrack, while status reports may store their message as the player's
 * trackLoadError.
 */
package com.eldevan.burungruak;

final class TrackLoadCallbackImpl implements TrackLoader.TrackLoadCallback
{
    final AudioItem item;
    final Audioplayer_1606538073_9aaa3073a8 audioplayer;
    
    TrackLoadCallbackImpl(final Audioplayer_1606538073_9aaa3073a8 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackLoaded(final TrackResult trackResult) {
        this.audioplayer.handleLoadedTrack(this.item, trackResult);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only NOT_STARTED and ERROR record the message as trackLoadError; other codes are ignored.
        if (code == TrackLoader.NOT_STARTED || code == TrackLoader.ERROR) {
            this.audioplayer.trackLoadError = message;
        }
    }
}
