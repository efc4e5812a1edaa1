package com.eldevan.burungruak;

import android.content.Intent;

/**
 * The player screen of version 1607927645_0c440952f7: its own playlist manager and pieces.
 */
public class Audioplayer_1607927645_0c440952f7 extends Audioplayer {

    @Override
    String managerPrefix() {
        return Audioplayer_1607927645_0c440952f7_PlaylistManager.getPackagePrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1607927645_0c440952f7_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1607927645_0c440952f7_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607927645_0c440952f7_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    TrackLoader.TrackLoadCallback newTrackLoadCallback(AudioItem item) {
        return new Audioplayer_1607927645_0c440952f7$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1607927645_0c440952f7$17(this, item);
    }

    @Override
    Runnable newTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1607927645_0c440952f7$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1607927645_0c440952f7$19(this);
    }
}
