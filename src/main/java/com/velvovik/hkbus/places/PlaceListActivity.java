/*
 * Requests the places of one category near the stored user location, or near a fixed Hong Kong
 * point if none is stored. It shows them in a list whose row layout the response chooses. Tapping
 * a row opens PlaceDetailsActivity with that place's item id and title plus this category id. Each
 * resume reports a screen view to the application's analytics tracker.
 */
package com.velvovik.hkbus.places;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

    int category_id;
    ListView place_list;
    PlaceListAdapter adapter;
    ArrayList<Place> places;
    UserPreferences pref;
    ProgressBar progress_bar;

    //Layout to be inflated
    int layout_id = R.layout.item_place_template_1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_list);

        Bundle data = getIntent().getExtras();
        String title = data.getString("TITLE");
        category_id = data.getInt("CATEGORY_ID");

        pref = new UserPreferences(this);

        TextView title_field = (TextView)findViewById(R.id.title);
        title_field.setText(title);

        ImageView button_back = (ImageView)findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progress_bar = (ProgressBar)findViewById(R.id.progress_bar);

        places = new ArrayList<>();

        place_list = (ListView)findViewById(R.id.place_list);
        // Starts with template 1 and the empty list. processResult later replaces this adapter,
        // because the response can switch the row layout.
        adapter = new PlaceListAdapter(this, R.layout.item_place_template_1, places);
        place_list.setAdapter(adapter);
        place_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes places directly; this holds because every adapter set here is
                // built on the same list.
                gotoPlaceDetailsActivity(places.get(position));
            }
        });

        getPlaceList();
    }

    private void gotoPlaceDetailsActivity(Place place) {
        Intent intent = new Intent(this, PlaceDetailsActivity.class);
        intent.putExtra("ITEM_ID", place.item_id);
        intent.putExtra("TITLE", place.title);
        intent.putExtra("CATEGORY_ID", category_id);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so each return to this screen counts as another screen view.
        Tracker t = ((MainApplication) getApplicationContext()).getTracker();
        t.setScreenName("Place List");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void getPlaceList() {
        LatLng loc = pref.getUserLocation();
        // Fallback point used when no user location has been stored: 22.301, 114.172.
        double lat = 22.301;    //HK's coordinates
        double lng = 114.172;   //HK's coordinates
        if (loc != null) {
            lat = loc.latitude;
            lng = loc.longitude;
        }

        Map<String, String> params = new HashMap<>();
        params.put("cat_id", Integer.toString(category_id));
        params.put("lat", Double.toString(lat));
        params.put("lng", Double.toString(lng));

        HttpGetRequest task = new HttpGetRequest(this, "http://hkbus.example/api/place/get_category_items", params);
        task.setOnFinishListener(new HttpGetRequest.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                processResult(result);
            }

            @Override
            public void onFailed(String result) {

            }
        });
        task.execute();
    }

    private void processResult(String response) {
        try {
            JSONObject json = new JSONObject(response);
            JSONArray json_array = json.getJSONArray("data");

            // A template of 1 selects layout 1, and any other value, such as 0 or 2, selects
            // layout 2. A missing data or template key throws before any place is added.
            if (json.getInt("template") == 1) {
                layout_id = R.layout.item_place_template_1;
            } else {
                layout_id = R.layout.item_place_template_2;
            }

            // Only item_id, title, image and content are read. An item missing one of them throws
            // and ends the loop, keeping the places added before it.
            for (int i = 0; i < json_array.length(); i++) {
                JSONObject o = json_array.getJSONObject(i);
                Place p = new Place();
                p.item_id = o.getString("item_id");
                p.title = o.getString("title");
                p.image = o.getString("image");
                p.content = o.getString("content");

                places.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after an exception, so the list always gets a new adapter with whatever was
        // parsed. If the template was never read, it uses layout 1.
        adapter = new PlaceListAdapter(this, layout_id, places);
        place_list.setAdapter(adapter);
    }
}
