/*
 * Receives broadcasts, but onReceive ignores each one, so delivering an intent here changes
 * nothing.
 */
package com.eldevan.burungruak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver
        extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // no-op
    }

}
