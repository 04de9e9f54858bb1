/*
 * Static view helpers; dp scales by the system display density, e.g. 4dp at density 2.75 gives 11
 * px.
 */
package me.brasavel.appkit.utils;

import android.content.res.Resources;

/**
 * View helpers.
 */
public final class V {

    private V(){
    }

    /**
     * dp in whole pixels of the device's display.
     */
    public static int dp(float dp){
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
