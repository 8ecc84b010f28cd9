/*
 * Holds one partial wake lock in a static field that every caller shares. The lock keeps the CPU
 * running, though the screen may turn off, from acquire until release. The lock has no timeout, so
 * each acquire must be matched by a release.
 */
package com.jalsarex.app.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake while a push message is handled.
 */
public abstract class WakeLocker {

    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        // Dropping any earlier lock first means at most one lock is ever held, even when acquire
        // is called twice in a row.
        release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jalsarex:push");
        wakeLock.acquire();
    }

    public static void release() {
        // Releasing a lock that is not held would throw, so release can be called when nothing is
        // held; in that case it only clears the field.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
