package com.eldevan.burungruak;

/**
 * Bound to one AudioItem; the loaded track is handed back together with that item.
 */
final class Audioplayer_1607927973_298a75f208$16 implements TrackLoader.TrackLoadCallback {

    final Audioplayer_1607927973_298a75f208 audioplayer;
    final AudioItem item;

    Audioplayer_1607927973_298a75f208$16(
            Audioplayer_1607927973_298a75f208 audioplayer,
            AudioItem audioitem) {
        super();
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 store the message; other status codes are ignored.
        if (i == -3 || i == -1) {
            audioplayer.trackLoadError = s;
        }
    }

    @Override
    public final void onTrackLoaded(TrackResult loadedtrack) {
        audioplayer.handleLoadedTrack(item, loadedtrack);
    }
}
