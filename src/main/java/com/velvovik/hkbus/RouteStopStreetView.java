/*
 * Shows a Street View panorama at one stop, with a caption naming the route, its direction, the
 * stop number and the stop name. The panorama fragment is requested asynchronously. Its ready
 * callback moves the panorama to the lat and lng fields read from the intent, then hides the
 * progress bar. A one-time notice is shown until the user confirms it, which is recorded in user
 * preferences.
 */
package com.velvovik.hkbus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * Displays Google StreetView for a particular stop provided by the user
 *
 */
public class RouteStopStreetView extends FragmentActivity implements OnStreetViewPanoramaReadyCallback {

    /**
     * Panorama host, looked up from the layout and asked for its panorama in onCreate.
     */
    StreetViewPanoramaFragment street_view_fragment;
    TextView stop_details;
    ImageView button_back;
    ProgressBar progress;

    UserPreferences pref;

    double lat;
    double lng;
    String route_name;
    String route_start;
    String route_end;
    /**
     * Direction flag from the caller; 1 selects route_end as the caption's terminus, anything else
     * route_start.
     */
    int route_seq;
    int stop_seq;
    String stop_name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_route_stop_street_view);

        pref = new UserPreferences(this);

        stop_details = (TextView) findViewById(R.id.stop_details);
        progress = (ProgressBar) findViewById(R.id.progress);

        // Back button
        button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        street_view_fragment = (StreetViewPanoramaFragment) getFragmentManager()
                .findFragmentById(R.id.street_view);
        // The panorama arrives later in onStreetViewPanoramaReady, which reads the lat and lng
        // fields assigned below.
        street_view_fragment.getStreetViewPanoramaAsync(this);

        Bundle input_data = getIntent().getExtras();

        lat = input_data.getDouble("LAT");
        lng = input_data.getDouble("LNG");
        route_name = input_data.getString("ROUTE_NAME");
        route_start = input_data.getString("ROUTE_START");
        route_end = input_data.getString("ROUTE_END");
        route_seq = input_data.getInt("ROUTE_SEQ");
        stop_seq = input_data.getInt("STOP_SEQ");
        stop_name = input_data.getString("STOP_NAME");

        // Show details about the stop on screen to the user
        Resources res = this.getResources();
        String title_text;
        // Format arguments are route name, terminus, stop sequence and stop name, e.g. route "1A"
        // with route_seq 1 shows route_end as its direction.
        if (route_seq == 1)
            title_text = res.getString(R.string.route_stop_street_view_title, route_name, route_end, stop_seq, stop_name);
        else
            title_text = res.getString(R.string.route_stop_street_view_title, route_name, route_start, stop_seq, stop_name);

        stop_details.setText(title_text);

        // Show notice to user
        if (!pref.getStreetViewNoticeViewed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.route_stop_street_view_notice)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            pref.setStreetViewNoticeViewed();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        panorama.setPosition(new LatLng(lat, lng));

        // The spinner stays visible until the panorama is positioned.
        progress.setVisibility(View.GONE);
    }
}
