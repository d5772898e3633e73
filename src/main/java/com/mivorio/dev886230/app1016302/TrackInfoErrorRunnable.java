/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev886230.app1016302;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio575725 activity;
        
	TrackInfoErrorRunnable(Audio575725 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
