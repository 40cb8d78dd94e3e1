/*
 * Listener that fills an Audioplayer's track fields when track info for one AudioItem arrives.
 * Title and file path always come from the item. Artist, album and genre come from the info, or
 * are blank when the info is null. It then removes dialog 3, refreshes the display and shows
 * dialog 2.
 */
package com.ixlerel.dev500880.app698951;

final class TrackInfoCallback
    implements TrackInfoListener {

    final Audioplayer audioplayer;
    final AudioItem item;

    TrackInfoCallback (Audioplayer audioplayer, AudioItem audioitem) {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded (TrackInfo info) {
        audioplayer.removeDialog(3);
        Audioplayer.resetTrackState(audioplayer);
        audioplayer.trackName = item.title;
        // A null info gives empty strings rather than nulls, so the dialog fields always hold a
        // string.
        if (info != null) {
            audioplayer.artistName = info.artist;
            audioplayer.albumName = info.album;
            audioplayer.genreName = info.genre;
        } else {
            audioplayer.artistName = "";
            audioplayer.albumName = "";
            audioplayer.genreName = "";
        }
        // Duration is always blank here, whatever the info contains.
        audioplayer.duration = "";
        audioplayer.filePath = item.filePath;
        Audioplayer.prepareTrackDialog(audioplayer);
        audioplayer.infoLoaded = true;
        Audioplayer.refreshTrackDisplay(audioplayer);
        audioplayer.showDialog(2);
    }
}
