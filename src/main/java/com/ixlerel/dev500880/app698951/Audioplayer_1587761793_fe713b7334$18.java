package com.ixlerel.dev500880.app698951;

/**
 * Opens the info dialog from the item's own title and description, with the other fields blank.
 */
final class Audioplayer_1587761793_fe713b7334$18 implements Runnable {
  final Audioplayer_1587761793_fe713b7334 outer;

  final AudioItem item;

  Audioplayer_1587761793_fe713b7334$18(Audioplayer_1587761793_fe713b7334 activity,
      AudioItem paramAudioItem) {
    outer = activity;
    item = paramAudioItem;
  }

  @Override
  public final void run() {

    this.outer.removeDialog(3);
    Audioplayer_1587761793_fe713b7334.clearTrackState(this.outer);
    // Views are refreshed before the fields are set here, unlike the track-info listener, which
    // refreshes after.
    Audioplayer_1587761793_fe713b7334.refreshTrackViews(this.outer);
    this.outer.infoTitle = item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = item.description;
    Audioplayer_1587761793_fe713b7334.applyTrackInfo(this.outer);
    this.outer.showInfoDialog = true;
    this.outer.showDialog(2);

  }
}
