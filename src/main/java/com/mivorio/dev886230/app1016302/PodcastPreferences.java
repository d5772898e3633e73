/*
 * Answers playback-preference questions with fixed values; the context parameter is not read, and
 * the private constructor keeps the class from being instantiated.
 */
package com.mivorio.dev886230.app1016302;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** No screen offers a choice of player, so it is always the one type there is. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
