/*
 * Both answers come from the current resources, so they can change with the configuration, for
 * example on rotation; the width is in pixels.
 */
package com.eldevan.burungruak;

import android.content.Context;

/**
 * Screen facts for layouts.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
