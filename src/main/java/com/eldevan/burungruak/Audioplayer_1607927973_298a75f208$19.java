package com.eldevan.burungruak;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. No info fields are touched, and dialog 2 is not shown.
 */
final class Audioplayer_1607927973_298a75f208$19 implements Runnable {

    final Audioplayer_1607927973_298a75f208 audioplayer;

    Audioplayer_1607927973_298a75f208$19(
            Audioplayer_1607927973_298a75f208 audioplayer) {
        super();
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
