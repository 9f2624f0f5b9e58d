/* Stand-in for the elmefen ad SDK's frequency cap: with no ads here nothing is counted. */
package com.elmefen;

import android.content.Context;

public class FrequencyCapHandler {
    public static void update(Context context, String sid, String bannerId, int duration) {
    }
}
