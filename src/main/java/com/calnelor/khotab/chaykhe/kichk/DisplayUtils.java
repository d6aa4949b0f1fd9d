/*
 * Static helpers that read the display configuration from the given Context's resources.
 */
package com.calnelor.khotab.chaykhe.kichk;

import android.content.Context;

public class DisplayUtils {

    /**
     * A tablet has a smallest screen width of 600dp or more.
     */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp is the shorter side, so the answer does not change when the device
        // rotates.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * In pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
