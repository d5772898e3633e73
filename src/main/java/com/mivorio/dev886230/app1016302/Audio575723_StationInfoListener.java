/*
 * Passes the result of a station metadata lookup back to Audio575723 together with the item it
 * belongs to. For two failure statuses it records the uri in lastBad7Html instead.
 */
package com.mivorio.dev886230.app1016302;

/**
 * Keeps the item the lookup was started for, so the later result is shown against that item.
 */
final class Audio575723_StationInfoListener implements MetadataTask.ItemListener {
	final Audio575723 activity;
	final AudioItem item;

	Audio575723_StationInfoListener(Audio575723 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onStatus(String uri, int status) {
		// Only remember the uri for STATUS_NOT_READ and STATUS_NOT_FETCHED
		switch(status) {
		case MetadataTask.STATUS_NOT_READ:
		case MetadataTask.STATUS_NOT_FETCHED:
			// Every other status falls through the switch and leaves lastBad7Html unchanged.
			this.activity.lastBad7Html = uri;
			break;
		}
	}
}
