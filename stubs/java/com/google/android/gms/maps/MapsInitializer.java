/* Stand-in for the Maps SDK's initializer: the stand-in map needs nothing set up. */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
