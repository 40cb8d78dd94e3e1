package com.ixlerel.dev500880.app698951;

/**
 * Fills the outer activity's info fields for the given item and shows dialog 2 after dialog 3 is
 * removed.
 */
final class Audioplayer_1587760451_69f355b807$17 implements TrackInfoListener {

	final Audioplayer outer;
	final AudioItem item;

	Audioplayer_1587760451_69f355b807$17(Audioplayer audioplayer, AudioItem item) {
		this.outer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audioplayer.resetTrackState(this.outer);
		this.outer.trackName = this.item.title;
		// A null trackInfo leaves artist, album and genre empty, so no stale values from a previous
		// track remain.
		if (trackInfo != null) {
			this.outer.artistName = trackInfo.artist;
			this.outer.albumName = trackInfo.album;
			this.outer.genreName = trackInfo.genre;
		} else {
			this.outer.artistName = "";
			this.outer.albumName = "";
			this.outer.genreName = "";
		}
		this.outer.duration = "";
		this.outer.filePath = this.item.filePath;
		Audioplayer.prepareTrackDialog(this.outer);
		this.outer.infoLoaded = true;
		Audioplayer.refreshTrackDisplay(this.outer);
		this.outer.showDialog(2);
	}
}
