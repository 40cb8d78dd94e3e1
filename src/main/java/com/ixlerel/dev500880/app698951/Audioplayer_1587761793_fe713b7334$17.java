package com.ixlerel.dev500880.app698951;

/**
 * Fills the info dialog from the track info, or blanks out the fields when there is none.
 */
final class Audioplayer_1587761793_fe713b7334$17 implements TrackInfoListener {
  final Audioplayer_1587761793_fe713b7334 outer;

  final AudioItem item;

  Audioplayer_1587761793_fe713b7334$17(Audioplayer_1587761793_fe713b7334 activity,
      AudioItem paramAudioItem) {
    outer = activity;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {

    // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
    outer.removeDialog(3);
    Audioplayer_1587761793_fe713b7334.clearTrackState(this.outer);
    outer.infoTitle = item.title;
    // A null result still opens the dialog, using the item's own title and description.
    if (paramTrackInfo != null) {
      outer.infoArtist = paramTrackInfo.artist;
      this.outer.infoAlbum = paramTrackInfo.album;
      this.outer.infoGenre = paramTrackInfo.genre;
    } else {
      outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }

    outer.infoComment = "";
    outer.infoDescription = item.description;
    Audioplayer_1587761793_fe713b7334.applyTrackInfo(this.outer);
    outer.showInfoDialog = true;
    Audioplayer_1587761793_fe713b7334.refreshTrackViews(this.outer);
    outer.showDialog(2);

  }
}
