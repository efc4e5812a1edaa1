package com.eldevan.burungruak;

/**
 * Bound to the AudioItem whose info was requested; title and description always come from the
 * item.
 */
final class Audioplayer_1607927973_298a75f208$17 implements TrackInfoListener {

    final Audioplayer_1607927973_298a75f208 audioplayer;
    final AudioItem item;

    Audioplayer_1607927973_298a75f208$17(
            Audioplayer_1607927973_298a75f208 audioplayer,
            AudioItem audioitem) {
        super();
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // The pending request is cleared before the fields are filled.
        audioplayer.removeDialog(3);
        audioplayer.clearTrackInfoRequest();
        audioplayer.infoTitle = item.title;
        // Null info gives empty artist, album and genre instead of keeping values from an earlier
        // track.
        if (trackinfo != null) {
            audioplayer.infoArtist = trackinfo.artist;
            audioplayer.infoAlbum = trackinfo.album;
            audioplayer.infoGenre = trackinfo.genre;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        // The fields must be set before applyTrackInfo and showDialog(2) so the dialog shows them.
        audioplayer.applyTrackInfo();
        audioplayer.trackInfoReady = true;
        audioplayer.prepareTrackInfoDialog();
        audioplayer.showDialog(2);
    }
}
