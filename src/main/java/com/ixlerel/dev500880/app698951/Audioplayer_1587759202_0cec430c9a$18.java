package com.ixlerel.dev500880.app698951;

/**
 * Fallback that shows the details dialog with only the title and description of the audio item,
 * leaving the other fields empty.
 */
final class Audioplayer_1587759202_0cec430c9a$18 implements Runnable {
  final Audioplayer player;
  final AudioItem audioItem;

  Audioplayer_1587759202_0cec430c9a$18(Audioplayer player, AudioItem audioItem) {
    this.player = player;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    // 3: loading dialog
    player.removeDialog(3);
    Audioplayer.resetTrackState(player);

    player.trackName = audioItem.title;

    player.artistName = "";
    player.albumName = "";
    player.genreName = "";
    player.duration = "";
    player.filePath = audioItem.description;

    Audioplayer.prepareTrackDialog(player);
    player.infoLoaded = true;
    Audioplayer.refreshTrackDisplay(player);

    // 2: details dialog
    player.showDialog(2);
  }
}
