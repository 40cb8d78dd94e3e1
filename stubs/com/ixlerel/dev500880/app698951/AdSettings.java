/*
 * Stand-in for the ad service's settings, which are not rebuilt here: the ads are off.
 */
package com.ixlerel.dev500880.app698951;

import android.content.Context;

final class AdSettings {

    /** The ad mode for this app: 0, ads off. */
    static int getAdMode(Context context) {
        return 0;
    }
}
