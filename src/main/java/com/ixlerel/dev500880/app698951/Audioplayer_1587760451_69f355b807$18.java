package com.ixlerel.dev500880.app698951;

/**
 * Shows dialog 2 with only the title and URL of the item, leaving every other info field empty.
 */
final class Audioplayer_1587760451_69f355b807$18 implements Runnable {

	final Audioplayer_1587760451_69f355b807 outer;
	final AudioItem item;

	Audioplayer_1587760451_69f355b807$18(Audioplayer_1587760451_69f355b807 audioplayer, AudioItem item) {
		this.outer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audioplayer_1587760451_69f355b807.access$5300(this.outer);
		Audioplayer_1587760451_69f355b807.access$5500(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoUrl = this.item.url;
		Audioplayer_1587760451_69f355b807.access$5100(this.outer);
		this.outer.showTrackInfo = true;
		this.outer.showDialog(2);
	}
}
