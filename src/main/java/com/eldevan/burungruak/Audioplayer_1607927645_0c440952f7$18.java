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
        outer.clearTrackInfoRequest();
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
