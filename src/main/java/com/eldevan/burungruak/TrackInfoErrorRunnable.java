/*
 * Runs the failure path of a track-info request: it removes dialog 3 and shows a long toast saying
 * the track info could not be fetched.
 */
package com.eldevan.burungruak;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1606538073_9aaa3073a8 audioplayer;
    
    TrackInfoErrorRunnable(final Audioplayer_1606538073_9aaa3073a8 audioplayer) {
        this.audioplayer = audioplayer;
    }
    
    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
