package com.eldevan.burungruak;

/**
 * Fallback when no track info is available: only the title and description come from the item, and
 * every other field is blank.
 */
final class Audioplayer_1607927645_0c440952f7$18 implements Runnable {

    final Audioplayer_1607927645_0c440952f7 outer;
    final AudioItem item;


    Audioplayer_1607927645_0c440952f7$18(Audioplayer_1607927645_0c440952f7 outer,AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1607927645_0c440952f7.access$5300(outer);
        Audioplayer_1607927645_0c440952f7.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audioplayer_1607927645_0c440952f7.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
