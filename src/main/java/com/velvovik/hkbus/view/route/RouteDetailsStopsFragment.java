/*
 * Shows the ordered stops of one route variant, loads them from the transit API into a list, and
 * offers actions for each stop. onCreateView reads the route from the fragment arguments, attaches
 * an adapter over the shared stops list and starts the fetch; the request callback appends the
 * parsed stops and refreshes the adapter. Tapping a row opens the route map with every stop's name
 * and coordinates. Each row's overflow button stores its row in selected_pos before opening a
 * popup menu, and both menu actions read stops.get(selected_pos), so that field must be set before
 * either runs. The get-off action checks GetOffReminderRecord and registers a reminder with the
 * server before starting GetOffReminderService.
 */
package com.velvovik.hkbus.view.route;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.getoff.GetOffReminderRecord;
import com.velvovik.hkbus.getoff.GetOffReminderService;
import com.velvovik.hkbus.object.HKBusStop;
import com.velvovik.hkbus.utilities.HttpGetRequest;
import com.velvovik.hkbus.utilities.HttpPostRequest;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteDetailsStopsFragment extends Fragment {

    @Bind(R.id.progress_bar) ProgressBar progress_bar;
    @Bind(R.id.stop_list) ListView stop_list;

    /**
     * Backing list shared with the adapter and filled only by the stop request, so it stays empty
     * until that request succeeds; list positions index straight into it.
     */
    ArrayList<HKBusStop> stops;

    RouteStopsAdapter adapter;
    int route_id;
    int route_seq;
    String route_name;
    String route_start;
    String route_end;
    /**
     * Row index last chosen through an overflow button; showStreetView, invokeGetOffReminderDialog
     * and setupReminder all read the stop at this index.
     */
    int selected_pos;
    /**
     * Chooses how the map highlights stops: 0 marks the tapped row, 1 uses highlights, and 2 sends
     * -1. It starts at 0.
     */
    int show_page = 0;
    /**
     * Read only when show_page is 1, as either a single stop index or an inclusive start and end
     * pair.
     */
    int[] highlights;
    UserPreferences pref;
    /**
     * Stored get-off reminder state; it is read to block a second reminder and written when a new
     * one is set up.
     */
    GetOffReminderRecord getoff;

    public RouteDetailsStopsFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments must hold ROUTE_ID, ROUTE_SEQ, ROUTE_NAME, ROUTE_START and ROUTE_END, and
     * Bundle.getInt yields 0 for a missing key. Views are bound before progress_bar or stop_list
     * is touched, and the adapter is attached before getRouteStops runs, so fetched stops show up
     * as soon as the adapter is notified.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_route_details_stops, container, false);
        ButterKnife.bind(this, view);

        Bundle extras = getArguments();
        route_id = extras.getInt("ROUTE_ID");
        route_seq = extras.getInt("ROUTE_SEQ");
        route_name = extras.getString("ROUTE_NAME");
        route_start = extras.getString("ROUTE_START");
        route_end = extras.getString("ROUTE_END");

        pref = ((MainApplication) getActivity().getApplicationContext()).sharedPref;
        getoff = new GetOffReminderRecord(getActivity());
        stops = new ArrayList<>();
        adapter = new RouteStopsAdapter(getActivity(), R.layout.item_route_stop, stops);
        stop_list.setAdapter(adapter);
        stop_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), RouteMapActivity.class);

                // Three parallel arrays carry the whole route in list order, and index i in each
                // refers to the same stop, so the map can draw every stop.
                String[] stop_names = new String[stops.size()];
                double[] stop_lats = new double[stops.size()];
                double[] stop_lngs = new double[stops.size()];
                for(int i = 0; i < stops.size(); i++) {
                    stop_names[i] = stops.get(i).stop_name;
                    stop_lats[i] = stops.get(i).lat;
                    stop_lngs[i] = stops.get(i).lng;
                }

                intent.putExtra("STOP_NAMES", stop_names); // String Array
                intent.putExtra("STOP_LATS", stop_lats); // double Array
                intent.putExtra("STOP_LNGS", stop_lngs); // double Array

                // Highlighted stop indices depend on show_page
                if(show_page == 1) {
                    // A single entry highlights just that index; two entries form an inclusive
                    // range that is expanded one by one, so highlights {3, 6} becomes {3, 4, 5,
                    // 6}.
                    if(highlights.length == 1) {
                        intent.putExtra("HIGHLIGHTS", new int[]{ highlights[0] });
                    } else {
                        int h_start = highlights[0];
                        int h_end = highlights[1];
                        int[] highlight_stops = new int[h_end - h_start + 1];
                        int i = 0;
                        for(int x = h_start; x <= h_end; x++) {
                            highlight_stops[i++] = x;
                        }
                        intent.putExtra("HIGHLIGHTS", highlight_stops);
                    }
                }

                if(show_page == 0) {
                    // Only the tapped row is highlighted, so tapping the fifth row sends {4}.
                    intent.putExtra("HIGHLIGHTS", new int[]{ position });
                }

                if(show_page == 2) {
                    // Sends the single value -1, which matches no position in the stop list.
                    intent.putExtra("HIGHLIGHTS", new int[]{ -1 });
                }

                startActivity(intent);
            }
        });

        getRouteStops();
        return view;
    }

    /**
     * Asks the server for the stops of route_id and route_seq, with the fragment's own progress
     * bar shown meanwhile. Each entry of the response's data array needs stop_seq, stop, fare, lat
     * and lng. A missing key or unparsable JSON throws inside the try and the exception is
     * printed; stops appended before it stay in the list, and the adapter refresh and progress bar
     * hiding at the end of the try do not run.
     */
    private void getRouteStops() {
        progress_bar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<>();
        params.put("route_id", Integer.toString(route_id));
        params.put("route_seq", Integer.toString(route_seq));

        final String url = "http://transit.example/api/route/get_route_stops";
        HttpGetRequest task = new HttpGetRequest(getActivity(), url, params);
        task.disableProgressBar();
        task.setOnFinishListener(new HttpGetRequest.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    JSONArray json_array = jsonObj.getJSONArray("data");

                    for (int i = 0; i < json_array.length(); i++) {
                        JSONObject o = json_array.getJSONObject(i);
                        HKBusStop s = new HKBusStop();
                        s.stop_seq = o.getInt("stop_seq");
                        s.stop_name = o.getString("stop");
                        s.fare = o.getString("fare");
                        s.lat = o.getDouble("lat");
                        s.lng = o.getDouble("lng");
                        // Appends without clearing, so each call adds to whatever stops already
                        // holds.
                        stops.add(s);
                    }
                    adapter.notifyDataSetChanged();
                    progress_bar.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String result) {
                progress_bar.setVisibility(View.GONE);
                Toast.makeText(progress_bar.getContext(), R.string.load_error, Toast.LENGTH_SHORT).show();
            }
        });
        task.execute();
    }

    /**
     * Renders one stop per row from the same list the fragment fills, and reuses row views through
     * a holder kept in each row's tag.
     */
    private class RouteStopsAdapter extends ArrayAdapter<HKBusStop> {
        private ArrayList<HKBusStop> stops;
        private Context context;

        public RouteStopsAdapter(Context context, int textViewResourceId,
                                 ArrayList<HKBusStop> stops) {
            super(context, textViewResourceId, stops);
            this.stops = stops;
            this.context = context;
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {

            ViewHolder vh;
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated and its child views looked up once; a recycled row returns its
            // holder through getTag, which avoids repeated findViewById calls.
            if (v == null) {
                v = inflater.inflate(R.layout.item_route_stop, parent, false);
                vh = new ViewHolder();
                vh.stop_seq = (TextView) v.findViewById(R.id.stop_number);
                vh.stop_name = (TextView) v.findViewById(R.id.stop_name);
                vh.stop_fare = (TextView) v.findViewById(R.id.fare);
                vh.button_overflow = (ImageView) v.findViewById(R.id.button_overflow);
                v.setTag(vh);
            } else {
                vh = (ViewHolder) v.getTag();
            }

            HKBusStop s = stops.get(pos);
            String stop_seq = Integer.toString(s.stop_seq);
            vh.stop_seq.setText(stop_seq);
            vh.stop_name.setText(s.stop_name);
            vh.stop_fare.setText(s.fare);
            // The row position is stored on the button and refreshed on every bind, so a recycled
            // row reports the stop it shows now, not the one it was first built for.
            vh.button_overflow.setTag(pos);
            vh.button_overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selected_pos has to be set before showMenu, because every menu action reads
                    // the stop at this index.
                    selected_pos = (Integer) v.getTag();
                    showMenu(v);
                }
            });
            return v;
        }

        private class ViewHolder {
            TextView stop_seq;
            TextView stop_name;
            TextView stop_fare;
            ImageView button_overflow;
        }
    }

    /**
     * Anchors a popup on the tapped overflow button using the stop_popup menu. The street view and
     * get-off items are handled and consume the click; any other item returns false.
     */
    public void showMenu(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.street_view:
                        showStreetView();
                        return true;
                    case R.id.getoff:
                        invokeGetOffReminderDialog();
                        return true;
                    default:
                        return false;
                }
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.stop_popup, popup.getMenu());
        popup.show();
    }

    /**
     * Passes the selected stop's coordinates, sequence number and name to the street view screen,
     * together with the route's name, sequence and end points.
     */
    private void showStreetView() {
        HKBusStop stop = stops.get(selected_pos);
        Intent intent = new Intent(getActivity(), RouteStopStreetView.class);
        intent.putExtra("LAT", stop.lat);
        intent.putExtra("LNG", stop.lng);
        intent.putExtra("ROUTE_NAME", route_name);
        intent.putExtra("ROUTE_SEQ", route_seq);
        intent.putExtra("ROUTE_START", route_start);
        intent.putExtra("ROUTE_END", route_end);
        intent.putExtra("STOP_SEQ", stop.stop_seq);
        intent.putExtra("STOP_NAME", stop.stop_name);
        startActivity(intent);
    }

    /**
     * Shown instead of the confirmation dialog when a reminder is already active; its only button
     * closes it.
     */
    private void showReminderAlreadySetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.route_stop_reminder_set)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Only one reminder can be active at a time. If the record says one is active the user is told
     * so; otherwise a dialog naming the selected stop asks for confirmation and leads to
     * setupReminder, and Cancel just closes it.
     */
    private void invokeGetOffReminderDialog() {
        if(getoff.isReminderActive()) {
            showReminderAlreadySetDialog();
        } else {
            HKBusStop stop = stops.get(selected_pos);
            String msg = getActivity().getResources().getString(R.string.getoff_confirm_msg, stop.stop_name);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(msg)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            setupReminder();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Writes the route, stop name and stop coordinates into the record before the request, then
     * posts the route, the stop sequence and the user's saved location to the server. The active
     * flag and record id are written only in the success path, after the reply yields a record_id.
     */
    private void setupReminder() {
        HKBusStop stop = stops.get(selected_pos);
        getoff.setRouteID(route_id);
        getoff.setStopName(stop.stop_name);
        getoff.setStopLatLng(stop.lat, stop.lng);
        LatLng loc = pref.getUserLocation();

        Map<String, String> params = new HashMap<>();
        params.put("route_id", Integer.toString(route_id));
        params.put("route_seq", Integer.toString(route_seq));
        params.put("stop_seq", Integer.toString(stop.stop_seq));
        params.put("lat", Double.toString(loc.latitude));
        params.put("lng", Double.toString(loc.longitude));

        final String url = "http://transit.example/api/getoff/setup_reminder";
        HttpPostRequest task = new HttpPostRequest(getActivity(), url, params);
        task.setOnFinishListener(new HttpPostRequest.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    int record_id = jsonObj.getInt("record_id");
                    // The coordinates are read back from the record written above, so the service
                    // gets the stop that was chosen before the request.
                    LatLng loc = getoff.getStopLatLng();

                    // Trigger Get Off Reminder
                    Intent intent = new Intent(getActivity(), GetOffReminderService.class);
                    intent.putExtra("STOP_NAME", getoff.getStopName());
                    intent.putExtra("STOP_LAT", loc.latitude);
                    intent.putExtra("STOP_LNG", loc.longitude);
                    intent.putExtra("RECORD_ID", record_id);
                    // The service is started first, and only then are the active flag and the
                    // record id, which is also passed to the service, written to the record.
                    getActivity().startService(intent);

                    // Set Flag
                    getoff.setReminderActive(true);
                    getoff.setRecordID(record_id);

                    Toast.makeText(getActivity(), R.string.route_stop_reminder_success, Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailed(String result) {
                // On failure an error dialog is shown. Pressing its button also stops
                // GetOffReminderService, and any exception from that is printed instead of thrown.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.getoff_error)
                        .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                try {
                                    Intent intent = new Intent(getActivity(), GetOffReminderService.class);
                                    getActivity().stopService(intent);
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.create().show();
            }
        });
        task.execute();
    }
}
