package com.eldevan.burungruak;

/**
 * Track load callback bound to one player and item; it passes a loaded result to handleLoadedTrack.
 */
final class Audioplayer$16
  implements TrackLoader.TrackLoadCallback
{
  final Audioplayer player;
  final AudioItem item;

  Audioplayer$16(Audioplayer paramAudioplayer, AudioItem paramAudioItem)
  {
    this.player = paramAudioplayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackLoaded(TrackResult paramTrackResult)
  {
    this.player.handleLoadedTrack(this.item, paramTrackResult);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only statuses -3 and -1 store their message in trackLoadError; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.player.trackLoadError = paramString;
    }
  }
}
