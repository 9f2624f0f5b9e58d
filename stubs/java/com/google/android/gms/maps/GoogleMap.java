/*
 * Stand-in for the Maps SDK's map. Google's map renderer cannot be had here: this map keeps its
 * camera and markers and writes them as text into the view that shows it.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final TextView display;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);

    GoogleMap(TextView display) {
        this.display = display;
        refresh();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Does nothing here, unlike the Maps SDK, which shows the device's location.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        refresh();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] marker = new Marker[1];
        marker[0] = new Marker(options, new Runnable() {
            @Override
            public void run() {
                markers.remove(marker[0]);
                refresh();
            }
        });
        markers.add(marker[0]);
        refresh();
        return marker[0];
    }

    private void refresh() {
        StringBuilder text = new StringBuilder("Map at " + camera.target.latitude + ", " + camera.target.longitude);
        for (Marker marker : markers) {
            text.append("\n• ").append(marker.getTitle()).append(" (")
                    .append(marker.getPosition().latitude).append(", ")
                    .append(marker.getPosition().longitude).append(")");
        }
        display.setText(text);
    }
}
