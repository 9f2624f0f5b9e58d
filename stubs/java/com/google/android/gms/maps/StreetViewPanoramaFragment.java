/* Stand-in for the Maps SDK's street view fragment: a plain view that the stand-in panorama writes into. */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class StreetViewPanoramaFragment extends Fragment {
    private StreetViewPanorama panorama;

    /**
     * Returns a plain text view with a colored background, where the real fragment shows street
     * view imagery.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return panorama().display();
    }

    private StreetViewPanorama panorama() {
        if (panorama == null) {
            TextView display = new TextView(getActivity());
            display.setBackgroundColor(Color.rgb(187, 222, 251));
            display.setTextColor(Color.BLACK);
            panorama = new StreetViewPanorama(display);
        }
        return panorama;
    }

    public void getStreetViewPanoramaAsync(final OnStreetViewPanoramaReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onStreetViewPanoramaReady(panorama());
            }
        });
    }
}
