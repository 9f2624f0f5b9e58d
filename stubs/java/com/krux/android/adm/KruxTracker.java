/* Stand-in for krux's tracker: krux's analytics service cannot be had here, so page views go nowhere. */
package com.krux.android.adm;

import android.content.Context;
import android.os.Bundle;

import com.krux.android.adm.services.BaseExternalTrackerController;

public class KruxTracker {

    public KruxTracker(Context context, String configId, boolean debug) {
    }

    public void addTracker(BaseExternalTrackerController tracker) {
    }

    public void trackPageView(String page, Bundle pageAttributes, Bundle userAttributes) {
    }
}
