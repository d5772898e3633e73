/*
 * Static helpers: one returns the string resource id of the application label, and the other turns
 * any string id into text through the given context.
 */
package com.mivorio.dev886230.app1016302;

import android.content.Context;

/**
 * The app's title, for share texts that have nothing else to name.
 */
final class AppTitles {
    private AppTitles() {
    }

    /**
     * The string id of the app's label.
     */
    static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getTitle(Context context, int id) {
        return context.getString(id);
    }
}
