/*
 * Shows a route's stops as markers on a map and keeps one marker at the user's position. onCreate
 * reads parallel stop arrays and highlight indexes from the intent extras, works out the starting
 * camera centre and zoom, then asks the fragment for the map asynchronously. onMapReady places the
 * camera and stop markers, adds a marker at the last network location if one exists, then builds
 * and connects the API client. Once connected, high-accuracy fused updates flow to
 * onLocationChanged, which swaps the single marker held in my_location. onStart and onStop connect
 * and disconnect the client only after onMapReady has created it.
 */
package com.velvovik.hkbus.view.route;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.utilities.LocationUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class RouteMapActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, OnMapReadyCallback {

    /**
     * Street-level zoom of 15 replaces this when a single stop is the focus.
     */
    private int zoom_level = 12;
    double init_geo_lat = 0.0;
    double init_geo_lng = 0.0;
    private double[] stop_lats;
    private double[] stop_lngs;
    private String[] stop_names;
    /**
     * Indexes of stops drawn with the highlight icon; onMapReady matches them in one forward pass,
     * so only an ascending list is matched in full. A lone -1 means no stop is in focus.
     */
    private int[] highlights;

    private GoogleMap map;
    /**
     * At most one user-position marker exists at a time; null when none is shown.
     */
    private Marker my_location;
    GoogleApiClient gapi_client;
    LocationRequest location_request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_map);

        // Get arguments
        Bundle input_data = getIntent().getExtras();
        // The arrays are indexed by stop position and must be the same length; stop_names sets the
        // count, and at least one stop is needed for the centre computed below.
        stop_names  = input_data.getStringArray("STOP_NAMES");
        stop_lats   = input_data.getDoubleArray("STOP_LATS");
        stop_lngs   = input_data.getDoubleArray("STOP_LNGS");
        highlights  = input_data.getIntArray("HIGHLIGHTS");

        // Set the initial camera position
        // By default, it centres between the first and the last stop
        int num_stops = stop_names.length;
        // Midpoint of the first and last stop only, not of all stops: first latitude 22.30 and
        // last 22.40 give 22.35.
        init_geo_lat = (stop_lats[0] + stop_lats[num_stops - 1]) / 2.0;
        init_geo_lng = (stop_lngs[0] + stop_lngs[num_stops - 1]) / 2.0;
        // If HIGHLIGHTS input is valid, i.e. the focus is a single stop, move to that stop
        if (highlights.length == 1 && highlights[0] != -1) {
            init_geo_lat = stop_lats[highlights[0]];
            init_geo_lng = stop_lngs[highlights[0]];
            zoom_level = 15;
        }

        // Get map
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // onMapReady reads the centre, zoom and arrays set above, so they must be ready before the
        // map arrives.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        try {
            // The built-in position layer stays off because the user's position is drawn as an
            // ordinary marker instead; the exception arises when location permission is not
            // granted.
            map.setMyLocationEnabled(false);
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }

        // Move to the initial camera position
        LatLng latlng = new LatLng(init_geo_lat, init_geo_lng);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom_level));

        // Add stops
        int hcount = 0;
        for (int i = 0; i < stop_names.length; i++) {
            final double lat = stop_lats[i];
            final double lng = stop_lngs[i];
            final LatLng point = new LatLng(lat, lng);
            // hcount advances only on a match. With highlights {2, 5}, stop 2 matches and hcount
            // becomes 1, stop 5 matches and it becomes 2, and the bounds check then stops further
            // comparisons. A -1 never equals an index, so every stop gets the normal icon.
            if ((hcount < highlights.length) && (i == highlights[hcount])) {
                map.addMarker(new MarkerOptions()
                        .position(point)
                        .title(stop_names[i])
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_highlight)));
                ++hcount;
            }
            else {
                map.addMarker(new MarkerOptions()
                        .position(point)
                        .title(stop_names[i])
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_normal)));
            }
        }

        // Settings of the map
        UiSettings settings = map.getUiSettings();
        settings.setCompassEnabled(true);
        settings.setMapToolbarEnabled(false);
        settings.setZoomControlsEnabled(true);
        // My location button
        settings.setMyLocationButtonEnabled(false);

        // User location
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // The cached network fix gives an immediate marker before the first fused update
            // arrives; it is null when no fix is cached.
            Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc != null) {
                my_location = map.addMarker(new MarkerOptions()
                        .position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                        .title(getResources().getString(R.string.route_my_location))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.current_location)));
            }
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }

        // Built only once the map exists, because onLocationChanged draws on map. onStart and
        // onStop skip the client while it is null, so the first connect happens here, the
        // activity having started by now.
        buildGoogleApiClient();
        gapi_client.connect();
    }

    /**
     * Registers this activity for both connection outcomes and for the fused location API; calling
     * connect is left to the caller.
     */
    protected synchronized void buildGoogleApiClient() {
        gapi_client = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    protected void onStart() {
        super.onStart();
        // The client is still null when the activity first starts, because it is only created once
        // the map is ready.
        if (gapi_client != null) {
            gapi_client.connect();
        }
    }

    protected void onStop() {
        if (gapi_client != null) {
            gapi_client.disconnect();
        }
        super.onStop();
    }

    // Google Analytics
    @Override
    public void onResume() {
        super.onResume();

        Tracker t = ((MainApplication)getApplicationContext()).getTracker();
        t.setScreenName("Route Map");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    // ConnectionCallbacks
    @Override
    public void onConnected(Bundle connectionHint) {
        location_request = LocationRequest.create();
        location_request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The update interval comes from a shared constant in LocationUtils.
        location_request.setInterval(LocationUtils.UPDATE_INTERVAL_IN_MILLISECONDS);
        try {
            // Updates are delivered to onLocationChanged on this activity; a missing permission
            // surfaces as the caught SecurityException and no updates arrive.
            LocationServices.FusedLocationApi.requestLocationUpdates(gapi_client, location_request, this);
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {}

    @Override
    public void onConnectionFailed(ConnectionResult result) {}

    // LocationListener
    @Override
    public void onLocationChanged(Location loc) {
        // Remove existing location if any
        if (my_location != null) {
            // The old marker is removed first so that only one position marker is ever on the map.
            my_location.remove();
            my_location = null;
        }

        // Add new location if available
        if (loc != null) {
            my_location = map.addMarker(new MarkerOptions()
                    .position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                    .title(getResources().getString(R.string.route_my_location))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.current_location)));
        }
    }
}
