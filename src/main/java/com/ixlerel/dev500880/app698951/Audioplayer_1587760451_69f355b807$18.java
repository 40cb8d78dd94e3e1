package com.ixlerel.dev500880.app698951;

/**
 * Shows dialog 2 with only the title and file of the item, leaving every other info field empty.
 */
final class Audioplayer_1587760451_69f355b807$18 implements Runnable {

	final Audioplayer outer;
	final AudioItem item;

	Audioplayer_1587760451_69f355b807$18(Audioplayer audioplayer, AudioItem item) {
		this.outer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audioplayer.resetTrackState(this.outer);
		this.outer.trackName = this.item.title;
		this.outer.artistName = "";
		this.outer.albumName = "";
		this.outer.genreName = "";
		this.outer.duration = "";
		this.outer.filePath = this.item.filePath;
		Audioplayer.prepareTrackDialog(this.outer);
		this.outer.infoLoaded = true;
		Audioplayer.refreshTrackDisplay(this.outer);
		this.outer.showDialog(2);
	}
}
