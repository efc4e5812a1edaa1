package com.eldevan.burungruak;

/**
 * Matches TrackInfoListenerImpl with no metadata, taking only title and description from the item.
 * Here prepareTrackInfoDialog runs before the fields are filled rather than after.
 */
final class TrackInfoDialogRunnable implements Runnable
{
    final AudioItem item;
    final Audioplayer_1606538073_9aaa3073a8 audioplayer;
    
    TrackInfoDialogRunnable(final Audioplayer_1606538073_9aaa3073a8 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        this.audioplayer.clearTrackInfoRequest();
        this.audioplayer.prepareTrackInfoDialog();
        this.audioplayer.infoTitle = this.item.title;
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoYear = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoDescription = this.item.description;
        this.audioplayer.applyTrackInfo();
        this.audioplayer.trackInfoReady = true;
        this.audioplayer.showDialog(2);
    }
}
