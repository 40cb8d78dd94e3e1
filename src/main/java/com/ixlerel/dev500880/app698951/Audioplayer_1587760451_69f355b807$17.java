package com.ixlerel.dev500880.app698951;

/**
 * Fills the outer activity's info fields for the given item and shows dialog 2 after dialog 3 is
 * removed.
 */
final class Audioplayer_1587760451_69f355b807$17 implements TrackInfoListener {

	final Audioplayer_1587760451_69f355b807 outer;
	final AudioItem item;

	Audioplayer_1587760451_69f355b807$17(Audioplayer_1587760451_69f355b807 audioplayer, AudioItem item) {
		this.outer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audioplayer_1587760451_69f355b807.access$5300(this.outer);
		this.outer.infoTitle = this.item.title;
		// A null trackInfo leaves artist, album and year empty, so no stale values from a previous
		// track remain.
		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoYear = trackInfo.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoUrl = this.item.url;
		Audioplayer_1587760451_69f355b807.access$5100(this.outer);
		this.outer.showTrackInfo = true;
		Audioplayer_1587760451_69f355b807.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
