/*
 * Runnable that removes dialog 3 of an Audioplayer and fills its track fields from an AudioItem
 * alone, with title and file path set and artist, album, genre and duration blank. It then
 * refreshes the display and shows dialog 2.
 */
package com.ixlerel.dev500880.app698951;

final class ShowTrackInfoTask
    implements Runnable {

    final Audioplayer audioplayer;
    final AudioItem item;

    ShowTrackInfoTask (Audioplayer audioplayer, AudioItem audioitem) {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run () {
        audioplayer.removeDialog(3);
        // The reset comes before the new values are assigned, so none of the earlier track's
        // fields survive.
        Audioplayer.resetTrackState(audioplayer);
        audioplayer.trackName = item.title;
        audioplayer.artistName = "";
        audioplayer.albumName = "";
        audioplayer.genreName = "";
        audioplayer.duration = "";
        audioplayer.filePath = item.filePath;
        Audioplayer.prepareTrackDialog(audioplayer);
        // infoLoaded is set before refreshTrackDisplay runs, so the refresh sees the new state.
        audioplayer.infoLoaded = true;
        Audioplayer.refreshTrackDisplay(audioplayer);
        audioplayer.showDialog(2);
    }
}
