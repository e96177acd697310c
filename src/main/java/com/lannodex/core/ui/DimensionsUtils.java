/*
 * Converts dp values to pixels with the system display density.
 */
package com.lannodex.core.ui;

import android.content.res.Resources;

public class DimensionsUtils {

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
