/*
 * Listener for one AudioItem's details. On success it passes the item and details to
 * Audioplayer.applyTrackDetails. On error it stores the message in errorMessage only when the
 * response code is -3 or -1; any other code leaves errorMessage unchanged.
 */
package com.ixlerel.dev500880.app698951;

final class TrackDetailsCallback
    implements TrackDetailsLoader.DetailsListener {

    final Audioplayer audioplayer;
    final AudioItem item;

    TrackDetailsCallback (Audioplayer audioplayer, AudioItem audioitem) {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onDetailsLoaded (TrackDetails details) {
        Audioplayer.applyTrackDetails(audioplayer, item, details);
    }

    @Override
    public final void onDetailsError (String error, int responseCode) {
        if (responseCode == -3 || responseCode == -1)
        audioplayer.errorMessage = error;
    }
}
