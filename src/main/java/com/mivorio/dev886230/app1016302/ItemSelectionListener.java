/*
 * Passes loaded shoutcast data to the activity to show track info, and records the URL of a failed
 * metadata read or fetch in lastBad7Html.
 */
package com.mivorio.dev886230.app1016302;

final class ItemSelectionListener implements MetadataTask.ItemListener {
	final Audio575725 activity;
	final AudioItem item;

	ItemSelectionListener(Audio575725 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onStatus(String url, int errorCode) {
		// Only STATUS_NOT_READ and STATUS_NOT_FETCHED record the failing URL; others are ignored.
		if ((errorCode == MetadataTask.STATUS_NOT_READ) || (errorCode == MetadataTask.STATUS_NOT_FETCHED)) {
			activity.lastBad7Html = url;
		}
	}
}
