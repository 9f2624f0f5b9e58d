/*
 * Shows the list of bus companies and opens the route list for the company tapped. The list last
 * stored in preferences is shown at once, and then a server request replaces it. processResult
 * clears and refills the same list the adapter holds, notifies the adapter, and writes the list
 * back to preferences when every row parses. The cached flag, set from the stored list's size,
 * decides whether the progress bar appears during the request. Each resume sends a Google
 * Analytics screen view.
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
import com.velvovik.hkbus.adapter.CompanyListAdapter;
import com.velvovik.hkbus.object.HKBusCompany;
import com.velvovik.hkbus.utilities.HttpGetRequest;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.route.RouteListActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentRoutes extends Fragment {

    /**
     * True when preferences held at least one company at view creation; it is read only when the
     * request starts, to choose the progress bar's visibility.
     */
    boolean cached = false;
    CompanyListAdapter adapter;
    /**
     * Taken from preferences in onCreateView and handed to the adapter; processResult changes its
     * contents but never the reference.
     */
    private ArrayList<HKBusCompany> companies;

    @Bind(R.id.company_list)
    ListView companyList;
    @Bind(R.id.progress_bar)
    ProgressBar progressBar;

    UserPreferences pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called, and menu_routes never
        // reaches the host's menu.
        setHasOptionsMenu(true);
    }

    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_routes, container, false);
        // Must run before companyList or progressBar is used, because it fills both fields from v.
        ButterKnife.bind(this,v);
        pref = ((MainApplication) getActivity().getApplicationContext()).sharedPref;

        // The adapter is backed by this same list. Mutate it in place and then notify the adapter,
        // rather than reassigning it. The list last cached shows until the server's answer.
        companies = pref.getCompanyList();
        // Example: two stored companies give cached = true, so the bar stays hidden while the
        // fresh list loads; an empty store gives false, and the bar shows.
        cached = companies.size() > 0;
        adapter = new CompanyListAdapter(getActivity(), R.layout.item_company, companies);
        companyList.setAdapter(adapter);

        companyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), RouteListActivity.class);
                // Both extras come from the row at the clicked position, and the name sent is the
                // company_name_tc value.
                intent.putExtra("COMPANY_CODE", companies.get(position).company_code);
                intent.putExtra("COMPANY_NAME", companies.get(position).company_name_tc);
                getActivity().startActivity(intent);
            }
        });

        getCompanyList();
        return v;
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

    private void getCompanyList(){
        progressBar.setVisibility(cached ? View.GONE : View.VISIBLE);
        HttpGetRequest task = new HttpGetRequest(getActivity(), "http://transit-data.example/api/route/get_companies" , null);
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
            JSONObject jsonResponse = new JSONObject(response);
            // A missing "data" key throws here, before the clear, so the cached rows stay on
            // screen untouched.
            JSONArray json_array = jsonResponse.getJSONArray("data");

            // Old rows, cached or not, are removed, so a new response replaces the list instead
            // of appending duplicates.
            companies.clear();

            for (int i = 0; i < json_array.length(); i++) {
                JSONObject o = json_array.getJSONObject(i);
                HKBusCompany c = new HKBusCompany();
                // Each item must carry all five keys; the JSON names name_tc, name_sc and name_en
                // map onto the company_name_* fields.
                c.id = o.getInt("id");
                c.company_code = o.getString("company_code");
                c.company_name_tc = o.getString("name_tc");
                c.company_name_sc = o.getString("name_sc");
                c.company_name_en = o.getString("name_en");
                companies.add(c);
            }

            // The cache is written only if every row parsed. On an error the rows added before
            // it are shown, and the cache keeps the last whole list.
            adapter.notifyDataSetChanged();
            pref.setCompanyListCache(companies);
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            // Needed because the list may already have been cleared and partly refilled before the
            // error; the adapter must be told so the screen matches the list.
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_routes, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
