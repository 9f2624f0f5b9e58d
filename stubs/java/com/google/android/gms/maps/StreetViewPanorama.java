/* Stand-in for the Maps SDK's street view panorama: there is no imagery here, so it names the point it shows. */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewPanorama {
    private final TextView display;

    StreetViewPanorama(TextView display) {
        this.display = display;
    }

    TextView display() {
        return display;
    }

    public void setPosition(LatLng position) {
        display.setText("Street view at " + position.latitude + ", " + position.longitude);
    }
}
