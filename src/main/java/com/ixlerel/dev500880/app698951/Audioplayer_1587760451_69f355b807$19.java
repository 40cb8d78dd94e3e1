package com.ixlerel.dev500880.app698951;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1587760451_69f355b807$19 implements Runnable {

	final Audioplayer outer;

	Audioplayer_1587760451_69f355b807$19(Audioplayer audioplayer) {
		this.outer = audioplayer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
