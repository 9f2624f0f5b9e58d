/* Stand-in for the Flurry analytics agent: Flurry's service cannot be had here, so events go nowhere. */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
    }
}
