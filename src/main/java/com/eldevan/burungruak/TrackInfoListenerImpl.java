/*
 * Receives fetched track info for one audio item and turns it into the player's info dialog. It
 * removes dialog 3 and clears the pending request, then fills the fields: title and description
 * always come from the item, artist, album and year from trackInfo or empty strings when it is
 * null, and comment stays empty. Fields are applied and trackInfoReady set before dialog 2 is
 * prepared and shown.
 */
package com.eldevan.burungruak;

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
        this.audioplayer.clearTrackInfoRequest();
        this.audioplayer.infoTitle = this.item.title;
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
        this.audioplayer.applyTrackInfo();
        this.audioplayer.trackInfoReady = true;
        this.audioplayer.prepareTrackInfoDialog();
        this.audioplayer.showDialog(2);
    }
}
