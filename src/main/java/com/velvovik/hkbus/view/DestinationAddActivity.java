/*
 * Lets the user pick a destination on a map and save it. The map loads asynchronously and opens on
 * the last stored user location. The search button reverse-geocodes the camera centre in a
 * background task, which fills the dest_* fields and opens a naming dialog. Confirming posts those
 * fields to a server, and on a successful reply stores the destination locally under the returned
 * id before closing the screen.
 */
package com.velvovik.hkbus.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.object.Destination;
import com.velvovik.hkbus.utilities.DestinationStore;
import com.velvovik.hkbus.utilities.HttpPostRequest;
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

import org.json.JSONObject;

public class DestinationAddActivity extends BaseActivity implements OnMapReadyCallback {

    GoogleMap map;
    @Bind(R.id.map) MapView map_view;
    @Bind(R.id.map_search_button) Button searchButton;

    int default_zoom = 15;
    double default_lat = 22.299702;
    double default_lng = 114.172028;

    /**
     * Filled by GetAddressTask.onPostExecute before the naming dialog opens; promptNamingDialog
     * and saveDestination read them.
     */
    String dest_name, dest_address;
    double dest_lat, dest_lng;

    /**
     * Assigned when the naming dialog is built, read by its confirm handler.
     */
    EditText destination_name;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_destination_add);
        ButterKnife.bind(this);

        // MapView needs its host's lifecycle calls forwarded; this one and onResume, onDestroy and
        // onLowMemory below pass them on.
        map_view.onCreate(savedInstanceState);
        // onMapReady runs later, and only there is the search button's listener attached, so
        // clicks before the map is ready do nothing.
        map_view.getMapAsync(this);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        // Hides the Google Controls
        map.getUiSettings().setMyLocationButtonEnabled(false);
        try {
            // Can throw SecurityException when location permission is not granted; it is caught
            // and logged so setup continues.
            map.setMyLocationEnabled(false);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // Get the last known location from UserPreferences
        MapsInitializer.initialize(this);
        UserPreferences sharedPref = ((MainApplication) getApplicationContext()).sharedPref;
        double lat = default_lat;
        double lng = default_lng;
        LatLng l = sharedPref.getUserLocation();
        // The stored position is used only when its latitude is above 0; otherwise this class's
        // own default_lat and default_lng are used.
        if (l.latitude > 0){ lat = l.latitude; lng = l.longitude; }
        LatLng location = new LatLng(lat, lng);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, default_zoom);
        map.moveCamera(cameraUpdate);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LatLng location = map.getCameraPosition().target;
                // Latitude then longitude, matching parameters[0] and parameters[1] in
                // doInBackground.
                new GetAddressTask().execute(location.latitude, location.longitude);
            }
        });

    }

    private void promptNamingDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        LayoutInflater inflater = getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_add_destination, null);
        TextView msg_field = (TextView) dialog.findViewById(R.id.destination_message);

        // dest_address fills the format argument of the instruction string.
        String msg = getResources().getString(R.string.destinations_set_name_instruction, dest_address);
        msg_field.setText(msg);

        destination_name = (EditText) dialog.findViewById(R.id.destination_name);

        builder.setView(dialog)
                .setTitle(R.string.destinations_set_name)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id){

                        String name  = destination_name.getText().toString().trim();
                        // A blank or all-space name falls back to the geocoded address.
                        if (name.length() == 0) name = dest_address;
                        dest_name = name;
                        saveDestination();
                    }
                })
                .setNegativeButton(R.string.destinations_add_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id){
                        dialog.dismiss();
                    }
                });

        AlertDialog d = builder.create();
        d.show();
    }

    /**
     * Sends name, address and coordinates as form parameters. A success reply must be JSON with an
     * integer destination_id; a missing key or bad JSON is caught and logged, and the screen stays
     * open. onFailed leaves the screen open.
     */
    private void saveDestination(){

        Map<String, String> params = new HashMap<>();
        params.put("name", dest_name);
        params.put("address", dest_address);
        params.put("lat", Double.toString(dest_lat));
        params.put("lng", Double.toString(dest_lng));

        String url = "https://api.example/api/user/add_destination";
        HttpPostRequest task = new HttpPostRequest(this, url, params);
        task.setOnFinishListener(new HttpPostRequest.OnFinishListener(){
            @Override
            public void onSuccessful(String result){
                try {
                    JSONObject data = new JSONObject(result);
                    int destination_id = data.getInt("destination_id");

                    // save locally
                    DestinationStore store = new DestinationStore(DestinationAddActivity.this);
                    Destination d = new Destination();
                    d.id = destination_id;
                    d.name = dest_name;
                    d.address = dest_address;
                    d.lat = dest_lat;
                    d.lng = dest_lng;
                    // The local copy uses the server's id, so it is saved only after the server
                    // has answered.
                    store.addDestination(d);

                    finish();


                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result){}
        });

        task.execute();

    }


    @Override
    public void onResume(){
        map_view.onResume();
        super.onResume();
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        map_view.onDestroy();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        map_view.onLowMemory();
    }

    /**
     * Shows a non-cancelable progress dialog, reverse-geocodes off the main thread, then builds
     * the address text on the main thread and opens the naming dialog.
     */
    private class GetAddressTask extends AsyncTask<Double, Void, Void> {

        List<Address> addresses = null;
        private double geo_lat, geo_lng;
        ProgressDialog pdialog;

        @Override
        protected void onPreExecute(){
            pdialog = new ProgressDialog(DestinationAddActivity.this);
            pdialog.setTitle(null);
            pdialog.setMessage(getResources().getString(R.string.destinations_get_address));
            pdialog.setCancelable(false);
            pdialog.show();
        }

        @Override
        protected Void doInBackground(Double... parameters) {

            // Kept in fields so onPostExecute can use them for the stored coordinates and for the
            // fallback text.
            geo_lat = parameters[0];
            geo_lng = parameters[1];

            Geocoder geocoder = new Geocoder(DestinationAddActivity.this, Locale.getDefault());
            try {
                // Asks for at most one result; an IOException leaves addresses null.
                addresses = geocoder.getFromLocation(geo_lat, geo_lng, 1);
            } catch (IOException e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused){

            String address = "";

            if (addresses != null){

                if (addresses.size() > 0) {

                    // compile the address lines into one line
                    int i = 0;
                    // getAddressLine returns null past the last line, which ends the loop; each
                    // line gets a trailing space, so lines "A" and "B" give "A B ".
                    while (true){
                        String temp = addresses.get(0).getAddressLine(i);
                        if (temp == null) break;
                        address += temp + " ";
                        i++;
                    }

                    // strip Hong Kong from address lines
                    if (address.startsWith("香港")) address = address.replace("香港 ", "");

                }
            }

            // if Geocoder fails, fill in the location as lat/lng
            if (addresses == null)
                address = String.format("%.3f", geo_lat) + ", " + String.format("%.3f", geo_lng);

            // Dismissed before the naming dialog opens so the two do not stack.
            if (pdialog != null && pdialog.isShowing()) pdialog.dismiss();


            dest_address = address;
            dest_lat = geo_lat;
            dest_lng = geo_lng;
            promptNamingDialog();

        }

    }



}
