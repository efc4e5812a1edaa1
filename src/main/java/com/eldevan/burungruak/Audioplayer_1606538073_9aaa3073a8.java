/*
 * Ties the player screen to Audioplayer_1606538073_9aaa3073a8_PlaylistManager: every hook that
 * names a manager or builds a result piece is overridden, so broadcasts, load intents and the
 * current playlist all go through that manager.
 */
package com.eldevan.burungruak;

import android.content.Intent;

/**
 * The player screen of version 1606538073_9aaa3073a8: its own playlist manager and pieces.
 */
public class Audioplayer_1606538073_9aaa3073a8 extends Audioplayer {

    /**
     * The broadcast filter in onCreate and the receiver compare actions against this prefix, so it
     * must match what this manager broadcasts.
     */
    @Override
    String managerPrefix() {
        return Audioplayer_1606538073_9aaa3073a8_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1606538073_9aaa3073a8_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1606538073_9aaa3073a8_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606538073_9aaa3073a8_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.TrackLoadCallback newTrackLoadCallback(AudioItem item) {
        return new TrackLoadCallbackImpl(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new TrackInfoListenerImpl(this, item);
    }

    @Override
    Runnable newTrackInfoRunnable(AudioItem item) {
        return new TrackInfoDialogRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }
}
