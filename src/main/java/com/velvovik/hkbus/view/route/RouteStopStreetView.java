/*
 * Shows a Street View panorama at one bus stop with a caption naming the route, its direction and
 * the stop. onCreate binds the views, requests the panorama asynchronously, reads the stop and
 * route extras, builds the caption, and on first use shows a notice dialog. The panorama callback
 * moves to the stop's coordinates and hides the progress bar.
 */
package com.velvovik.hkbus.view.route;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

public class RouteStopStreetView extends FragmentActivity implements OnStreetViewPanoramaReadyCallback {

    StreetViewPanoramaFragment street_view_fragment;
    double lat;
    double lng;
    String route_name;
    String route_start;
    String route_end;
    int route_seq;
    int stop_seq;
    String stop_name;

    TextView stop_details;
    ProgressBar progress;
    ImageView button_back;
    UserPreferences pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_stop_street_view);
        pref = new UserPreferences(this);

        // Get view components
        stop_details = (TextView) findViewById(R.id.stop_details);
        progress = (ProgressBar) findViewById(R.id.progress);
        button_back = (ImageView) findViewById(R.id.button_back);

        // Button actions
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Initialise street view
        street_view_fragment =
                (StreetViewPanoramaFragment) getFragmentManager().findFragmentById(R.id.street_view);
        // The panorama arrives in onStreetViewPanoramaReady, which uses the lat and lng read from
        // the extras.
        street_view_fragment.getStreetViewPanoramaAsync(this);

        // Get arguments
        Bundle data = getIntent().getExtras();
        lat = data.getDouble("LAT");
        lng = data.getDouble("LNG");
        route_name = data.getString("ROUTE_NAME");
        route_start = data.getString("ROUTE_START");
        route_end = data.getString("ROUTE_END");
        route_seq = data.getInt("ROUTE_SEQ");
        stop_seq = data.getInt("STOP_SEQ");
        stop_name = data.getString("STOP_NAME");

        // Display route and stop info
        Resources res = getResources();
        // A ROUTE_SEQ of 1 shows ROUTE_END as the direction; any other value, such as 2, shows
        // ROUTE_START.
        String destination = (route_seq == 1) ? route_end : route_start;
        // The format string receives four arguments in this order: route name, destination, stop
        // sequence number and stop name.
        String title_text =  res.getString(R.string.route_stop_street_view_title,
                route_name, destination, stop_seq, stop_name);
        stop_details.setText(title_text);

        // First run notice
        if (!pref.getStreetViewNoticeViewed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.route_stop_street_view_notice)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    pref.setStreetViewNoticeViewed();
                                    return;
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        panorama.setPosition(new LatLng(lat, lng));
        // The progress bar stays visible until the panorama is ready.
        progress.setVisibility(View.GONE);
    }
}
