package com.velvovik.hkbus;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's clock (robolectric.properties puts it in place of Robolectric's): SystemClock.sleep
 * waits as on a device, where Robolectric's only moves its clock on, which would let a thread that
 * sleeps between its reports spin.
 */
@Implements(SystemClock.class)
public class HostSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
