/*
 * Ties the player screen to Audioplayer_1607927645_0c440952f7_PlaylistManager, with the prefix
 * from getPackagePrefix and the shared playlist as the current one. Its own result pieces put the
 * item's description, not its location, into the track info, so the info dialog shows the tag
 * lines followed by the description.
 */
package com.eldevan.burungruak;

import android.content.Intent;
import android.widget.Toast;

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

    /**
     * The receiver copies this shared playlist into the list on LOADED or EXPANDED, and
     * expandBundledPlaylist replaces it.
     */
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

    /**
     * Receives the track-load result for one item and passes it to the outer instance.
     */
    private static final class TrackLoadCallbackImpl implements TrackLoader.TrackLoadCallback {

        /**
         * Explicit reference to the screen, because the nested class is static and has no implicit
         * outer instance.
         */
        final Audioplayer_1607927645_0c440952f7 outer;
        final AudioItem item;


        TrackLoadCallbackImpl(Audioplayer_1607927645_0c440952f7 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(TrackResult trackResult) {
            // Always calls handleLoadedTrack on the screen that made this callback, with the item
            // captured at tap time.
            outer.handleLoadedTrack(item, trackResult);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only NOT_STARTED and ERROR record the message. Other codes leave trackLoadError as it was.
            switch(code) {
                case TrackLoader.NOT_STARTED: 
                case TrackLoader.ERROR: 
                    outer.trackLoadError = message;
                    break;
            }
        }
    }

    private static final class TrackInfoListenerImpl implements TrackInfoListener {

        final Audioplayer_1607927645_0c440952f7 outer;
        final AudioItem item;


        TrackInfoListenerImpl(Audioplayer_1607927645_0c440952f7 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Called on the UI thread; closing the progress dialog and clearing the request come
            // first.
            outer.removeDialog(3);
            outer.clearTrackInfoRequest();
            outer.infoTitle = item.title;
            // A null trackInfo blanks artist, album and year rather than keeping the previous track's
            // values.
            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoYear = trackInfo.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            outer.infoComment = "";
            // The description appears after the tag lines; these pieces never set infoLocation, so
            // it adds no line.
            outer.infoDescription = item.description;
            outer.applyTrackInfo();
            // The flag is set only after every detail field has been assigned.
            outer.trackInfoReady = true;
            // Must follow applyTrackInfo and precede showDialog(2), so the rebuilt dialog gets
            // this track's title and text.
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
        }
    }

    /**
     * Fallback when no track info is available: only the title and description come from the item, and
     * every other field is blank.
     */
    private static final class TrackInfoDialogRunnable implements Runnable {

        final Audioplayer_1607927645_0c440952f7 outer;
        final AudioItem item;


        TrackInfoDialogRunnable(Audioplayer_1607927645_0c440952f7 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.clearTrackInfoRequest();
            // Dropping the cached dialog before the fields are set is fine, because onCreateDialog
            // runs only inside showDialog(2) below.
            outer.prepareTrackInfoDialog();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.applyTrackInfo();
            outer.trackInfoReady = true;
            outer.showDialog(2);
        }
    }

    /**
     * Dismisses dialog 3 and tells the user the track info could not be fetched.
     */
    private static final class TrackInfoErrorRunnable implements Runnable {

        final Audioplayer_1607927645_0c440952f7 outer;


        TrackInfoErrorRunnable(Audioplayer_1607927645_0c440952f7 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Runs on the UI thread; the info fields keep what the previous dialog left in them.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
