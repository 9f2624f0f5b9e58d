package com.velvovik.hkbus.utilities;

/*
 * Defines app-wide constants
 */
public final class LocationUtils {
    // Debugging tag for the application
    public static final String APPTAG = "HKBus+";
    /**
     * A new empty instance, distinct from the literal "", so == against "" is false. Compare it
     * with equals or isEmpty.
     */
    public static final String EMPTY_STRING = new String();

    /**
     * Used as a saved key, so changing its text loses values already stored under the old key.
     */
    public static final String KEY_UPDATES_REQUESTED = "KEY_UPDATES_REQUESTED";
    // Constants for location update parameters
    // Milliseconds per second
    public static final int MILLISECONDS_PER_SECOND = 1000;

    // The update interval
    public static final int UPDATE_INTERVAL_IN_SECONDS = 10;

    // A fast interval ceiling
    public static final int FAST_CEILING_IN_SECONDS = 1;

    // Update interval in milliseconds
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

    // A fast ceiling of update intervals
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;

    // Shared preferences file name used for location updates
    public static final String SHARED_PREFERENCES = "HKBus.Location";

    // Request code for resolving connection failures
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
}
