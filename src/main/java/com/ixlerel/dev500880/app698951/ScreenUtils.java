package com.ixlerel.dev500880.app698951;

import android.content.Context;

/**
 * Screen facts the grids adapt to.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Whether grids adapt their column count to the screen. */
    public static boolean isAdaptiveLayout(Context context) {
        // The value comes from a boolean resource, so it can differ between screen configurations.
        return context.getResources().getBoolean(R.bool.adaptive_layout);
    }

    /** The reference width in pixels for this screen. */
    public static int getReferenceWidth(Context context) {
        // Converted from the resource's unit to whole pixels for this screen's density.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
