/*
 * Answers true only when the platform reports an active network that is connected.
 */
package com.eldevan.burungruak;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the platform whether a network is up. The application hands it its context at start, so
 * it also works in a service started without the player screen.
 */
public final class NetworkUtil {

    static Context context;

    private NetworkUtil() {
    }

    public static boolean isNetworkAvailable() {
        // Without a context, a ConnectivityManager or an active network, the answer is false
        // rather than an exception.
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
