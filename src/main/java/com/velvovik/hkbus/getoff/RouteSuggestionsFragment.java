/*
 * Lists route suggestions for a search query near the user's saved location and opens the stop
 * list of the route the user taps. onCreateView builds the empty list and adapter and immediately
 * requests suggestions for an empty query. getSuggestions(String) stores a new query and repeats
 * the request. Each successful response replaces the contents of suggestions, which
 * SuggestionAdapter shows as rows. A tap passes that row's route id and name to the hosting
 * GetOffSetupActivity.
 */
package com.velvovik.hkbus.getoff;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.utilities.HttpGetRequest;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteSuggestionsFragment extends Fragment {

    ListView suggestion_list;
    SuggestionAdapter adapter;
    ArrayList<Suggestion> suggestions;
    UserPreferences pref;
    /**
     * Last query passed to getSuggestions; it is kept unencoded here and encoded again for each
     * request.
     */
    String q;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_getoff_suggestions, container, false);
        pref = new UserPreferences(getActivity());

        suggestions = new ArrayList<Suggestion>();
        q = "";

        suggestion_list = (ListView) v.findViewById(R.id.list_view);
        adapter = new SuggestionAdapter(getActivity(), R.layout.item_search_suggestion, suggestions);
        suggestion_list.setAdapter(adapter);
        suggestion_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes suggestions directly, since the adapter shows that list in
                // order. The host activity must be a GetOffSetupActivity for the casts below.
                Suggestion s = suggestions.get(position);
                int route_id = s.route_id;
                String route_name = s.route_name;

                ((GetOffSetupActivity)getActivity()).showRouteStopList(route_id, route_name);
                ((GetOffSetupActivity)getActivity()).hideKeyboard();
            }
        });

        // An empty query is requested on creation, so the list is filled before the user types
        // anything.
        getSuggestions("");
        return v;
    }

    public void getSuggestions(String query) {
        q = query;
        getSuggestions();
    }

    /**
     * Sends the stored query together with the user's latitude and longitude as request
     * parameters.
     */
    private void getSuggestions() {
        // Getting URL params
        String query;
        try {
            // The query is percent-encoded as UTF-8 before it goes into the parameters; if
            // encoding throws, no request is sent.
            query = URLEncoder.encode(q, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The location is read from UserPreferences for each request, so a location saved after
        // creation is used by the next search.
        LatLng geo = pref.getUserLocation();
        double lat = geo.latitude;
        double lng = geo.longitude;

        // Build the request
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("lat", Double.toString(lat));
        params.put("lng", Double.toString(lng));
        params.put("q", query);
        HttpGetRequest task = new HttpGetRequest(getActivity(), "http://transit-api.example/api/getoff/get_route_suggestions", params);
        task.disableProgressBar();

        task.setOnFinishListener(new HttpGetRequest.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    JSONArray json_array = jObject.getJSONArray("data");
                    // The list is cleared only once a data array is found, so a response without
                    // one leaves the previous suggestions shown. A bad entry stops the loop with
                    // the earlier entries kept but the adapter not notified.
                    suggestions.clear();
                    for (int i=0; i<json_array.length(); i++) {
                        JSONObject o = json_array.getJSONObject(i);
                        Suggestion s = new Suggestion();
                        s.route_id      = o.getInt("route_id");
                        s.route_name    = o.getString("route_name");
                        s.company_name  = o.getString("company_name");
                        s.start         = o.getString("start");
                        s.end           = o.getString("end");
                        suggestions.add(s);
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A failed request leaves the current suggestions unchanged.
            @Override
            public void onFailed(String result) {
            }
        });

        task.execute();
    }

    public class SuggestionAdapter extends ArrayAdapter<Suggestion> {

        private ArrayList<Suggestion> items;
        private Context context;

        public SuggestionAdapter(Context context, int textViewResourceId, ArrayList<Suggestion> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.context = context;
        }

        /**
         * Stores a row's child views in the row's tag, so recycled rows skip the findViewById
         * lookups.
         */
        private class ViewHolder {
            ImageView icon;
            TextView title;
            TextView subtitle;
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder vh;
            // Only newly inflated rows get a ViewHolder. A recycled row must be one this adapter
            // created, since its tag is cast back to ViewHolder.
            if (v == null) {
                v = inflater.inflate(R.layout.item_search_suggestion, null);
                vh = new ViewHolder();
                vh.icon = (ImageView) v.findViewById(R.id.suggestion_icon);
                vh.title = (TextView) v.findViewById(R.id.title);
                vh.subtitle = (TextView) v.findViewById(R.id.subtitle);
                v.setTag(vh);
            } else {
                vh = (ViewHolder)v.getTag();
            }

            Suggestion s = this.items.get(pos);
            String title = s.route_name + " (" + s.company_name + ")";
            // For example, route 1A of company C running from A to B gives the title "1A (C)" and
            // the subtitle "A 至 B".
            String subtitle = s.start + " 至 " + s.end;

            vh.icon.setImageResource(R.drawable.routes_grey);
            vh.title.setText(title);
            vh.subtitle.setText(subtitle);

            return v;
        }
    }

    /**
     * One parsed entry of the response's data array. route_id and route_name are passed on when
     * the row is tapped; the other fields are only displayed.
     */
    private class Suggestion {
        public int route_id;
        public String route_name;
        public String company_name;
        public String start;
        public String end;
    }
}
