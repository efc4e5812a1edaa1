/*
 * Ties the shared Audioplayer screen to Audioplayer_1607927973_298a75f208_PlaylistManager by
 * passing each playlist hook straight to that manager's static methods. It also gives the base
 * class small objects, each bound to one AudioItem, for track loading and track info. Each nested
 * class is static and holds an explicit reference to the player, whose info fields and dialogs it
 * changes when it runs. The info paths share one order: remove dialog 3, clear the pending info
 * request, fill infoTitle through infoDescription, call applyTrackInfo, set trackInfoReady and
 * show dialog 2. The error path stops after removing dialog 3.
 */
package com.eldevan.burungruak;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of version 1607927973_298a75f208: its own playlist manager and pieces.
 */
public class Audioplayer_1607927973_298a75f208 extends Audioplayer {

    @Override
    String managerPrefix() {
        // The prefix is whatever the manager class reports; this screen keeps no prefix of its
        // own.
        return Audioplayer_1607927973_298a75f208_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        // The manager builds the load intent for the given file name, with this activity as its
        // context.
        return Audioplayer_1607927973_298a75f208_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Reads go through the manager's static method, so the current playlist is not held in
        // this activity's fields.
        return Audioplayer_1607927973_298a75f208_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        // Stored through the manager; getCurrentPlaylist then returns what the manager holds.
        Audioplayer_1607927973_298a75f208_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.TrackLoadCallback newTrackLoadCallback(AudioItem item) {
        // A new callback for each request, so each loaded track is reported together with the item
        // it was requested for.
        return new TrackLoadCallbackImpl(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        // Bound to the item so the dialog's title and description come from the item that was
        // asked about.
        return new TrackInfoListenerImpl(this, item);
    }

    @Override
    Runnable newTrackInfoRunnable(AudioItem item) {
        // Used when the info is built from the item alone, without reading a tag.
        return new TrackInfoDialogRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        // Shows only a toast; the info fields and trackInfoReady stay as they were.
        return new TrackInfoErrorRunnable(this);
    }

    /**
     * Bound to one AudioItem; the loaded track is handed back together with that item.
     */
    private static final class TrackLoadCallbackImpl implements TrackLoader.TrackLoadCallback {

        /**
         * The player whose trackLoadError and handleLoadedTrack this callback uses; the class is
         * static, so the reference is explicit.
         */
        final Audioplayer_1607927973_298a75f208 audioplayer;
        final AudioItem item;

        TrackLoadCallbackImpl(
                Audioplayer_1607927973_298a75f208 audioplayer,
                AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only NOT_STARTED and ERROR store the message; other status codes are ignored.
            if (code == TrackLoader.NOT_STARTED || code == TrackLoader.ERROR) {
                audioplayer.trackLoadError = message;
            }
        }

        @Override
        public final void onTrackLoaded(TrackResult trackResult) {
            // The bound item goes with the result, so handleLoadedTrack knows which request it
            // answers even if another track was asked for later.
            audioplayer.handleLoadedTrack(item, trackResult);
        }
    }

    /**
     * Bound to the AudioItem whose info was requested; title and description always come from the
     * item.
     */
    private static final class TrackInfoListenerImpl implements TrackInfoListener {

        final Audioplayer_1607927973_298a75f208 audioplayer;
        final AudioItem item;

        TrackInfoListenerImpl(
                Audioplayer_1607927973_298a75f208 audioplayer,
                AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The pending request is cleared before the fields are filled.
            audioplayer.removeDialog(3);
            // Dialog 3 goes first, on this path as on the error path.
            audioplayer.clearTrackInfoRequest();
            // Title and description come from the item, not the tag, so they show even when
            // trackInfo is null.
            audioplayer.infoTitle = item.title;
            // Null info gives empty artist, album and genre instead of keeping values from an earlier
            // track.
            if (trackInfo != null) {
                audioplayer.infoArtist = trackInfo.artist;
                audioplayer.infoAlbum = trackInfo.album;
                audioplayer.infoGenre = trackInfo.genre;
            } else {
                audioplayer.infoArtist = "";
                audioplayer.infoAlbum = "";
                audioplayer.infoGenre = "";
            }
            // Comment is always emptied, and TrackInfo's year is not read here.
            audioplayer.infoComment = "";
            audioplayer.infoDescription = item.description;
            // The fields must be set before applyTrackInfo and showDialog(2) so the dialog shows them.
            audioplayer.applyTrackInfo();
            // trackInfoReady is set only after applyTrackInfo has run with the new fields.
            audioplayer.trackInfoReady = true;
            audioplayer.prepareTrackInfoDialog();
            audioplayer.showDialog(2);
        }
    }

    /**
     * Fallback that fills the info from the item alone: title and description, all other fields empty.
     */
    private static final class TrackInfoDialogRunnable implements Runnable {

        final Audioplayer_1607927973_298a75f208 audioplayer;
        final AudioItem item;

        TrackInfoDialogRunnable(Audioplayer_1607927973_298a75f208 audioplayer,
                AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void run() {
            audioplayer.removeDialog(3);
            // Same first steps as the listener, but prepareTrackInfoDialog runs here before the
            // fields are filled.
            audioplayer.clearTrackInfoRequest();
            audioplayer.prepareTrackInfoDialog();
            // The fields must be set before applyTrackInfo and showDialog(2).
            audioplayer.infoTitle = item.title;
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
            audioplayer.infoComment = "";
            audioplayer.infoDescription = item.description;
            audioplayer.applyTrackInfo();
            audioplayer.trackInfoReady = true;
            audioplayer.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and shows a long toast. No info fields are touched, and dialog 2 is not shown.
     */
    private static final class TrackInfoErrorRunnable implements Runnable {

        final Audioplayer_1607927973_298a75f208 audioplayer;

        TrackInfoErrorRunnable(
                Audioplayer_1607927973_298a75f208 audioplayer) {
            this.audioplayer = audioplayer;
        }

        @Override
        public final void run() {
            audioplayer.removeDialog(3);
            // The player is the toast's context, and the message stays up for Toast.LENGTH_LONG.
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
