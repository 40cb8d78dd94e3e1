package com.ixlerel.dev500880.app698951;

/**
 * Shows the details dialog once the track info has arrived.
 */
final class Audioplayer_1587759202_0cec430c9a$17 implements TrackInfoListener {
  final Audioplayer player;
  final AudioItem audioItem;

  Audioplayer_1587759202_0cec430c9a$17(Audioplayer player, AudioItem audioItem) {
    this.player = player;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo details) {
    // 3: loading dialog
    player.removeDialog(3);
    Audioplayer.resetTrackState(player);

    player.trackName = audioItem.title;
    // A null details object still opens the dialog, with artist, album and genre left empty.
    if (details != null) {
      player.artistName = details.artist;
      player.albumName = details.album;
      player.genreName = details.genre;
    } else {
      player.artistName = "";
      player.albumName = "";
      player.genreName = "";
    }
    player.duration = "";
    player.filePath = audioItem.description;

    Audioplayer.prepareTrackDialog(player);
    player.infoLoaded = true;

    // The screen shows the chosen track before showDialog(2).
    Audioplayer.refreshTrackDisplay(player);
    // 2: details dialog
    player.showDialog(2);
  }
}
