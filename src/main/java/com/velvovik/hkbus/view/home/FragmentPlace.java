/*
 * Shows a list of place categories fetched from a server and opens a place list for the category
 * tapped. onCreateView binds the views, builds an adapter over the categories list and then starts
 * the request. The success callback parses the JSON "data" array into that same list and notifies
 * the adapter. The progress bar is shown while the request runs and hidden on success or failure,
 * and a short error toast appears on failure. Each resume sends a Google Analytics screen view.
 */
package com.velvovik.hkbus.view.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.adapter.CategoryListAdapter;
import com.velvovik.hkbus.object.PlaceCategory;
import com.velvovik.hkbus.utilities.HttpGetRequest;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.place.PlaceListActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPlace extends Fragment {

    @Bind(R.id.progress_bar)
    ProgressBar progressBar;
    @Bind(R.id.place_list)
    ListView placeList;

    /**
     * Created empty in onCreateView and passed to the adapter there; processResult adds to this
     * same object, and the click handler reads it by position.
     */
    ArrayList<PlaceCategory> categories;
    CategoryListAdapter adapter;

    UserPreferences pref;
    boolean cached = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called, and menu_place never
        // reaches the host's menu.
        setHasOptionsMenu(true);
    }

    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_places, container, false);
        // Must run after inflation and before progressBar or placeList is touched, because it is
        // what fills those two fields from v.
        ButterKnife.bind(this,v);
        pref = ((MainApplication) getActivity().getApplicationContext()).sharedPref;

        categories = new ArrayList<>();
        adapter = new CategoryListAdapter(getActivity(), R.layout.item_place_category, categories);
        placeList.setAdapter(adapter);

        placeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is used directly as an index into categories, the list
                // given to the adapter.
                gotoPlaceListActivity(categories.get(position));
            }
        });

        // Runs after the adapter and listener are set, so rows added by the callback land in the
        // list the adapter was given.
        fetchPlaceCategories();
        return v;
    }

    private void gotoPlaceListActivity(PlaceCategory item){
        Intent intent = new Intent(getActivity(), PlaceListActivity.class);
        intent.putExtra("TITLE",item.title);
        intent.putExtra("CATEGORY_ID", item.id);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        //========== Google Analytics ===========//
        Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
        // Set screen name.
        t.setScreenName("Company List");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        //=======================================//
    }

    private void fetchPlaceCategories() {
        // Always shown here, because this screen has no stored list to display while the request
        // runs.
        progressBar.setVisibility(View.VISIBLE);
        HttpGetRequest task = new HttpGetRequest(getActivity(), "http://transit-data.example/api/place/get_categories", null);
        task.disableProgressBar();
        task.setOnFinishListener(new HttpGetRequest.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                processResult(result);
            }

            @Override
            public void onFailed(String result) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(progressBar.getContext(), R.string.load_error, Toast.LENGTH_SHORT).show();
            }
        });
        task.execute();
    }

    private void processResult(String response){
        try {
            // Expects an object like {"data":[{"id":3,"title":"...","image":"..."}]}; a missing
            // key or a wrong type throws and ends the loop at that item.
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray json_array = jsonResponse.getJSONArray("data");

            for (int i = 0; i < json_array.length(); i++) {
                JSONObject o = json_array.getJSONObject(i);
                PlaceCategory c = new PlaceCategory();
                c.id = o.getInt("id");
                c.title = o.getString("title");
                c.image = o.getString("image");
                categories.add(c);
            }
        } catch (Exception e) {
            // The error is only logged: rows added before the failing item stay in the list, and
            // the code below still runs.
            e.printStackTrace();
        }
        // Reached on both the success and error paths, so the list shows whatever was parsed and
        // the bar is hidden in either case.
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_place, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
