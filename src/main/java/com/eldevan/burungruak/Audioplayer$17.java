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
    Audioplayer.access$5300(this.player);
    this.player.infoTitle = this.item.title;
    // Null track info still shows the item title and location, with empty text fields rather than
    // null ones.
    if (paramTrackInfo != null)
    {
      this.player.infoPrimary = paramTrackInfo.primary;
      this.player.infoSecondary = paramTrackInfo.secondary;
      this.player.infoDetail = paramTrackInfo.detail;
    }
    else
    {
      this.player.infoPrimary = "";
      this.player.infoSecondary = "";
      this.player.infoDetail = "";
    }
    this.player.infoExtra = "";
    this.player.infoLocation = this.item.location;
    Audioplayer.access$5100(this.player);
    // infoReady is set only after every info field has been filled.
    this.player.infoReady = true;
    Audioplayer.access$5500(this.player);
    this.player.showDialog(2);
  }
}
