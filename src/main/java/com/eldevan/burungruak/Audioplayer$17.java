package com.eldevan.burungruak;

final class Audioplayer$17
  implements TrackInfoListener
{
  final Audioplayer player;
  final AudioItem item;

  Audioplayer$17(Audioplayer paramAudioplayer, AudioItem paramAudioItem)
  {
    this.player = paramAudioplayer;
    this.item = paramAudioItem;
  }
  
  /**
   * Fills the info fields from the track info and the item, then shows dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.player.removeDialog(3);
    this.player.clearTrackInfoRequest();
    this.player.infoTitle = this.item.title;
    // Null track info still shows the item title and location, with empty text fields rather than
    // null ones.
    if (paramTrackInfo != null)
    {
      this.player.infoArtist = paramTrackInfo.artist;
      this.player.infoAlbum = paramTrackInfo.album;
      this.player.infoYear = paramTrackInfo.year;
    }
    else
    {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoYear = "";
    }
    this.player.infoComment = "";
    this.player.infoLocation = this.item.location;
    this.player.applyTrackInfo();
    // trackInfoReady is set only after every info field has been filled.
    this.player.trackInfoReady = true;
    this.player.prepareTrackInfoDialog();
    this.player.showDialog(2);
  }
}
