/*
 * Runnable that removes dialog 3 of an Audioplayer and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ixlerel.dev500880.app698951;

import android.widget.Toast;

final class ShowUnavailableTask
    implements Runnable {

    final Audioplayer audioplayer;

    ShowUnavailableTask (Audioplayer audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run () {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
