package com.ixlerel.dev500880.app698951;

/**
 * Shows the details dialog once the track info has arrived.
 */
final class Audioplayer_1587759202_0cec430c9a$17 implements TrackInfoListener {
  final Audioplayer_1587759202_0cec430c9a player;
  final AudioItem audioItem;

  Audioplayer_1587759202_0cec430c9a$17(Audioplayer_1587759202_0cec430c9a player, AudioItem audioItem) {
    this.player = player;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo details) {
    // 3: loading dialog
    player.removeDialog(3);
    player.stopDetailsProgress();

    player.detailsTitle = audioItem.title;
    // A null details object still opens the dialog, with artist, album and year left empty.
    if (details != null) {
      player.detailsArtist = details.artist;
      player.detailsAlbum = details.album;
      player.detailsYear = details.year;
    } else {
      player.detailsArtist = "";
      player.detailsAlbum = "";
      player.detailsYear = "";
    }
    player.detailsComment = "";
    player.detailsDescription = audioItem.description;

    player.refreshDetails();
    player.detailsShown = true;

    // The old dialog is cleared before showDialog(2), so the dialog is built again from the fields
    // set above.
    player.clearDetailsDialog();
    // 2: details dialog
    player.showDialog(2);
  }
}
