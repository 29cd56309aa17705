/*
 * Chooses black or white to draw over a background colour.
 */
package com.wellaren.util;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /** Color.WHITE or Color.BLACK, whichever reads better on the colour c. */
    public static int getContrastColor(int c) {
        // For 0xFF1E88E5: (0.299·30 + 0.587·136 + 0.114·229)/255 ≈ 0.45, below 0.5, so WHITE.
        // Alpha plays no part.
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
