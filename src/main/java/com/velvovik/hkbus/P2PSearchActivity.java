/*
 * Hosts a point-to-point search fragment in R.id.container. When started with a URI, it logs an
 * analytics event, reads the destination from the lat1, lng1 and loc1 query parameters and shows a
 * choice dialog. The first option searches from the user's saved location: it swaps in a fragment
 * holding both ends and also starts P2PSearchResultActivity. Any other option swaps in a fragment
 * holding only the destination. Either way, onCreate then commits a fragment that takes its
 * destination from the intent extras when a non-empty END is given, and activity results are
 * passed on to whichever fragment fragment_p2p_search holds.
 */
package com.velvovik.hkbus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

public class P2PSearchActivity extends FragmentActivity {

    Resources res;

    FragmentP2PSearch fragment_p2p_search;

    UserPreferences pref;

    /**
     * end, end_lat and end_lng hold the URI destination so the dialog's click handler, which runs
     * after onCreate returns, can read them.
     */
    String end;

    double end_lat;

    double end_lng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p2p_search);

        pref = new UserPreferences(P2PSearchActivity.this);

        res = getResources();

        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });

        // Non-null only when the activity was started with a data URI; otherwise only the extras
        // path below runs.
        Uri uri = getIntent().getData();
        if (uri != null) {

            Tracker t = ((MainApplication) getApplicationContext()).getTracker();
            t.send(new HitBuilders.EventBuilder().setCategory("Actions").setAction("P2P Search by URI").build());


            try {
                // If lat1 or lng1 is missing or not a number, parsing throws. The catch below then
                // skips the dialog and says the code could not be read, and the plain search
                // fragment below is still shown.
                end_lat = Double.parseDouble(uri.getQueryParameter("lat1"));
                end_lng = Double.parseDouble(uri.getQueryParameter("lng1"));
                end = uri.getQueryParameter("loc1");

                AlertDialog.Builder builder = new AlertDialog.Builder(P2PSearchActivity.this);
                // The destination name from loc1 is formatted into the dialog title.
                builder.setTitle(res.getString(R.string.scan_qrcode_message, end))
                        .setItems(R.array.options_p2p_search, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 is the first entry of options_p2p_search.
                                if (which == 0) {
                                    LatLng loc = pref.getUserLocation();

                                    final double start_lat = loc.latitude;
                                    final double start_lng = loc.longitude;

                                    // show results
                                    FragmentManager fm = P2PSearchActivity.this.getSupportFragmentManager();
                                    FragmentTransaction transaction = fm.beginTransaction();


                                    // The fragment arguments and the result intent carry the same
                                    // six keys and values, with the start labelled by the
                                    // current_location string rather than an address.
                                    fragment_p2p_search = new FragmentP2PSearch();
                                    Bundle data = new Bundle();
                                    data.putDouble("START_LAT", start_lat);
                                    data.putDouble("START_LNG", start_lng);
                                    data.putString("START", res.getString(R.string.current_location));
                                    data.putDouble("END_LAT", end_lat);
                                    data.putDouble("END_LNG", end_lng);
                                    data.putString("END", end);
                                    fragment_p2p_search.setArguments(data);

                                    transaction.replace(R.id.container, fragment_p2p_search);
                                    transaction.commit();

                                    Intent intent = new Intent(P2PSearchActivity.this, P2PSearchResultActivity.class);
                                    intent.putExtra("START_LAT", start_lat);
                                    intent.putExtra("START_LNG", start_lng);
                                    intent.putExtra("START", res.getString(R.string.current_location));
                                    intent.putExtra("END_LAT", end_lat);
                                    intent.putExtra("END_LNG", end_lng);
                                    intent.putExtra("END", end);
                                    startActivity(intent);

                                    dialog.dismiss();
                                } else {
                                    FragmentManager fm = P2PSearchActivity.this.getSupportFragmentManager();
                                    FragmentTransaction transaction = fm.beginTransaction();

                                    fragment_p2p_search = new FragmentP2PSearch();
                                    Bundle data = new Bundle();
                                    data.putDouble("END_LAT", end_lat);
                                    data.putDouble("END_LNG", end_lng);
                                    data.putString("END", end);
                                    fragment_p2p_search.setArguments(data);

                                    transaction.replace(R.id.container, fragment_p2p_search);
                                    transaction.commit();
                                }
                            }

                        });
                builder.create().show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.scan_qrcode_error, Toast.LENGTH_SHORT).show();
            }
        }

        // pass the destination from the extras to the search fragment, if one is given
        Bundle data = new Bundle();

        FragmentManager fm = P2PSearchActivity.this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Runs even when the URI dialog is showing; a later dialog choice replaces this fragment
        // and reassigns fragment_p2p_search.
        fragment_p2p_search = new FragmentP2PSearch();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing coordinates default to 0; only END is checked, so extras with END set and no
            // END_LAT pass a latitude of 0.
            double lat = extras.getDouble("END_LAT", 0);
            double lng = extras.getDouble("END_LNG", 0);
            // This local end hides the field of the same name, so the URI destination is not
            // changed here.
            String end = extras.getString("END", "");

            if (!end.isEmpty()) {
                data.putDouble("END_LAT", lat);
                data.putDouble("END_LNG", lng);
                data.putString("END", end);

                fragment_p2p_search.setArguments(data);
            }
        }

        transaction.replace(R.id.container, fragment_p2p_search);
        transaction.commit();
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are passed on by hand to the fragment currently held in the field; the check
        // skips this while it is null.
        if (fragment_p2p_search != null) {
            fragment_p2p_search.onActivityResult(requestCode, resultCode, data);
        }
    }

}
