/*
 * Stand-in for the ad service's loader, which is not rebuilt here: the ads are off, so it adds no
 * ad view and shows no ad.
 */
package com.ixlerel.dev500880.app698951;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdLoader {

    static void loadAd(Activity activity, LinearLayout adLayout, AdConstants.AdPosition position) {
    }
}
