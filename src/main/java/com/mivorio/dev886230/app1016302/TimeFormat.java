/*
 * Integer-divides milliseconds to whole seconds, dropping any remainder, and picks the long or
 * short pattern at the one-hour mark.
 */
package com.mivorio.dev886230.app1016302;

import java.util.Locale;

/**
 * Track times as the screens show them: m:ss, or h:mm:ss from one hour up.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        // Example: 3725000 ms is 3725 s, giving "1:02:05"; 59999 ms is 59 s, giving "0:59".
        if (seconds >= 3600) {
            // Locale.US keeps the digits ASCII on every device.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
