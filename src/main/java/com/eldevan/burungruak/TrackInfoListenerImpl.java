package com.eldevan.burungruak;

/**
 * Fills the player's info fields for this item, then shows dialog 2 after removing dialog 3.
 */
final class TrackInfoListenerImpl implements TrackInfoListener
{
    final AudioItem item;
    final Audioplayer_1606538073_9aaa3073a8 audioplayer;
    
    TrackInfoListenerImpl(final Audioplayer_1606538073_9aaa3073a8 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        Audioplayer_1606538073_9aaa3073a8.access$5300(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        // Without metadata, artist, album and year are cleared, so values from an earlier track
        // are not kept.
        if (trackInfo != null) {
            this.audioplayer.infoArtist = trackInfo.artist;
            this.audioplayer.infoAlbum = trackInfo.album;
            this.audioplayer.infoYear = trackInfo.year;
        }
        else {
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoYear = "";
        }
        this.audioplayer.infoComment = "";
        this.audioplayer.infoDescription = this.item.description;
        Audioplayer_1606538073_9aaa3073a8.access$5100(this.audioplayer);
        // Set only after every info field has been written.
        this.audioplayer.trackInfoReady = true;
        Audioplayer_1606538073_9aaa3073a8.access$5500(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
