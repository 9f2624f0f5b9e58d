/*
 * Lets the user pick a point by panning a map. The camera starts at the passed coordinates when
 * SET_LOCATION is true, and otherwise at the last user location in preferences. The search button
 * is wired only once the map is ready. It reverse-geocodes the camera centre on a background task,
 * then returns the address text and coordinates to the caller as RESULT_OK and finishes. The
 * MapView is forwarded this activity's lifecycle calls.
 */
package com.velvovik.hkbus.view.route;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapSearchActivity extends Activity implements OnMapReadyCallback {

    MapView map_view;
    GoogleMap map;
    int default_zoom = 15;

    boolean set_location = false;
    /**
     * -1 marks coordinates that were not passed; they are only used when set_location is true.
     */
    double lat = -1, lng = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_search);

        // retrieve the location
        Bundle data = getIntent().getExtras();
        if (data != null) {
            set_location = data.getBoolean("SET_LOCATION", false);
            lat = data.getDouble("LAT", -1);
            lng = data.getDouble("LNG", -1);
        }

        // setup the map
        map_view = (MapView)findViewById(R.id.map);
        map_view.onCreate(savedInstanceState);
        // onMapReady runs later, and map stays null until then, so the search button is wired only
        // inside that callback.
        map_view.getMapAsync(this);
    }

    public void onMapReady(GoogleMap googleMap) {
        // hide the my location button
        map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(false);  // hide "my location" button
        try {
            map.setMyLocationEnabled(false);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // required by maps function
        MapsInitializer.initialize(this);

        LatLng location;
        if (set_location) {
            location = new LatLng(lat, lng);
        } else {
            // fall back to the user's last known location
            UserPreferences pref = new UserPreferences(this);
            location = pref.getUserLocation();
        }

        // set camera position
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, default_zoom);
        map.moveCamera(cameraUpdate);

        Button map_search_button = (Button)findViewById(R.id.map_search_button);
        map_search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera target is the map centre, so the chosen point is whatever sits in the
                // middle of the view when the button is tapped.
                LatLng location = map.getCameraPosition().target;
                new GetAddressTask().execute(location.latitude, location.longitude);
            }
        });
    }

    @Override
    public void onResume() {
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

    /**
     * Arguments are latitude then longitude. The progress dialog is shown and dismissed on the UI
     * thread around the background lookup. It cannot be cancelled, so the user waits for the
     * result.
     */
    private class GetAddressTask extends AsyncTask<Double, Void, Void> {
        ProgressDialog pdialog;
        List<Address> addresses = null;
        private double geo_lat, geo_lng;

        @Override
        protected void onPreExecute() {
            // show the progress dialog
            pdialog = new ProgressDialog(MapSearchActivity.this);
            pdialog.setTitle(null);
            pdialog.setMessage(getResources().getString(R.string.map_search_get_address));
            pdialog.setCancelable(false);
            pdialog.show();
        }

        @Override
        protected Void doInBackground(Double... parameters) {
            geo_lat = parameters[0];
            geo_lng = parameters[1];

            Geocoder geocoder = new Geocoder(MapSearchActivity.this, Locale.getDefault());
            try {
                // Asks for at most one address. An IOException leaves addresses null, and the
                // coordinates are then used as the address text.
                addresses = geocoder.getFromLocation(geo_lat, geo_lng, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // get the address
            String address = "";
            if (addresses != null && addresses.size() > 0) {
                int i = 0;
                while (true) {
                    // looping through all address lines
                    String temp = addresses.get(0).getAddressLine(i);
                    if (temp == null) {
                        // clean up the address
                        if (address.startsWith("香港")) {
                            address = address.replace("香港 ", "");
                        }
                        break;
                    }
                    address += temp + " ";
                    i++;
                }
            } else {
                // no address found
                address = String.format("%.3f", geo_lat) + ", " + String.format("%.3f", geo_lng);
            }

            // dismiss the progress dialog
            if (pdialog != null && pdialog.isShowing()) {
                pdialog.dismiss();
            }

            // go back to previous activity
            Intent intent = new Intent();
            intent.putExtra("ADDRESS", address);
            intent.putExtra("LAT", geo_lat);
            intent.putExtra("LNG", geo_lng);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

}
