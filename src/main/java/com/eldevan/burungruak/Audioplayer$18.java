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
    Audioplayer.access$5300(this.player);
    Audioplayer.access$5500(this.player);
    this.player.infoTitle = this.item.title;
    this.player.infoPrimary = "";
    this.player.infoSecondary = "";
    this.player.infoDetail = "";
    this.player.infoExtra = "";
    this.player.infoLocation = this.item.location;
    Audioplayer.access$5100(this.player);
    // infoReady is set only after every info field has been filled.
    this.player.infoReady = true;
    this.player.showDialog(2);
  }
}
