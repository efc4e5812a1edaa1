package com.eldevan.burungruak;

final class Audioplayer_1607927645_0c440952f7$17 implements TrackInfoListener {

    final Audioplayer_1607927645_0c440952f7 outer;
    final AudioItem item;


    Audioplayer_1607927645_0c440952f7$17(Audioplayer_1607927645_0c440952f7 outer,AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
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
        outer.infoDescription = item.description;
        outer.applyTrackInfo();
        // The flag is set only after every detail field has been assigned.
        outer.trackInfoReady = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
