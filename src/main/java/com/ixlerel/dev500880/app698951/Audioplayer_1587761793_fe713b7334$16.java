package com.ixlerel.dev500880.app698951;

/**
 * Forwards loaded track details to the activity and keeps only some status messages.
 */
final class Audioplayer_1587761793_fe713b7334$16 implements TrackDetailsLoader.DetailsListener {
  final Audioplayer outer;

  final AudioItem item;

  Audioplayer_1587761793_fe713b7334$16(Audioplayer activity,
      AudioItem paramAudioItem) {
    outer = activity;
    item = paramAudioItem;
  }

  @Override
  public final void onDetailsLoaded(TrackDetails paramTrackDetails) {

    Audioplayer.applyTrackDetails(this.outer, this.item, paramTrackDetails);

  }

  @Override
  public final void onDetailsError(String paramString, int paramInt) {

    // Only codes -3 and -1 replace the activity's message; all other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.errorMessage = paramString;

  }
}
