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
        Audioplayer_1607927645_0c440952f7.access$5300(outer);
        outer.trackTitle = item.title;
        // A null trackInfo blanks artist, album and year rather than keeping the previous track's
        // values.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audioplayer_1607927645_0c440952f7.access$5100(outer);
        // The flag is set only after every detail field has been assigned.
        outer.trackInfoReady = true;
        Audioplayer_1607927645_0c440952f7.access$5500(outer);
        outer.showDialog(2);
    }
}
