/*
 * Shows the stops of one bus route in two lists, one per direction, and lets the user pick a stop
 * to be reminded to get off at. onCreateView binds the views, builds both empty lists with their
 * adapters and selects the first tab. loadRouteStops then clears the lists and calls getStops,
 * which fetches the route's stops over HTTP, fills both lists from the response and shows the
 * first direction. Tapping a stop records it and its direction in selected_stop and route_seq and
 * opens a confirmation dialog. Its confirm button hands route_id, route_seq and the stop to the
 * hosting GetOffSetupActivity.
 */
package com.velvovik.hkbus.getoff;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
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
import com.velvovik.hkbus.object.HKBusStop;
import com.velvovik.hkbus.utilities.HttpGetRequest;
import com.velvovik.hkbus.utilities.UserPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteStopsFragment extends Fragment {

    @Bind (R.id.stop_list1)   ListView stop_list1;
    @Bind (R.id.stop_list2)   ListView stop_list2;
    @Bind (R.id.progress)     ProgressBar progress;
    @Bind (R.id.tab_from_start) TextView tab_from_start;
    @Bind (R.id.tab_from_end)   TextView tab_from_end;

    /**
     * Each adapter wraps one of the lists below, so the lists are changed in place and the adapter
     * is told afterwards; assigning a new list object to the field would not reach the adapter.
     */
    StopAdapter adapter1;
    StopAdapter adapter2;
    ArrayList<HKBusStop> stops1;
    ArrayList<HKBusStop> stops2;
    Resources res;
    UserPreferences pref;
    /**
     * Set by the item click listeners just before the dialog opens, and read again when its
     * confirm button is pressed.
     */
    HKBusStop selected_stop;
    int route_id;
    /**
     * Direction of selected_stop: 1 when picked from stop_list1, 2 when picked from stop_list2.
     */
    int route_seq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_getoff_stops, container, false);
        ButterKnife.bind(this, v);
        // The application context is cast to MainApplication, so the app must run with that
        // application class.
        pref = ((MainApplication)getActivity().getApplicationContext()).sharedPref;
        res = getActivity().getResources();
        // Both setup steps use the bound view fields, so they run after ButterKnife.bind.
        setupListViews(v);
        setupTabs(v);
        return v;
    }

    /**
     * Starts loading the stops of route rid. It needs onCreateView to have run, since the lists
     * and adapters it clears are created there. Clearing first empties both lists on screen while
     * the new request runs.
     */
    public void loadRouteStops(int rid) {
        route_id = rid;
        stops1.clear();
        stops2.clear();
        adapter1.notifyDataSetChanged();
        adapter2.notifyDataSetChanged();
        getStops();
    }

    private void setupListViews(View v) {
        // List view
        stops1 = new ArrayList<HKBusStop>();
        adapter1 = new StopAdapter(getActivity(), R.layout.item_getoff_stop, stops1);
        stop_list1.setAdapter(adapter1);
        stops2 = new ArrayList<HKBusStop>();
        adapter2 = new StopAdapter(getActivity(), R.layout.item_getoff_stop, stops2);
        stop_list2.setAdapter(adapter2);
        // The clicked position indexes stops1 directly, since adapter1 shows stops1 in order.
        stop_list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selected_stop = stops1.get(position);
            route_seq = 1;
            invokeGetOffReminderDialog();
            }
        });
        stop_list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected_stop = stops2.get(position);
                route_seq = 2;
                invokeGetOffReminderDialog();
            }
        });
        stop_list1.setVisibility(View.VISIBLE);
        stop_list2.setVisibility(View.GONE);
    }

    /**
     * Tab 0 (from start) shows stop_list1 and tab 1 (from end) shows stop_list2; the first tab is
     * selected on creation.
     */
    private void setupTabs(View v) {
        tab_from_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(0);
            }
        });
        tab_from_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(1);
            }
        });

        // Default to start view
        switchTab(0);
    }

    /**
     * Any value other than 0 selects the second tab. Each branch sets both tabs' backgrounds, both
     * text colours and both lists' visibility, so the chosen tab is white on the selected
     * background and exactly one list is visible.
     */
    private void switchTab(int tab) {
        if (tab == 0) {
            tab_from_start.setBackgroundResource(R.drawable.getoff_stop_tab_selected);
            tab_from_end.setBackgroundResource(R.drawable.getoff_stop_tab_unselected);
            tab_from_start.setTextColor(res.getColor(R.color.white));
            tab_from_end.setTextColor(res.getColor(R.color.grey));
            stop_list1.setVisibility(View.VISIBLE);
            stop_list2.setVisibility(View.GONE);
        } else {
            tab_from_end.setBackgroundResource(R.drawable.getoff_stop_tab_selected);
            tab_from_start.setBackgroundResource(R.drawable.getoff_stop_tab_unselected);
            tab_from_end.setTextColor(res.getColor(R.color.white));
            tab_from_start.setTextColor(res.getColor(R.color.grey));
            stop_list2.setVisibility(View.VISIBLE);
            stop_list1.setVisibility(View.GONE);
        }
    }

    /**
     * Hides both lists behind the progress bar until a response arrives. On success the first list
     * is always the one shown, with its tab.
     */
    private void getStops() {
        progress.setVisibility(View.VISIBLE);
        stop_list1.setVisibility(View.GONE);
        stop_list2.setVisibility(View.GONE);

        Map<String, String> params = new HashMap<String, String>();
        // The only request parameter is the route id stored by loadRouteStops.
        params.put("route_id", Integer.toString(route_id));

        HttpGetRequest task = new HttpGetRequest(getActivity(), "http://transit-api.example/api/getoff/get_route_stops", params);
        task.disableProgressBar();

        task.setOnFinishListener(new HttpGetRequest.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                try {
                    // The lists are cleared again here so that each successful response replaces,
                    // rather than extends, what they hold.
                    stops1.clear();
                    stops2.clear();
                    JSONObject jObject = new JSONObject(result);
                    JSONArray data = jObject.getJSONArray("data");

                    // Parsing data for the first direction
                    JSONArray stops1_array = data.getJSONArray(0);
                    // The response must hold a data array whose first element is an array of
                    // objects with stop, stop_seq, lat and lng. Each object becomes one HKBusStop,
                    // kept in response order, which is also the display order.
                    for (int i=0; i<stops1_array.length(); i++) {
                        JSONObject o = stops1_array.getJSONObject(i);
                        HKBusStop s = new HKBusStop();
                        s.stop_name = o.getString("stop");
                        s.stop_seq  = o.getInt("stop_seq");
                        s.lat       = o.getDouble("lat");
                        s.lng       = o.getDouble("lng");
                        stops1.add(s);
                    }

                    // Parsing data for the second direction (if exists)
                    if (data.length() > 1) {
                        // When data has only one direction, stops2 stays empty and the second tab
                        // shows an empty list.
                        JSONArray stops2_array = data.getJSONArray(1);
                        for (int i=0; i<stops2_array.length(); i++) {
                            JSONObject o = stops2_array.getJSONObject(i);
                            HKBusStop s = new HKBusStop();
                            s.stop_name = o.getString("stop");
                            s.stop_seq  = o.getInt("stop_seq");
                            s.lat       = o.getDouble("lat");
                            s.lng       = o.getDouble("lng");
                            stops2.add(s);
                        }
                    }

                    adapter1.notifyDataSetChanged();
                    adapter2.notifyDataSetChanged();
                    progress.setVisibility(View.GONE);
                    // The first direction is shown with its tab, whichever tab was chosen before.
                    switchTab(0);

                } catch (Exception e) {
                    // A missing key or wrong type ends parsing here with only the stack trace
                    // printed: the progress bar stays visible and both lists stay hidden.
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailed(String result) {
                // A failed request leaves both lists hidden, as getStops set them, and only shows
                // the error toast.
                progress.setVisibility(View.GONE);
                Toast.makeText(progress.getContext(), R.string.load_error, Toast.LENGTH_SHORT).show();
            }
        });

        task.execute();
    }

    /**
     * Asks the user to confirm selected_stop, using the getoff_confirm_msg string with the stop
     * name filled in.
     */
    private void invokeGetOffReminderDialog() {
        HKBusStop stop = this.selected_stop;
        Resources res = getActivity().getResources();
        String msg = res.getString(R.string.getoff_confirm_msg, stop.stop_name);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg)
               .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // setupReminder is given the fields rather than the local stop, so it gets
                       // whatever selected_stop holds when confirm is pressed. The host activity
                       // must be a GetOffSetupActivity for the cast to succeed.
                       dialog.cancel();
                       ((GetOffSetupActivity)getActivity()).setupReminder(route_id, route_seq, selected_stop);
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                   }
               });
        builder.create().show();
    }

    /**
     * Renders each stop row as its 1-based position followed by the stop name.
     */
    private class StopAdapter extends ArrayAdapter<HKBusStop> {

        private ArrayList<HKBusStop> items;
        private Context context;

        public StopAdapter(Context context, int textViewResourceId, ArrayList<HKBusStop> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.context = context;
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reuses the recycled row when one is given and inflates a new item_getoff_stop row
            // otherwise. The child views are looked up again on every call.
            if (v == null) {
                v = inflater.inflate(R.layout.item_getoff_stop, null);
            }
            HKBusStop s = this.items.get(pos);
            TextView title = (TextView) v.findViewById(R.id.title);
            TextView sequence = (TextView) v.findViewById(R.id.sequence);
            // The number shown is the list position, not stop_seq: position 0 shows "1. " and
            // position 4 shows "5. ".
            sequence.setText(Integer.toString(pos+1)+". ");
            title.setText(s.stop_name);
            return v;
        }
    }
}
