package com.eldevan.burungruak;

import android.content.Intent;

/**
 * The player screen of version 1607927973_298a75f208: its own playlist manager and pieces.
 */
public class Audioplayer_1607927973_298a75f208 extends Audioplayer {

    @Override
    String managerPrefix() {
        return Audioplayer_1607927973_298a75f208_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1607927973_298a75f208_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1607927973_298a75f208_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607927973_298a75f208_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.TrackLoadCallback newTrackLoadCallback(AudioItem item) {
        return new Audioplayer_1607927973_298a75f208$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1607927973_298a75f208$17(this, item);
    }

    @Override
    Runnable newTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1607927973_298a75f208$18(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1607927973_298a75f208$19(this);
    }
}
