package com.eldevan.burungruak;

/**
 * Fallback that fills the info from the item alone: title and description, all other fields empty.
 */
final class Audioplayer_1607927973_298a75f208$18 implements Runnable {

    final Audioplayer_1607927973_298a75f208 audioplayer;
    final AudioItem item;

    Audioplayer_1607927973_298a75f208$18(Audioplayer_1607927973_298a75f208 audioplayer,
            AudioItem audioitem) {
        super();
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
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
