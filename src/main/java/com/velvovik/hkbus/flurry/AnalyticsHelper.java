package com.velvovik.hkbus.flurry;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Sends app events to Flurry analytics.
 */
public class AnalyticsHelper {

    /**
     * params may be null for an event without parameters; a timed event is ended by Flurry.
     */
    public static void logEvent(String event, Map<String, String> params, boolean timed) {
        FlurryAgent.logEvent(event, params, timed);
    }
}
