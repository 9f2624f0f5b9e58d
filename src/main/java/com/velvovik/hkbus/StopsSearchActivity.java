package com.velvovik.hkbus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

/**
 * Activity that hosts a list of stops near an auto-completed location.
 *
 */
public class StopsSearchActivity extends FragmentActivity {

    FragmentStopSearch fragment_stop_search;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate view
        setContentView(R.layout.activity_stop_search);

        // Back button
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Add stop search fragment
        Bundle input_data = getIntent().getExtras();

        String location = input_data.getString("LOCATION");
        // getDouble returns 0.0 for a missing key.
        double lat = input_data.getDouble("LAT");
        double lng = input_data.getDouble("LNG");

        fragment_stop_search = new FragmentStopSearch();

        // Passes the activity extras on to the fragment as its arguments.
        Bundle b = new Bundle();
        b.putString("LOCATION", location);
        b.putDouble("LAT", lat);
        b.putDouble("LNG", lng);

        fragment_stop_search.setArguments(b);

        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment_stop_search).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the map picker's request code are passed on to the fragment; other codes
        // stop here.
        if (requestCode == FragmentStopSearch.SELECT_LOCATION && fragment_stop_search != null) {
            fragment_stop_search.onActivityResult(requestCode, resultCode, data);
        }
    }

}
