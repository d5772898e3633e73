package com.mivorio.dev886230.app1016302;

/**
 * Keeps the item the lookup was started for, so the later result is shown against that item.
 */
final class Audio575723$16 implements MetadataTask.ItemListener {
	final Audio575723 this$0;
	final AudioItem val$item;

	Audio575723$16(Audio575723 audio575723, AudioItem audioItem) {
		this.this$0 = audio575723;
		this.val$item = audioItem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result) {
		this.this$0.showTrackInfo(this.val$item, result);
	}

	@Override
	public final void onStatus(String message, int status) {
		// Only remember the message for status -3 and -1
		switch(status) {
		case -3:
		case -1:
			this.this$0.lastBad7Html = message;
			break;
		}
	}
}
