/*
 * Runs when a track-info lookup on Audio575723 fails. It closes progress dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev886230.app1016302;

import android.widget.Toast;

final class Audio575723_TrackInfoErrorRunnable implements Runnable {
	final Audio575723 activity;

	Audio575723_TrackInfoErrorRunnable(Audio575723 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first so it does not stay open behind the failure toast.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
