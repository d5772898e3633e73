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
		activity.onShoutcastInfoLoaded(item, shoutcastInfo);
	}
	
	@Override
	public final void onStatus(String url, int errorCode) {
		// Only error codes -3 and -1 record the failing URL. Any other code is ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			activity.lastBad7Html = url;
		}
	}
}
