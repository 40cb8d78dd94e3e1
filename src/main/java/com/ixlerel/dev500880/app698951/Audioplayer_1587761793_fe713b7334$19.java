package com.ixlerel.dev500880.app698951;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that the track info could not be read.
 */
final class Audioplayer_1587761793_fe713b7334$19 implements Runnable {
  final Audioplayer outer;

  Audioplayer_1587761793_fe713b7334$19(Audioplayer activity) {
    outer = activity;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
