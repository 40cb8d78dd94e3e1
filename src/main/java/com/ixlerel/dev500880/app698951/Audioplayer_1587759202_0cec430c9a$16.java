package com.ixlerel.dev500880.app698951;

/**
 * Receives the track details of an audio item.
 */
final class Audioplayer_1587759202_0cec430c9a$16 implements TrackDetailsLoader.DetailsListener {
  final Audioplayer player;
  final AudioItem audioItem;

  Audioplayer_1587759202_0cec430c9a$16(Audioplayer player, AudioItem audioItem) {
    this.player = player;
    this.audioItem = audioItem;
  }

  @Override
  public final void onDetailsLoaded(TrackDetails details) {
    Audioplayer.applyTrackDetails(player, audioItem, details);
  }

  @Override
  public final void onDetailsError(String error, int responseCode) {
    // Only response codes -3 and -1 keep the error text; every other code is ignored here.
    if (responseCode == -3 || responseCode == -1)
      player.errorMessage = error;
  }
}
