package com.ixlerel.dev500880.app698951;

import android.widget.Toast;

/**
 * Closes the loading dialog and tells the user with a long toast that the track info could not be
 * fetched.
 */
final class Audioplayer_1587759202_0cec430c9a$19 implements Runnable {
  final Audioplayer player;

  Audioplayer_1587759202_0cec430c9a$19(Audioplayer player) {
    this.player = player;
  }

  @Override
  public final void run() {
    // 3: loading dialog
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
