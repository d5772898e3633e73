/*
 * Fills the Audio575723 track-info fields from a tag lookup result for one AudioItem, then swaps
 * progress dialog 3 for info dialog 2. Title and description always come from the item, and the
 * shoutcast text is always cleared.
 */
package com.mivorio.dev886230.app1016302;

final class Audio575723_TrackInfoCallback implements TrackInfoCallback {
	final Audio575723 activity;
	final AudioItem item;

	Audio575723_TrackInfoCallback(Audio575723 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog and the time blink are stopped before any field changes, so nothing
		// in this path still reads as a running lookup.
		this.activity.removeDialog(3);
		this.activity.stopTimeBlink();
		this.activity.trackInfoTitle = this.item.title;
		// A null trackInfo blanks artist, album and year instead of keeping the previous track's
		// values.
		if(trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// A tag lookup carries no station metadata, so the shoutcast section is emptied and hidden
		// in the dialog.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Views are refreshed only after every field is set. showingTrackInfo is set before dialog
		// 2 appears.
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.endTrackInfoFetch();
		this.activity.showDialog(2);
	}
}
