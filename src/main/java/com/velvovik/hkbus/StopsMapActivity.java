/*
 * Shows a searched location and one nearby stop on an embedded map, each with its own marker. The
 * camera centres on the searched point at zoom 17, and the stop gets an azure marker titled from
 * the intent. The MapView is created with the activity's saved state, and its resume, destroy and
 * low-memory events are forwarded from the matching activity callbacks.
 */
package com.velvovik.hkbus;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Activity that displays a stop close to an auto-completed location on Google Maps
 *
 */
public class StopsMapActivity extends Activity {

    /**
     * A MapView, unlike a map fragment, only works if the activity passes its lifecycle calls on
     * to it.
     */
    MapView map_view;
    GoogleMap map;

    ImageView button_back;

    Resources res;

    double lat;
    double lng;
    double stop_lat;
    double stop_lng;
    String stop_title;

    /**
     * Street-level zoom so the searched point and a nearby stop fit on screen together.
     */
    int default_zoom = 17;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate view
        setContentView(R.layout.activity_stops_map);

        res = this.getResources();

        Bundle input_data = getIntent().getExtras();

        lat = input_data.getDouble("LAT");
        lng = input_data.getDouble("LNG");
        stop_lat = input_data.getDouble("STOP_LAT");
        stop_lng = input_data.getDouble("STOP_LNG");
        stop_title = input_data.getString("STOP_TITLE");

        map_view = (MapView) findViewById(R.id.map);
        // Must be forwarded before the map is read.
        map_view.onCreate(savedInstanceState);

        map = map_view.getMap();

        // Hide "My Location" button
        UiSettings mapSettings = map.getUiSettings();
        mapSettings.setMyLocationButtonEnabled(false);

        // Disable "my location" marker
        map.setMyLocationEnabled(false);

        // Run before BitmapDescriptorFactory is used for the stop icon below.
        MapsInitializer.initialize(this);

        // Set map display position
        LatLng location = new LatLng(lat, lng);
        // Centred on the searched location rather than the stop.
        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(location, default_zoom);

        map.moveCamera(center);

        // Add marker to auto-complete location
        map.addMarker(new MarkerOptions().position(new LatLng(lat, lng))
                .title(res.getString(R.string.nearby_search_location)));

        // Display stop on map
        map.addMarker(new MarkerOptions().position(new LatLng(stop_lat, stop_lng))
                .title(stop_title)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

        // Back button
        button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        // The view resumes before the activity's own resume, and in onDestroy it is torn down
        // after it.
        map_view.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        map_view.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        map_view.onLowMemory();
    }

}
