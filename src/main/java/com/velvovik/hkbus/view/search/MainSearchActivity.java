/*
 * Search screen that fetches suggestions from a web service as the user types and lists them;
 * tapping a route opens its details, and tapping a location opens a stop search around it. A
 * submitted query, from the search box or an ACTION_SEARCH intent, is saved to search history. If
 * it has the form start-separator-end, it opens a point-to-point result screen. Past searches
 * appear as chips in a flow layout. The suggestions list is shared with the adapter: each network
 * response clears and refills it, then notifies the adapter.
 */
package com.velvovik.hkbus.view.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.object.SearchSuggestion;
import com.velvovik.hkbus.utilities.HttpGetRequest;
import com.velvovik.hkbus.utilities.SearchHistoryCache;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.p2psearch.P2PSearchResultActivity;
import com.velvovik.hkbus.view.route.RouteDetailsActivity;
import com.velvovik.hkbus.view.stop.StopsSearchActivity;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainSearchActivity extends Activity {

    @Bind(R.id.search_view) SearchView searchView;
    @Bind(R.id.suggest_list) ListView suggest_list;
    @Bind(R.id.tutorial) TextView tutorial;
    @Bind(R.id.history_list) FlowLayout historyList;

    /**
     * Last non-empty text typed into the search box.
     */
    String q = "";
    private ArrayList<SearchSuggestion> suggestions;
    private MainSearchAdapter adapter;
    private UserPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_search);
        // Fills the @Bind fields through the generated binder, so the views can be used from here
        // on.
        ButterKnife.bind(this);

        pref = new UserPreferences(this);

        // Parse search intent
        handleIntent(getIntent());

        // Setup adapter
        suggestions = new ArrayList<>();
        adapter = new MainSearchAdapter(this, R.layout.item_search_suggestion, suggestions);
        suggest_list.setAdapter(adapter);

        // Setup item click listener
        suggest_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter displays.
                SearchSuggestion s = suggestions.get(position);
                // Types other than ROUTE and LOCATION do nothing when tapped.
                if (s.type.compareTo("ROUTE") == 0) {
                    Intent intent = new Intent(MainSearchActivity.this, RouteDetailsActivity.class);
                    intent.putExtra("ROUTE_ID", s.id);
                    intent.putExtra("ROUTE_NAME", s.suggestion);
                    intent.putExtra("COMPANY_NAME", s.company_name);
                    intent.putExtra("START", s.start);
                    intent.putExtra("END", s.end);
                    MainSearchActivity.this.startActivity(intent);
                }
                if (s.type.compareTo("LOCATION") == 0) {
                    Intent intent = new Intent(MainSearchActivity.this, StopsSearchActivity.class);

                    // For locations, the company field holds "lat,lng"
                    String[] parts = s.company_name.split(",");
                    double lat = Double.parseDouble(parts[0]);
                    double lng = Double.parseDouble(parts[1]);

                    intent.putExtra("LOCATION", s.suggestion);
                    intent.putExtra("LAT", lat);
                    intent.putExtra("LNG", lng);
                    MainSearchActivity.this.startActivity(intent);

                }
            }
        });

        // Show the tutorial and hide the suggestion list
        tutorial = ((TextView) this.findViewById(R.id.tutorial));
        tutorial.setVisibility(View.VISIBLE);
        // The list stays hidden until the first suggestion request replaces the tutorial with it.
        suggest_list.setVisibility(View.GONE);

        populateSearchHistory();
        setupQuickSearch();
    }

    /**
     * Adds one inflated chip per stored search, in the order the cache returns them; it runs once
     * per onCreate.
     */
    private void populateSearchHistory() {
        SearchHistoryCache cache = new SearchHistoryCache(this);
        ArrayList<String> searches = cache.getSearchHistory();

        LayoutInflater inflater = getLayoutInflater();
        for (String s : searches) {
            View view = inflater.inflate(R.layout.item_search_history, historyList, false);
            ((TextView) view.findViewById(R.id.keyword)).setText(s);
            historyList.addView(view);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so that later getIntent calls return this one, then treats it
        // like a launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Search action
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Search query
            String query = intent.getStringExtra(SearchManager.QUERY);
            performSearch(query);
        }
    }

    private void setupQuickSearch() {
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Set font size and color in the searchbox
        int searchSrcTextId = getResources().
                getIdentifier("android:id/search_src_text", null, null);
        EditText searchEditText = (EditText) searchView.findViewById(searchSrcTextId);
        searchEditText.setTextSize(14);
        searchEditText.setTextColor(ContextCompat.getColor(this, R.color.black));
        searchEditText.setSingleLine(true);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true overrides the default close, so the search box is not cleared or
                // collapsed.
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                performSearch(query);
                // Returning true marks the query as handled, so the SearchView does not run its
                // own default search.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String new_query) {
                // An empty box fetches nothing, so the list keeps its previous suggestions.
                if (null != new_query && new_query.length() > 0) {
                    q = new_query;
                    getSuggestions(q);
                }
                return true;
            }
        });

        // Show keyboard
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, 0);
    }

    private void getSuggestions(String query) {
        tutorial.setVisibility(View.GONE);
        suggest_list.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<String, String>();
        params.put("q", query);

        HttpGetRequest task = new HttpGetRequest(this, "http://transit.example/api/search/suggestions", params);
        // Requests run on every keystroke, so no progress bar is shown for them.
        task.disableProgressBar();
        task.setOnFinishListener(new HttpGetRequest.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                try {
                    // The list is cleared in place rather than replaced, because the adapter holds
                    // this same list object.
                    suggestions.clear();

                    JSONObject o = new JSONObject(result);
                    // Expects an object whose "data" array has items with id, type, suggestion,
                    // remarks, company, start and end; a missing key throws a JSONException, which
                    // is caught below.
                    JSONArray json_array = o.getJSONArray("data");

                    for (int i = 0; i < json_array.length(); i++) {
                        JSONObject jo = json_array.getJSONObject(i);
                        SearchSuggestion s = new SearchSuggestion();
                        s.id = jo.getInt("id");
                        s.type = jo.getString("type");
                        s.suggestion = jo.getString("suggestion");
                        s.remarks = jo.getString("remarks");
                        s.company_name = jo.getString("company");
                        s.start = jo.getString("start");
                        s.end = jo.getString("end");
                        suggestions.add(s);
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {

            }
        });
        task.execute();
    }

    // Splits "A<sep>B" into start and end points, or returns null
    private String[] splitQuery(String query) {
        // Separators are tried in order, and the first that splits the query into exactly two
        // parts wins. "A到B" gives {"A","B"}, and "到B" gives {"","B"}. "A到" gives one part, because
        // split drops trailing empty strings, and "A到B到C" gives three parts; both of these return
        // null.
        String[] separator = {"去", "到", "至"};
        String[] points = null;

        for (int i = 0; i < separator.length; i++) {
            points = query.split(separator[i]);
            if (points.length == 2) {
                break;
            }
            points = null;
        }

        return points;
    }

    private void performSearch(String query) {
        String s = query.trim();
        // Queries that are blank after trimming are neither saved nor searched.
        if (s.equals("")) {
            return;
        }
        // Kept for the history chips shown when the screen opens again.
        new SearchHistoryCache(this).addSearchHistory(s);

        String[] points = splitQuery(s);

        // A query without a usable separator is still saved to history but opens no screen.
        if (points != null) {
            Intent new_intent;

            // No start point given: search from the user's location
            if (points[0].equals("")) {
                LatLng location = pref.getUserLocation();

                new_intent = new Intent(this, P2PSearchResultActivity.class);
                new_intent.putExtra("START", getResources().getString(
                        R.string.current_location));
                new_intent.putExtra("START_LAT", location.latitude);
                new_intent.putExtra("START_LNG", location.longitude);
                new_intent.putExtra("END", points[1]);
                // Named points are passed with 0.0 coordinates; only the current-location start
                // carries real coordinates.
                new_intent.putExtra("END_LAT", 0.0);
                new_intent.putExtra("END_LNG", 0.0);
                startActivity(new_intent);
            } else {
                new_intent = new Intent(this, P2PSearchResultActivity.class);
                new_intent.putExtra("START", points[0]);
                new_intent.putExtra("START_LAT", 0.0);
                new_intent.putExtra("START_LNG", 0.0);
                new_intent.putExtra("END", points[1]);
                new_intent.putExtra("END_LAT", 0.0);
                new_intent.putExtra("END_LNG", 0.0);
                startActivity(new_intent);
            }


        }
    }
}
