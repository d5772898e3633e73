package com.mivorio.dev886230.app1016302;

final class Audio575723$17 implements TrackInfoCallback {
	final Audio575723 this$0;
	final AudioItem val$item;

	Audio575723$17(Audio575723 audio575723, AudioItem audioItem) {
		this.this$0 = audio575723;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.stopTrackTitleBlink();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null trackInfo blanks artist, album and year instead of keeping the previous track's
		// values.
		if(trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		// Views are refreshed only after every field is set. showingTrackInfo is set before dialog
		// 2 appears.
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.hideTrackInfoPanel();
		this.this$0.showDialog(2);
	}
}
