package com.ixlerel.dev500880.app698951;

/**
 * Listener for track details that keeps only the message of error codes -3 and -1 and ignores
 * every other code.
 */
final class Audioplayer_1587760451_69f355b807$16 implements TrackDetailsLoader.DetailsListener {

	final Audioplayer outer;
	final AudioItem item;

	Audioplayer_1587760451_69f355b807$16(Audioplayer audioplayer, AudioItem item) {
		this.outer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onDetailsLoaded(TrackDetails trackDetails) {
        Audioplayer.applyTrackDetails(this.outer, this.item, trackDetails);
	}

	@Override
	public final void onDetailsError(String message, int requestError) {
		// Any other error code is dropped, and errorMessage keeps its earlier value.
		if (requestError == -3 || requestError == -1) {
			this.outer.errorMessage = message;
		}
	}
}
