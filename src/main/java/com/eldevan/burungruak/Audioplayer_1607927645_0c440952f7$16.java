package com.eldevan.burungruak;

/**
 * Receives the track-load result for one item and passes it to the outer instance.
 */
final class Audioplayer_1607927645_0c440952f7$16 implements TrackLoader.TrackLoadCallback {

    final Audioplayer_1607927645_0c440952f7 outer;
    final AudioItem item;


    Audioplayer_1607927645_0c440952f7$16(Audioplayer_1607927645_0c440952f7 outer,AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackResult) {
        outer.handleLoadedTrack(item, trackResult);
    }

    @Override
    public final void onStatus(String message, int exceptionType) {
        // Only exception types -3 and -1 record the message. Other types leave trackLoadError
        // as it was.
        switch(exceptionType) {
            case -3: 
            case -1: 
                outer.trackLoadError = message;
                break;
        }
    }
}
