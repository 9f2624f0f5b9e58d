/*
 * Lists the places of one category. The category id and title come from the launching intent, the
 * list is requested from the place API near the user's last known location, and tapping a row
 * opens PlaceDetailsActivity for that place. The places list is shared by the adapter and the
 * click listener, so row positions index straight into it. The response also chooses which of two
 * row layouts the adapter draws with, and each resume reports a screen view to the analytics
 * tracker.
 */
package com.velvovik.hkbus.view.place;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.adapter.PlaceListAdapter;
import com.velvovik.hkbus.object.Place;
import com.velvovik.hkbus.utilities.HttpGetRequest;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceListActivity extends Activity {

    ListView place_list;
    ProgressBar progress_bar;

    PlaceListAdapter adapter;
    ArrayList<Place> places;

    UserPreferences pref;

    int category_id;
    /**
     * Row layout used when the adapter is rebuilt. It starts as template 1 and is replaced by the
     * template named in the response.
     */
    int layout_id = R.layout.item_place_template_1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_list);

        // get the bundle
        Bundle data = getIntent().getExtras();

        // retrieve the category id and title
        String title = data.getString("TITLE");
        // A missing CATEGORY_ID reads as 0; the value is sent with the request and forwarded to
        // the details screen.
        category_id = data.getInt("CATEGORY_ID");

        // init data objects
        pref = new UserPreferences(this);

        // set the header
        TextView title_field = (TextView)findViewById(R.id.title);
        title_field.setText(title);

        // assign the button back listener
        ImageView button_back = (ImageView)findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // progress bar
        progress_bar = (ProgressBar)findViewById(R.id.progress_bar);

        // construct the place list
        places = new ArrayList<>();
        place_list = (ListView)findViewById(R.id.place_list);
        // Starts with the empty list and template 1, so the list view has an adapter before the
        // response arrives.
        adapter = new PlaceListAdapter(this, R.layout.item_place_template_1, places);
        place_list.setAdapter(adapter);
        place_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes places directly because every adapter set on this list wraps
                // that same list object.
                gotoPlaceDetailsActivity(places.get(position));
            }
        });

        // fetch the place list
        fetchPlaceList();
    }

    private void fetchPlaceList() {
        // construct the params map
        Map<String, String> params = new HashMap<>();

        // get current location, or set a default location
        LatLng loc = pref.getUserLocation();
        // Fixed fallback coordinates, sent when preferences hold no user location.
        double lat = 22.301, lng = 114.172;   // default value
        if (loc != null) {
            lat = loc.latitude;
            lng = loc.longitude;
        }

        params.put("uuid", pref.getUUID());
        params.put("cat_id", Integer.toString(category_id));
        params.put("lat", Double.toString(lat));
        params.put("lng", Double.toString(lng));

        HttpGetRequest task = new HttpGetRequest(this, "http://transit-api.example/api/place/get_category_items", params);
        task.setOnFinishListener(new HttpGetRequest.OnFinishListener() {

            @Override
            public void onSuccessful(String result) {
                try {
                    // parse the result string
                    JSONObject json = new JSONObject(result);
                    JSONArray json_array = json.getJSONArray("data");

                    // get the layout template
                    int template = json.getInt("template");
                    if (template == 1) {
                        layout_id = R.layout.item_place_template_1;
                    } else {
                        layout_id = R.layout.item_place_template_2;
                    }

                    // clear the previous places
                    places.clear();

                    // looping through places
                    for (int i = 0; i < json_array.length(); ++i) {
                        JSONObject o = json_array.getJSONObject(i);
                        Place p = new Place();

                        p.item_id = o.getString("item_id");
                        p.title = o.getString("title");
                        p.image = o.getString("image");
                        p.content = o.getString("content");

                        // add the place to the list
                        places.add(p);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // invisible the progress bar
                if (progress_bar.getVisibility() == View.VISIBLE) {
                    progress_bar.setVisibility(View.GONE);
                }

                // refresh the place list, drawn with the answer's row layout
                adapter = new PlaceListAdapter(PlaceListActivity.this, layout_id, places);
                place_list.setAdapter(adapter);
            }

            @Override
            public void onFailed(String result) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(PlaceListActivity.this, R.string.load_error, Toast.LENGTH_SHORT).show();
            }

        });
        task.execute();
    }

    /**
     * The extra keys match those PlaceDetailsActivity reads in onCreate. category_id is this
     * screen's category, not a per-place value.
     */
    private void gotoPlaceDetailsActivity(Place place) {
        // create intent to include data to target activity
        Intent intent = new Intent(this, PlaceDetailsActivity.class);
        intent.putExtra("ITEM_ID", place.item_id);
        intent.putExtra("TITLE", place.title);
        intent.putExtra("CATEGORY_ID", category_id);
        // goto place details activity
        startActivity(intent);
    }

    /**
     * Runs on every return to this screen, so a screen view is sent each time, not once per
     * launch.
     */
    public void onResume() {
        super.onResume();

        Tracker t = ((MainApplication) getApplicationContext()).getTracker();
        t.setScreenName("Place List");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
