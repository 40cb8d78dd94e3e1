package com.ixlerel.dev500880.app698951;

/**
 * Fills the info dialog from the track info, or blanks out the fields when there is none.
 */
final class Audioplayer_1587761793_fe713b7334$17 implements TrackInfoListener {
  final Audioplayer outer;

  final AudioItem item;

  Audioplayer_1587761793_fe713b7334$17(Audioplayer activity,
      AudioItem paramAudioItem) {
    outer = activity;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {

    // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
    outer.removeDialog(3);
    Audioplayer.resetTrackState(this.outer);
    outer.trackName = item.title;
    // A null result still opens the dialog, using the item's own title and description.
    if (paramTrackInfo != null) {
      outer.artistName = paramTrackInfo.artist;
      this.outer.albumName = paramTrackInfo.album;
      this.outer.genreName = paramTrackInfo.genre;
    } else {
      outer.artistName = "";
      this.outer.albumName = "";
      this.outer.genreName = "";
    }

    outer.duration = "";
    outer.filePath = item.description;
    Audioplayer.prepareTrackDialog(this.outer);
    outer.infoLoaded = true;
    Audioplayer.refreshTrackDisplay(this.outer);
    outer.showDialog(2);

  }
}
