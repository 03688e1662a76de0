package com.telteno.common.lang;

import java.util.concurrent.TimeUnit;

public abstract class ThreadUtils {

    /**
     * Sleeps the whole time even when interrupted, then sets the interrupt flag again if it was
     * interrupted.
     */
    public static void sleepWithoutInterruption(long millis) {
        boolean interrupted = false;
        // The deadline is fixed once, so interruptions never stretch the total wait; nanoTime is
        // used because it does not jump like the wall clock.
        final long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        // Zero or negative millis skips the loop.
        for (long left = end - System.nanoTime(); left > 0; left = end - System.nanoTime()) {
            try {
                TimeUnit.NANOSECONDS.sleep(left);
            } catch (InterruptedException e) {
                // The exception clears the flag, so it is restored after the full wait.
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
