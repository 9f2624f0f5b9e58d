/*
 * Shows a map centred on a searched location with two markers, one for that location and one in a
 * different colour for a bus stop. onCreate reads the coordinates and stop title from intent
 * extras and holds them in fields. The asynchronous onMapReady callback then places the camera and
 * markers from those fields. Lifecycle calls are forwarded to the MapView.
 */
package com.velvovik.hkbus.view.stop;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velvovik.hkbus.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class StopsMapActivity extends Activity implements OnMapReadyCallback {

    Resources res;
    GoogleMap map;
    MapView map_view;
    ImageView button_back;

    /**
     * lat and lng are the searched location and camera centre, and stop_lat and stop_lng are the
     * stop. Any missing extra reads as 0.0.
     */
    double lat, lng, stop_lat, stop_lng;
    String stop_title;

    int default_zoom = 17;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stops_map);

        res = getResources();

        // Get location lat lng
        Bundle data = getIntent().getExtras();
        // The extras must be present, because getExtras returns null when the intent carries none.
        lat = data.getDouble("LAT");
        lng = data.getDouble("LNG");

        stop_lat = data.getDouble("STOP_LAT");
        stop_lng = data.getDouble("STOP_LNG");
        // Used as the stop marker's title.
        stop_title = data.getString("STOP_TITLE");

        map_view = (MapView) findViewById(R.id.map);
        // MapView needs the saved state and lifecycle calls, and getMapAsync later calls
        // onMapReady on this activity.
        map_view.onCreate(savedInstanceState);
        map_view.getMapAsync(this);
    }

    // Set up map
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(false);
        try {
            map.setMyLocationEnabled(false);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        MapsInitializer.initialize(this);

        // Add markers
        LatLng location = new LatLng(lat, lng);
        // The camera centres on the searched location, not the stop.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, default_zoom);
        map.moveCamera(cameraUpdate);

        // Marker for the searched location, titled with a string resource and in the default
        // colour.
        map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).title(res.getString(R.string.nearby_search_location)));
        // An azure marker sets the stop apart from the default-coloured location marker.
        map.addMarker(new MarkerOptions().position(new LatLng(stop_lat, stop_lng)).title(stop_title).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

        button_back = (ImageView) findViewById(R.id.button_back);
        // Attached inside onMapReady, so the back icon responds once the map has loaded. It acts
        // like the system back key.
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    // Additional codes for controlling map views
    @Override
    public void onResume() {
        // MapView's resume runs before super, while its destroy and low-memory calls run after
        // super.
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
