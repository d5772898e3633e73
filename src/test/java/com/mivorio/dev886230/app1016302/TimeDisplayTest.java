/*
 * Checks TimeFormat's text for millisecond counts, and that BlinkController calls its tick action
 * on the main looper only while it is started.
 */
package com.mivorio.dev886230.app1016302;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The screens' time labels and the blink of the time while paused. */
@RunWith(RobolectricTestRunner.class)
public class TimeDisplayTest {
    @Test
    public void timesReadMinutesAndSecondsAndHoursFromOneHourUp() {
        assertEquals("0:00", TimeFormat.format(0));
        // 65_999 ms is 65.999 s and shows as 1:05, so the leftover milliseconds are dropped rather
        // than rounded up.
        assertEquals("1:05", TimeFormat.format(65_999));
        assertEquals("59:59", TimeFormat.format(3_599_000));
        // 3_723_000 ms is 1 h 2 min 3 s, so an hour field appears and the minutes get two digits.
        assertEquals("1:02:03", TimeFormat.format(3_723_000));
    }

    @Test
    public void blinkStartedTwiceTicksOnceAtATimeUntilStopped() {
        int[] ticks = {0};
        BlinkController blink = new BlinkController(() -> ticks[0]++);
        blink.start();
        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The second start must not begin a second series of ticks, and stop must end the only
        // one.
        assertEquals(3, ticks[0]);
        blink.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks[0]);
    }
}
