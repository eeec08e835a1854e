/*
 * A Robolectric shadow of SystemClock that replaces only sleep, inheriting everything else from
 * ShadowPausedSystemClock.
 */
package com.jalderel.WJdiagFree;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * SystemClock.sleep as on a device: the calling thread really pauses, and Robolectric's clock
 * moves on by the same time, so the workers' polling loops and time limits run at their real pace.
 */
@Implements(SystemClock.class)
public class ShadowRealSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // An interrupted sleep ends early but still advances the clock by the full millis.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }
}
