/* Stand-in for krux's external tracker: a tracker that the krux tracker hands its events to. */
package com.krux.android.adm.services;

import android.os.Bundle;

public abstract class BaseExternalTrackerController {
    protected abstract boolean handleFireEvent(String event, Bundle attributes);

    protected abstract boolean handleTrackPageView(String page, Bundle pageAttributes, Bundle userAttributes);
}
