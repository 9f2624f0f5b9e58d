/*
 * Hosts a FragmentStopSearch and hands it the LOCATION, LAT and LNG extras this activity was
 * started with, as fragment arguments. The back icon closes the screen. Results from the
 * map-picker request reach this activity, so it forwards them to the fragment.
 */
package com.velvovik.hkbus.view.stop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.view.home.FragmentStopSearch;

public class StopsSearchActivity extends FragmentActivity {

    /**
     * Kept so onActivityResult can forward results to it. It is set in onCreate.
     */
    FragmentStopSearch fragment_stop_search;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_search);

        // Back button
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Get bundle data and set to fragment
        Bundle data = getIntent().getExtras();

        String location = data.getString("LOCATION");
        // getDouble gives 0.0 when a key is absent.
        double lat = data.getDouble("LAT"), lng = data.getDouble("LNG");

        // Create fragment
        fragment_stop_search = new FragmentStopSearch();
        // The arguments use the same three keys as the incoming extras.
        Bundle args = new Bundle();
        args.putString("LOCATION", location);
        args.putDouble("LAT", lat);
        args.putDouble("LNG", lng);
        fragment_stop_search.setArguments(args);

        // replace makes this fragment the sole content of content_frame.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment_stop_search).commit();
    }

    // Pass the result to fragment
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for the map picker's request code reach the fragment. Any other code stops
        // here.
        if (requestCode == FragmentStopSearch.SELECT_LOCATION) {
            // Null only if onCreate has not yet created the fragment.
            if (fragment_stop_search != null)
                fragment_stop_search.onActivityResult(requestCode, resultCode, data);
        }
    }
}
