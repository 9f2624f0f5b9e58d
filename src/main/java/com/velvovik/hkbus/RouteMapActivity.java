/*
 * Opens a map of one bus route from stop arrays passed in the intent and marks every stop, using a
 * distinct icon for the selected ones. The camera starts at the midpoint of the first and last
 * stops, or zooms in on the stop when exactly one is selected. A "my location" marker is first
 * placed from the last known network fix. It is then kept current by fused location updates, which
 * are requested once the client connected in onStart reports onConnected. The client is
 * disconnected in onStop, and onResume reports a screen view to analytics.
 */
package com.velvovik.hkbus;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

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
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Displays a route on the Google Maps, highlighting the stop selected by the user
 *
 */
public class RouteMapActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * 12 shows the whole route; raised to 15 when a single stop is focused.
     */
    private int zoom_level = 12;
    private GoogleMap map;

    /**
     * Indices into the stop arrays, walked in ascending order by the marker loop; a lone -1 means
     * no stop is selected.
     */
    private int[] highlights;
    private String[] stop_names;
    /**
     * Parallel to stop_names: entry i of each array describes the same stop.
     */
    private double[] stop_lats;
    private double[] stop_lngs;

    GoogleApiClient gapi_client;
    LocationRequest location_request;

    /**
     * The one current-location marker, or null while no position is known; replaced on every
     * update.
     */
    private Marker my_location;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_route_map);

        Bundle input_data = getIntent().getExtras();

        // Display bus route on map (with starting point and destination)
        stop_names = input_data.getStringArray("STOP_NAMES");
        stop_lats = input_data.getDoubleArray("STOP_LATS");
        stop_lngs = input_data.getDoubleArray("STOP_LNGS");
        highlights = input_data.getIntArray("HIGHLIGHTS");

        // At least one stop is needed, since the first and last entries are read below.
        int num_stops = stop_names.length;

        // Midpoint of the two terminals, e.g. latitudes 22.30 and 22.40 give 22.35, so both ends
        // start in view.
        double init_geo_lat = (stop_lats[0] + stop_lats[num_stops - 1]) / 2;
        double init_geo_lng = (stop_lngs[0] + stop_lngs[num_stops - 1]) / 2;

        // Position and zoom on specific stop, if only one stop is selected by the user
        if (highlights.length == 1 && highlights[0] != -1) {
            init_geo_lat = stop_lats[highlights[0]];
            init_geo_lng = stop_lngs[highlights[0]];
            zoom_level = 15;
        }

        LatLng latlng = new LatLng(init_geo_lat, init_geo_lng);

        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        map = mapFragment.getMap();

        // Disable default "My Location" marker
        map.setMyLocationEnabled(false);

        // Position and zoom map
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom_level));

        // Cursor into highlights. It only advances when stop i matches the next entry, so the
        // highlights must be sorted ascending. For {2, 5}, stop 2 and then stop 5 get the
        // highlight icon, and all other stops get the normal icon.
        int hcount = 0;

        for (int i = 0; i < stop_names.length; i++) {
            double lat = stop_lats[i];
            double lng = stop_lngs[i];

            LatLng point = new LatLng(lat, lng);

            // Highlight selected stop by custom marker
            if (hcount < highlights.length && i == highlights[hcount]) {
                map.addMarker(new MarkerOptions().position(point)
                        .title(stop_names[i])
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_highlight)));
                hcount++;
            }
            else {
                map.addMarker(new MarkerOptions().position(point)
                        .title(stop_names[i])
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.stop_normal)));
            }
        }

        // Set map settings
        UiSettings mapSettings = map.getUiSettings();
        mapSettings.setCompassEnabled(true);
        mapSettings.setMapToolbarEnabled(false);
        mapSettings.setZoomControlsEnabled(true);
        mapSettings.setMyLocationButtonEnabled(false);

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Location loc;
        // Gives an immediate position before live updates arrive; may be null, in which case no
        // marker is drawn yet.
        loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (loc != null) {
            my_location = map.addMarker(new MarkerOptions().position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                    .title(this.getResources().getString(R.string.route_my_location))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.current_location)));
        }

        // Only builds the client; connecting happens in onStart, and location requests start in
        // onConnected.
        buildGoogleApiClient();
    }

    protected synchronized void buildGoogleApiClient() {

        gapi_client = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connect each time the activity becomes visible, paired with the disconnect in onStop.
        if (gapi_client != null)
            gapi_client.connect();
    }

    @Override
    protected void onStop() {
        if (gapi_client != null)
            gapi_client.disconnect();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records a "Route Map" screen view each time the activity resumes.
        Tracker t = ((MainApplication) getApplicationContext()).getTracker();
        t.setScreenName("Route Map");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

    @Override
    public void onConnected(Bundle arg0) {
        // Asks for high-accuracy fixes at the shared update interval; each fix is delivered to
        // onLocationChanged because this activity is the listener.
        location_request = LocationRequest.create();
        location_request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        location_request.setInterval(LocationUtils.UPDATE_INTERVAL_IN_MILLISECONDS);

        LocationServices.FusedLocationApi.requestLocationUpdates(gapi_client, location_request, this);
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }

    // Update current location
    @Override
    public void onLocationChanged(Location loc) {

        // The old marker is removed first, so at most one location marker exists.
        if (my_location != null) {
            my_location.remove();
            my_location = null;
        }

        if (loc != null) {
            my_location = map.addMarker(new MarkerOptions().position(new LatLng(loc.getLatitude(), loc.getLongitude()))
                .title(this.getResources().getString(R.string.route_my_location))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.current_location)));
        }
    }

}
