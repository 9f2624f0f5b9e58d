/*
 * Lists the routes of one bus company, lets the user filter them and opens the chosen one.
 * onCreate reads COMPANY_CODE and COMPANY_NAME from the launching intent, titles the screen with
 * the name, attaches a RouteListAdapter over the routes list and starts the fetch; its callback
 * appends the parsed routes and refreshes the adapter. The action bar search view filters that
 * adapter as the user types, and tapping a row opens RouteDetailsActivity for that route. Every
 * resume sends a screen view and a browse event to the analytics tracker.
 */
package com.velvovik.hkbus.view.route;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.adapter.RouteListAdapter;
import com.velvovik.hkbus.object.HKBusRoute;
import com.velvovik.hkbus.utilities.HttpGetRequest;
import com.velvovik.hkbus.utilities.KeyboardHelper;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.BaseActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteListActivity extends BaseActivity {

    UserPreferences pref;
    /**
     * Backing list shared with the adapter and filled only by getRouteList.
     */
    ArrayList<HKBusRoute> routes;
    RouteListAdapter adapter;
    String company_code;
    /**
     * Taken from the intent and copied into every parsed route, because the parser reads only
     * company_code from each server entry.
     */
    String company_name;

    ProgressBar progress_bar;
    ListView route_list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_list);

        pref = new UserPreferences(this);

        // The extras must carry COMPANY_CODE and COMPANY_NAME; the code becomes the request
        // parameter and the name becomes the title.
        Bundle data = getIntent().getExtras();
        company_code = data.getString("COMPANY_CODE");
        company_name = data.getString("COMPANY_NAME");
        setTitle(company_name);

        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
        routes = new ArrayList<HKBusRoute>();

        route_list = (ListView)findViewById(R.id.route_list);
        adapter = new RouteListAdapter(this, R.layout.item_route, routes);
        route_list.setAdapter(adapter);
        route_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The route is read through the adapter rather than from routes, which matters
                // when the adapter's filter has narrowed the rows shown.
                HKBusRoute r = adapter.getRoute(position);
                Intent intent = new Intent(RouteListActivity.this, RouteDetailsActivity.class);
                intent.putExtra("ROUTE_ID", r.route_id);
                intent.putExtra("ROUTE_NAME", r.route_name);
                intent.putExtra("COMPANY_NAME", r.company_name);
                intent.putExtra("START", r.start);
                intent.putExtra("END", r.end);
                startActivity(intent);
            }
        });

        getRouteList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so coming back from a route's details sends
        // another screen view and another Browse Route List event labelled with the company code.
        Tracker t = ((MainApplication) getApplicationContext()).getTracker();
        t.setScreenName("Route List");
        t.send(new HitBuilders.AppViewBuilder().build());

        t.send(new HitBuilders.EventBuilder()
                .setCategory("Routes")
                .setAction("Browse Route List")
                .setLabel(company_code)
                .build());
    }

    /**
     * Requests the routes of company_code. Each entry of the data array needs route_id,
     * route_name, company_code, loc_start_name and loc_end_name. If one is missing, the exception
     * is printed and routes parsed before it stay; the adapter is still refreshed and the progress
     * bar hidden, because those steps come after the catch.
     */
    private void getRouteList() {
        progress_bar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<>();
        params.put("company_code", company_code);

        final String url = "http://transit.example/api/route/get_routes";
        HttpGetRequest task = new HttpGetRequest(this, url, params);
        task.disableProgressBar();
        task.setOnFinishListener(new HttpGetRequest.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    JSONArray json_array = jsonObj.getJSONArray("data");

                    // Appends without clearing, so each call adds to whatever routes already
                    // holds.
                    for(int i = 0; i < json_array.length(); i++) {
                        JSONObject o = json_array.getJSONObject(i);
                        HKBusRoute r = new HKBusRoute();
                        r.route_id = o.getInt("route_id");
                        r.route_name = o.getString("route_name");
                        r.company_name = company_name;
                        r.company_code = o.getString("company_code");
                        r.start = o.getString("loc_start_name");
                        r.end = o.getString("loc_end_name");
                        routes.add(r);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                progress_bar.setVisibility(View.GONE);
            }

            @Override
            public void onFailed(String result) {
                // Failure hides the progress bar and shows a short load_error toast, leaving the
                // list as it was.
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(RouteListActivity.this, R.string.load_error, Toast.LENGTH_SHORT).show();
            }
        });
        task.execute();
    }

    /**
     * Links the action bar search item to this activity's searchable configuration, and filters
     * the adapter both on each change to the query and on submit.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_route_list, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchableInfo searchInfo = searchManager.getSearchableInfo(getComponentName());
        searchView.setSearchableInfo(searchInfo);

        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String q)
            {
                // The query is trimmed and lowercased before filtering, so typing " Ab " filters
                // on "ab".
                String s = q.trim().toLowerCase();
                adapter.getFilter().filter(s);
                // Returning false keeps SearchView's default handling, such as showing
                // suggestions.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String q)
            {
                String s = q.trim().toLowerCase();
                adapter.getFilter().filter(s);
                // Hide soft keyborad when submitted query
                KeyboardHelper.hideKeyboardInActivity(RouteListActivity.this);
                // Returning false lets SearchView go on with its default submit action after the
                // filtering above.
                return false;
            }
        };
        searchView.setOnQueryTextListener(textChangeListener);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
