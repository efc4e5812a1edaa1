package com.eldevan.burungruak;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1607927645_0c440952f7$19 implements Runnable {

    final Audioplayer_1607927645_0c440952f7 outer;


    Audioplayer_1607927645_0c440952f7$19(Audioplayer_1607927645_0c440952f7 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
