/*
 * Lets the user choose a home location by panning a map and pressing a confirm button. When the
 * map is ready, the camera starts at the saved home, or else at the last stored user location, or
 * else at fixed default coordinates. The button takes the map centre, and a background task turns
 * it into an address string. saveHomeLocation then stores that address in preferences and sends it
 * to the server. On a successful reply a dialog appears, and its button closes the activity.
 * Lifecycle calls are forwarded to the MapView so it stays in step with the activity.
 */
package com.velvovik.hkbus.view.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.object.HomeLocation;
import com.velvovik.hkbus.utilities.HttpGetRequest;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HomeLocationActivity extends Activity implements OnMapReadyCallback {

    /**
     * Set in onMapReady, which is also where the confirm button's listener is attached, so the
     * listener never runs before the map exists.
     */
    GoogleMap map;
    MapView map_view;
    UserPreferences pref;

    /**
     * Copy of the last saved address, read by the server success callback to build its message.
     */
    String home_address;

    /**
     * Zoom level for the starting camera. The default coordinates below are used only when no home
     * is saved and the stored user latitude is not above zero.
     */
    int default_zoom = 15;
    double default_lat = 22.299702, default_lng = 114.172028;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_location);

        // User preferences
        pref = new UserPreferences(this);

        map_view = (MapView) findViewById(R.id.map);
        // MapView needs the activity's saved state and lifecycle calls, and getMapAsync later
        // calls onMapReady on this activity.
        map_view.onCreate(savedInstanceState);
        map_view.getMapAsync(this);
    }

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

        // Move camera to saved home, last user location or default location
        double lat, lng;

        HomeLocation home = pref.getHomeLocation();
        if (home == null) {
            LatLng l = pref.getUserLocation();
            // A stored user location counts only when its latitude is above zero. A zero or
            // negative latitude falls back to the defaults.
            if (l.latitude > 0) {
                lat = l.latitude;
                lng = l.longitude;
            } else {
                lat = default_lat;
                lng = default_lng;
            }
        } else {
            lat = home.lat;
            lng = home.lng;
        }

        LatLng location = new LatLng(lat, lng);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, default_zoom);
        map.moveCamera(cameraUpdate);

        // Confirm Button
        Button map_search_button = (Button) findViewById(R.id.map_search_button);
        map_search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera target is the centre of the visible map, so the home is wherever the
                // user panned to, not a tapped point.
                LatLng location = map.getCameraPosition().target;

                // Latitude and longitude are passed in this order and read back as parameters[0]
                // and parameters[1].
                new GetAddressTask().execute(location.latitude, location.longitude);
            }
        });
    }

    // Get address from lat lng information
    private class GetAddressTask extends AsyncTask<Double, Void, Void> {
        ProgressDialog pdialog;
        /**
         * Stays null if geocoding throws, and onPostExecute treats that the same as an empty
         * result.
         */
        List<Address> addresses = null;

        /**
         * Kept on the task so onPostExecute can fall back to the raw coordinates.
         */
        private double geo_lat, geo_lng;

        // Show progress dialog
        @Override
        protected void onPreExecute() {
            pdialog = new ProgressDialog(HomeLocationActivity.this);
            pdialog.setTitle(null);
            pdialog.setMessage(getResources().getString(R.string.map_search_get_address));
            // Not cancelable, so the user cannot interact until onPostExecute dismisses it.
            pdialog.setCancelable(false);
            pdialog.show();
        }
        @Override
        protected Void doInBackground(Double... parameters) {
            geo_lat = parameters[0];
            geo_lng = parameters[1];

            // Get address
            Geocoder geocoder = new Geocoder(HomeLocationActivity.this, Locale.getDefault());
            try {
                // Asks for at most one result, and only that first address is used.
                addresses = geocoder.getFromLocation(geo_lat, geo_lng, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            String address = "";

            // Put address array together
            if (addresses != null && addresses.size() > 0) {
                // The loop has no end condition of its own. Lines are read from index 0 until
                // getAddressLine returns null, each followed by a space, so lines "A" and "B" give
                // "A B ".
                for (int i = 0; ; i++) {
                    String temp = addresses.get(0).getAddressLine(i);
                    if (temp != null) {
                        address += temp + " ";
                    } else {
                        break;
                    }
                }

                // When the joined address begins with the given prefix, every occurrence of that
                // prefix plus a space is removed.
                address = address.startsWith("香港") ? address.replace("香港 ", "") : address;
            } else {
                // Without an address, the coordinates become the label, rounded to three decimals:
                // 22.2997 and 114.17203 give "22.300, 114.172".
                address = String.format("%.3f", geo_lat) + ", " + String.format("%.3f", geo_lng);
            }

            // Dismissed before saving, so the progress dialog does not stay up under the
            // confirmation dialog that saving may show.
            if (pdialog != null && pdialog.isShowing())
                pdialog.dismiss();

            // Save Home Location
            saveHomeLocation(address, geo_lat, geo_lng);
        }
    }

    /**
     * Stores the home locally first, so the local copy is kept whatever the server replies. Then
     * it sends address, lat and lng as string parameters.
     */
    private void saveHomeLocation(String address, double lat, double lng) {
        // Save to local preferences
        pref.setHomeLocation(address, lat, lng);

        // Send request to server
        Map<String, String> params = new HashMap<>();
        params.put("address", address);
        // Double.toString keeps full precision, unlike the three-decimal label.
        params.put("lat", Double.toString(lat));
        params.put("lng", Double.toString(lng));

        home_address = address;
        HttpGetRequest task = new HttpGetRequest(this, "https://api.example/api/user/update_address", params);
        task.setOnFinishListener(new HttpGetRequest.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                // Show message
                String message = getResources().getString(R.string.set_home_location_successful, home_address);
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeLocationActivity.this);
                builder.setMessage(message)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // The activity closes only after a successful server reply and the
                            // user's confirmation.
                            HomeLocationActivity.this.finish();
                        }
                    });

                AlertDialog d = builder.create();
                d.show();
            }

            // A failed request shows nothing and leaves the activity open, and the local save has
            // already happened.
            @Override
            public void onFailed(String result) {
            }
        });
        task.execute();
    }

    // Additional codes for controlling map views
    @Override
    public void onResume() {
        // MapView's resume runs before super, while its pause, destroy and low-memory calls run
        // after super.
        map_view.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        map_view.onPause();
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
