package com.mivorio.dev886230.app1016302;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info for the track-info dialog. The screens keep the
 * running one in a raw InfoTask field to cancel it; a cancelled task reports nothing, because
 * AsyncTask then calls onCancelled instead of onPostExecute.
 */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {
}
