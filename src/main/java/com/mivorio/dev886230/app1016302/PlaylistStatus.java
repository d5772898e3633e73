/*
 * Lists the states a playlist manager reports while loading, expanding and saving, each with
 * in-progress, done, failed and cancelled forms.
 */
package com.mivorio.dev886230.app1016302;

/**
 * State of a playlist manager's last job. The names are stored in preferences and sent as extras,
 * and read back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Renaming or removing a constant makes valueOf throw on a name already stored in preferences
     * or extras.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
