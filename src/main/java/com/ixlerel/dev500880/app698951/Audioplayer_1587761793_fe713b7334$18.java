package com.ixlerel.dev500880.app698951;

/**
 * Opens the info dialog from the item's own title and description, with the other fields blank.
 */
final class Audioplayer_1587761793_fe713b7334$18 implements Runnable {
  final Audioplayer outer;

  final AudioItem item;

  Audioplayer_1587761793_fe713b7334$18(Audioplayer activity,
      AudioItem paramAudioItem) {
    outer = activity;
    item = paramAudioItem;
  }

  @Override
  public final void run() {

    this.outer.removeDialog(3);
    Audioplayer.resetTrackState(this.outer);
    this.outer.trackName = item.title;
    this.outer.artistName = "";
    this.outer.albumName = "";
    this.outer.genreName = "";
    this.outer.duration = "";
    this.outer.filePath = item.description;
    Audioplayer.prepareTrackDialog(this.outer);
    this.outer.infoLoaded = true;
    Audioplayer.refreshTrackDisplay(this.outer);
    this.outer.showDialog(2);

  }
}
