/*
 * Hands out distinct int request codes from one process-wide counter that any thread may call.
 */
package com.mivorio.dev886230.app1016302;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call: PendingIntents that differ only in
 * extras would count as one.
 */
public final class IdGenerator {
    // Seeded from the clock, so a restarted process does not reuse the codes of live PendingIntents.
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    /**
     * Past Integer.MAX_VALUE the counter wraps to negative values and keeps going.
     */
    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
