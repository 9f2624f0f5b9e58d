/*
 * Lets the user choose a point on a map and returns its address. The map opens centred on the LAT
 * and LNG extras when SET_LOCATION is true, and otherwise on the location saved in
 * UserPreferences. The OK button sends the camera's centre to GetAddressTask, which
 * reverse-geocodes it off the UI thread, sets RESULT_OK with ADDRESS, LAT and LNG, and finishes.
 * MapView needs its lifecycle callbacks forwarded, and the overrides do this.
 */
package com.velvovik.hkbus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapSearchActivity extends Activity {

    MapView map_view;
    GoogleMap map;
    int default_zoom = 15;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_search);
        
        boolean set_location = false;
        // The -1 defaults are only used when SET_LOCATION is true but a coordinate extra is
        // missing.
        double lat = -1;
        double lng = -1;
        Bundle data = getIntent().getExtras();
        if (data!=null){
            set_location = data.getBoolean("SET_LOCATION", false);
            lat = data.getDouble("LAT", -1);
            lng = data.getDouble("LNG", -1);
        }
        
        map_view = (MapView) findViewById(R.id.map);
        // MapView must receive onCreate with the saved state before its map is used.
        map_view.onCreate(savedInstanceState);

        // Gets to GoogleMap from the MapView and does initialization stuff
        map = map_view.getMap();
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setMyLocationEnabled(false);

        // Needs to call MapsInitializer before doing any CameraUpdateFactory
        // calls
        MapsInitializer.initialize(this);

        //Zoom to the given location or the user's current location
        LatLng location;
        if(set_location){
            location = new LatLng(lat, lng);
        } else {
            UserPreferences pref = new UserPreferences(this);
            location = pref.getUserLocation();
        }
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location,
                default_zoom);
        map.moveCamera(cameraUpdate);
        
        //OK button 
        Button map_search_button = (Button) findViewById(R.id.map_search_button);
        map_search_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the camera target, which is the point under the map's centre, not a tapped
                // spot.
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
     * The coordinates are kept in fields because onPostExecute needs them for the result and for
     * the fallback text.
     */
    private class GetAddressTask extends AsyncTask<Double, Void, Void> {
        List<Address> addresses = null;
        ProgressDialog pdialog;
        private double geo_lat;
        private double geo_lng;
        
        @Override
        protected void onPreExecute() {
            pdialog = new ProgressDialog(MapSearchActivity.this);
            pdialog.setTitle(null);
            pdialog.setMessage(getResources().getString(R.string.map_search_get_address));
            // The dialog is not cancelable, so the user waits for the lookup to finish before the
            // activity closes.
            pdialog.setCancelable(false);
            pdialog.show();
        }

        @Override
        protected Void doInBackground(Double... parameters) {
            geo_lat = parameters[0];
            geo_lng = parameters[1];
            Geocoder geocoder = new Geocoder(MapSearchActivity.this, Locale.getDefault());
            try {
                // Asks for at most one address. An IOException leaves addresses null.
                addresses = geocoder.getFromLocation(geo_lat, geo_lng, 1);
            } catch (IOException e) {
                // do nothing
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            String address = "";
            if (addresses!=null){
                // An empty address list skips this block, so address stays an empty string and is
                // still returned.
                if (addresses.size()>0){
                    // Joins the first address's lines with a space after each one. getAddressLine
                    // returns null past the last line, which ends the loop. For example, lines "A"
                    // and "B" give "A B ".
                    for (int i=0;;i++){
                        String temp = addresses.get(0).getAddressLine(i);
                        if (temp != null) {
                            address+=(temp + " ");
                        }else{
                            break;
                        }
                    }
                    if (address.startsWith("香港")){
                        // replace removes every occurrence of the prefix followed by a space, not
                        // only the leading one.
                        address = address.replace("香港 ", ""); //Remove extra Hong Kong
                    }
                }
            } else {
                // Falls back to the coordinates at three decimals when the lookup failed; for
                // example, 22.28194, 114.15833 becomes "22.282, 114.158".
                address = String.format("%.3f", geo_lat) + ", " + String.format("%.3f", geo_lng);
            }
            if (pdialog!=null&&pdialog.isShowing()){
                pdialog.dismiss();
            }
            
            Intent intent = new Intent();
            intent.putExtra("ADDRESS", address);
            intent.putExtra("LAT", geo_lat);
            intent.putExtra("LNG", geo_lng);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        
    }
    
}
