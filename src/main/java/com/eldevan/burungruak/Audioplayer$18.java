package com.eldevan.burungruak;

/**
 * Runnable that shows dialog 2 with only the item title and location, leaving every other info
 * field empty.
 */
final class Audioplayer$18
  implements Runnable
{
  final Audioplayer player;
  final AudioItem item;

  Audioplayer$18(Audioplayer paramAudioplayer, AudioItem paramAudioItem)
  {
    this.player = paramAudioplayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    this.player.clearTrackInfoRequest();
    this.player.prepareTrackInfoDialog();
    this.player.infoTitle = this.item.title;
    this.player.infoArtist = "";
    this.player.infoAlbum = "";
    this.player.infoYear = "";
    this.player.infoComment = "";
    this.player.infoLocation = this.item.location;
    this.player.applyTrackInfo();
    // trackInfoReady is set only after every info field has been filled.
    this.player.trackInfoReady = true;
    this.player.showDialog(2);
  }
}
