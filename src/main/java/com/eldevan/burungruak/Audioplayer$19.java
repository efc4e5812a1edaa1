package com.eldevan.burungruak;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info toast.
 */
final class Audioplayer$19
  implements Runnable
{
  final Audioplayer player;

  Audioplayer$19(Audioplayer paramAudioplayer)
  {
    this.player = paramAudioplayer;
  }
  
  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
  }
}
