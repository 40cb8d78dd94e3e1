package com.ixlerel.dev500880.app698951;

import android.widget.Toast;

final class ShowUnavailableTask
    implements Runnable {

    final Audioplayer audioplayer;

    ShowUnavailableTask (Audioplayer audioplayer1) {
        audioplayer = audioplayer1;
    }

    @Override
    public final void run () {
        audioplayer.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
