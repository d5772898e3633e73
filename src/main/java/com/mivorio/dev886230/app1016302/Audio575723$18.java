package com.mivorio.dev886230.app1016302;

/**
 * Shows the same fields as a null trackInfo in Audio575723$17, but hides the panel before setting
 * them.
 */
final class Audio575723$18 implements Runnable {
	final Audio575723 this$0;
	final AudioItem val$item;

	Audio575723$18(Audio575723 audio575723, AudioItem audioItem) {
		this.this$0 = audio575723;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.stopTrackTitleBlink();
		this.this$0.hideTrackInfoPanel();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
