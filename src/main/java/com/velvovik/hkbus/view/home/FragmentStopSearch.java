/*
 * Shows bus stops and routes near a place by sending a place name and coordinates to a stop search
 * service and filling a two-kind list from the JSON reply. The place comes from the fragment's
 * arguments, from a map picker result, or from the saved user location. Stop rows (type 0) open a
 * map with the user's point and the stop; other rows open route details. The fields location, lat
 * and lng are shared state that every search, the map picker and the reverse-geocoding task read
 * or write, and items is the same list the adapter shows.
 */
package com.velvovik.hkbus.view.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.object.HKBusNearByStopsItem;
import com.velvovik.hkbus.utilities.HttpGetRequest;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.route.MapSearchActivity;
import com.velvovik.hkbus.view.route.RouteDetailsActivity;
import com.velvovik.hkbus.view.stop.StopsMapActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentStopSearch extends Fragment {
    /**
     * Backing list for the adapter; cleared at the start of each search and filled by
     * processResponse, so it holds only the latest reply.
     */
    ArrayList<HKBusNearByStopsItem> items;

    @Bind(R.id.stop_list)
    ListView stopList;

    @Bind(R.id.progress_bar)
    ProgressBar progressBar;

    @Bind(R.id.location_name)
    TextView locationName;

    @Bind(R.id.show_map_button)
    TextView showMapButton;

    UserPreferences pref;
    StopListAdapter adapter;
    /**
     * Place text sent as the location parameter; searchStops replaces it with its URL-encoded
     * form.
     */
    String location;
    double lat, lng;
    /**
     * Request code that ties startActivityForResult from the map button to the check in
     * onActivityResult.
     */
    public static final int SELECT_LOCATION = 88;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_stop_search,
                container, false);
        // Binding must come before any use of the annotated views below, since the listeners,
        // locationName and searchStops depend on them.
        ButterKnife.bind(this, view);

        // The preferences come from the application object and must be set before the no-arguments
        // branch reads the saved user location.
        pref = ((MainApplication) getActivity().getApplicationContext()).sharedPref;

        stopList = (ListView) view.findViewById(R.id.stop_list);
        items = new ArrayList<>();
        // The adapter wraps the same items list, so changes to items show once
        // notifyDataSetChanged is called.
        adapter = new StopListAdapter(getActivity(), R.layout.item_nearby_stop_item, items);

        stopList.setAdapter(adapter);

        stopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows with type 0 are stops: the map gets both the user's point and the stop's
                // point plus its title.
                if (items.get(position).type == 0) {
                    Intent intent = new Intent(getActivity(), StopsMapActivity.class);
                    intent.putExtra("LAT", lat);
                    intent.putExtra("LNG", lng);
                    intent.putExtra("STOP_LAT", items.get(position).geo_lat);
                    intent.putExtra("STOP_LNG", items.get(position).geo_lng);
                    intent.putExtra("STOP_TITLE", items.get(position).stop);
                    startActivity(intent);
                } else {
                    // Any other type is read as a route row, and only the route fields that route
                    // details needs are passed.
                    HKBusNearByStopsItem s = items.get(position);

                    Intent intent = new Intent(getActivity(), RouteDetailsActivity.class);

                    intent.putExtra("ROUTE_ID", s.route_id);
                    intent.putExtra("ROUTE_NAME", s.route_name);
                    intent.putExtra("COMPANY_NAME", s.company_name);

                    intent.putExtra("START", s.start);
                    intent.putExtra("END", s.end);

                    startActivity(intent);
                }
            }
        });

        showMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MapSearchActivity.class);
                // SET_LOCATION asks the picker to return a chosen place, starting from the current
                // coordinates.
                intent.putExtra("SET_LOCATION", true);
                intent.putExtra("LAT", lat);
                intent.putExtra("LNG", lng);
                startActivityForResult(intent, SELECT_LOCATION);
            }
        });

        // With arguments the caller supplies the place; without them the saved user location is
        // used, the search runs with an empty place name, and the address is looked up in the
        // background for the heading.
        Bundle data = getArguments();
        if (data != null) {
            location = data.getString("LOCATION");
            lat = data.getDouble("LAT");
            lng = data.getDouble("LNG");

            locationName.setText(location);

            searchStops();
        } else {
            location = "";

            LatLng geo = pref.getUserLocation();
            lat = geo.latitude;
            lng = geo.longitude;
            searchStops();

            new GetAddressTask().execute();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each return to the page reports one screen view under the name Stop Search.
        Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
        t.setScreenName("Stop Search");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Runs one search for the current location, lat and lng: shows the spinner, empties the list,
     * and starts an HTTP GET whose listener either parses the reply or restores the list with an
     * error toast.
     */
    private void searchStops() {
        progressBar.setVisibility(View.VISIBLE);
        stopList.setVisibility(View.GONE);

        items.clear();

        try {
            // URL-encodes the place and stores it back, so "Mong Kok" becomes "Mong+Kok"; if
            // encoding throws, only spaces are replaced, giving "Mong%20Kok".
            location = URLEncoder.encode(location, "utf-8");
        } catch (Throwable e) {
            location = location.replace(" ", "%20");
        }

        Map<String, String> params = new HashMap<>();
        params.put("location", location);
        params.put("lat", Double.toString(lat));
        params.put("lng", Double.toString(lng));

        HttpGetRequest task = new HttpGetRequest(getActivity(), "http://stops.service.example/api/search/stops", params);
        task.disableProgressBar();

        task.setOnFinishListener(new HttpGetRequest.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                // A page left before its answer came has no activity for its not-found dialog.
                if (getActivity() != null) {
                    processResponse(result);
                }
            }

            @Override
            public void onFailed(String result) {
                progressBar.setVisibility(View.GONE);
                stopList.setVisibility(View.VISIBLE);
                Toast.makeText(stopList.getContext(), R.string.load_error, Toast.LENGTH_SHORT).show();
            }
        });

        task.execute();
    }

    /**
     * Turns the JSON reply into rows: it expects an object whose data array holds entries with a
     * type, where type 0 entries carry stop fields and all others route fields. A malformed entry
     * ends parsing, but rows already added stay and are shown. For example, if the second of three
     * entries lacks route_name, only the first is listed; if the first fails, the list is empty
     * and the not-found dialog appears.
     */
    private void processResponse(String response) {
        try {
            JSONObject resultObj = new JSONObject(response);
            JSONArray array = resultObj.getJSONArray("data");

            for(int i=0; i<array.length(); i++) {
                JSONObject o = array.getJSONObject(i);

                HKBusNearByStopsItem s = new HKBusNearByStopsItem();

                s.type = o.getInt("type");
                if (s.type == 0) {
                    s.stop = o.getString("stop");
                    s.distance = o.getString("distance");

                    s.geo_lat = o.getDouble("geo_lat");
                    s.geo_lng = o.getDouble("geo_lng");
                } else {
                    s.route_id = o.getInt("route_id");
                    s.route_name = o.getString("route_name");

                    s.company_code = o.getString("company_code");
                    s.company_name = o.getString("company_name");

                    s.start = o.getString("start");
                    s.end = o.getString("end");

                    s.destination = o.getString("destination");

                    s.route_seq = o.getInt("route_seq");
                    s.stop_seq = o.getInt("stop_seq");
                }

                items.add(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after parsing whether or not it threw, so partial results still reach the list.
        adapter.notifyDataSetChanged();

        // An empty list, from an empty data array or from a failed parse, shows the not-found
        // dialog instead of a blank page.
        if (items.size() == 0) {
            showNotFoundDialog();
        }

        progressBar.setVisibility(View.GONE);
        stopList.setVisibility(View.VISIBLE);

        stopList.smoothScrollToPosition(0);
    }

    private void showNotFoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.nearby_not_found).setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog d = builder.create();
        d.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the map picker's successful result is used; a cancelled pick leaves the current
        // place and list as they are. The result must carry ADDRESS, LAT and LNG extras.
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_LOCATION) {
            Bundle inData = data.getExtras();

            location = inData.getString("ADDRESS");
            lat = inData.getDouble("LAT");
            lng = inData.getDouble("LNG");

            locationName.setText(location);

            searchStops();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_stop_search, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Two-layout adapter: stop rows use the header layout and route rows the item layout. It keeps
     * its own reference to the list passed in, which is the fragment's items, so both see the same
     * entries.
     */
    private class StopListAdapter extends ArrayAdapter<HKBusNearByStopsItem> {
        Context context;
        private ArrayList<HKBusNearByStopsItem> items;

        public StopListAdapter(Context context, int textViewResourceId, ArrayList<HKBusNearByStopsItem> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public int getViewTypeCount() {
            // ListView recycles views per type, so getItemViewType must return 0 or 1; the
            // server's type values must stay in that range.
            return 2;
        }

        @Override
        public int getItemViewType(int position){
            return items.get(position).type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled view already matches this row's type, because ListView only passes back
            // views of the same type, so the layout is chosen only when inflating a new one.
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(context);

                if (getItemViewType(position) == 0) {
                    v = vi.inflate(R.layout.item_nearby_stop_header, parent, false);
                } else {
                    v = vi.inflate(R.layout.item_nearby_stop_item, parent, false);
                }
            }

            HKBusNearByStopsItem s = items.get(position);

            if (getItemViewType(position) == 0) {
                TextView stop_name = (TextView)v.findViewById(R.id.stop_name);
                TextView stop_distance = (TextView)v.findViewById(R.id.stop_distance);

                stop_name.setText(s.stop);
                stop_distance.setText(s.distance);
            } else {
                TextView route_name = (TextView)v.findViewById(R.id.route_name);
                TextView destination = (TextView)v.findViewById(R.id.destination);
                TextView company_name = (TextView)v.findViewById(R.id.company_name);

                company_name.setText(s.company_name);

                route_name.setText(s.route_name);
                destination.setText(s.destination);
            }

            return v;
        }
    }

    /**
     * Reverse-geocodes lat and lng into one address for the heading: onPreExecute shows a waiting
     * text, doInBackground asks Geocoder for at most one result, and onPostExecute writes either
     * the joined address lines or an error text.
     */
    private class GetAddressTask extends AsyncTask<Void, Void, Void> {
        List<Address> addresses = null;
        // Kept from the start, since the page may be left before the lookup ends.
        Context context = getActivity();

        @Override
        protected void onPreExecute() {
            locationName.setText(getActivity().getResources().getString(R.string.map_search_get_address));
        }

        @Override
        protected Void doInBackground(Void... parameters) {

            Geocoder geocoder = new Geocoder(context, Locale.getDefault());

            try {
                // An IOException leaves addresses null, which onPostExecute shows as the address
                // error.
                addresses = geocoder.getFromLocation(lat, lng, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (addresses != null && addresses.size() > 0) {
                String address = "";

                // Address lines are read until getAddressLine returns null past the last index.
                // With lines "12 Nathan Road" and "Kowloon", the heading gets "12 Nathan Road
                // Kowloon " and location the trimmed "12 Nathan Road Kowloon".
                for(int i=0; true; i++) {
                    String temp = addresses.get(0).getAddressLine(i);

                    if(temp == null) {
                        break;
                    }

                    address = address + temp + " ";
                }

                locationName.setText(address);
                location = address.trim();
            } else {
                // Uses the context kept when the task was created rather than calling getActivity
                // again.
                locationName.setText(context.getResources().getString(R.string.nearby_address_error));
            }
        }
    }
}
