/*
 * Ends a failed track-info lookup on an Audio575720 screen by closing progress dialog 3 and
 * showing a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev886230.app1016302;

import android.widget.Toast;

final class Audio575720_TrackInfoErrorRunnable implements Runnable {

    final Audio575720 activity;

    Audio575720_TrackInfoErrorRunnable(Audio575720 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 before the failure toast appears.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
