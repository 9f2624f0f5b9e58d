/*
 * Lists the saved destinations and lets the user add one, start a route search from the current
 * location to one, or delete one after confirming. One ArrayList is shared with the adapter;
 * onResume and refreshDestinations refill it in place from DestinationStore and notify the
 * adapter, so the adapter never needs a new list. selected_position carries the long-pressed row
 * from the long-click handler to the remove dialog. toggleViewVisibility shows either the list or
 * the guide text, depending on whether the list is empty.
 */
package com.velvovik.hkbus.view.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.adapter.DestinationAdapter;
import com.velvovik.hkbus.object.Destination;
import com.velvovik.hkbus.utilities.DestinationStore;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.DestinationAddActivity;
import com.velvovik.hkbus.view.p2psearch.P2PSearchResultActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class FragmentDestinations extends Fragment {
    /**
     * Taken from the application object, so the row click reads the user's location from the
     * application's shared preferences instance.
     */
    UserPreferences sharedPref;

    @Bind(R.id.button_add)
    TextView button_add;
    @Bind(R.id.destination_guide)
    TextView instructions;
    @Bind(R.id.destination_list)
    ListView destination_list;

    DestinationAdapter adapter;
    ArrayList<Destination> destinations;

    /**
     * Row last long-pressed, or -1 before any; the remove dialog reads it when it is built and
     * again when removal is confirmed.
     */
    int selected_position = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_destinations, container,false);
        // Fills the three @Bind fields from the inflated view; they stay null until this runs, so
        // it must come before any listener is set on them.
        ButterKnife.bind(this, v);

        // reference to main app class
        sharedPref = ((MainApplication)getActivity().getApplicationContext()).sharedPref;

        button_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs an analytics event before opening the add screen; the new destination
                // appears once onResume reloads the list on return.
                Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Actions")
                        .setAction("Add Favourite Location")
                        .build());

                Intent intent = new Intent(getActivity(), DestinationAddActivity.class);
                startActivity(intent);
            }
        });

        // Starts empty; the adapter keeps this same list object, which later loads only clear and
        // refill.
        destinations = new ArrayList<Destination> ();
        adapter = new DestinationAdapter(getActivity(), R.layout.item_destination, destinations);
        destination_list.setAdapter(adapter);

        destination_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Destination d = destinations.get(position);

                String current_location = getResources().getString(R.string.current_location);
                // The search runs from the stored user location, labelled with the
                // current-location string, to the tapped destination's address and coordinates,
                // passed as the START and END name, latitude and longitude extras.
                LatLng latlng = sharedPref.getUserLocation();

                Intent new_intent = new Intent(getActivity(), P2PSearchResultActivity.class);
                new_intent.putExtra("START", current_location);
                new_intent.putExtra("START_LAT", latlng.latitude);
                new_intent.putExtra("START_LNG", latlng.longitude);
                new_intent.putExtra("END", d.address);
                new_intent.putExtra("END_LAT", d.lat);
                new_intent.putExtra("END_LNG", d.lng);
                startActivity(new_intent);
            }
        });

        destination_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selected_position = position;
                showRemoveDialog();
                // consume the long press so no item click follows it
                return true;
            }
        });

        // The list is still empty here, so the guide text shows until onResume loads the saved
        // destinations.
        toggleViewVisibility();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
        t.setScreenName("Favourite Destinations");
        t.send(new HitBuilders.AppViewBuilder().build());

        // Reloaded on every resume so destinations added on the add screen show on return; copying
        // item by item keeps the adapter's list object unchanged.
        ArrayList<Destination> temp = new DestinationStore(getActivity()).loadDestinations();
        destinations.clear();
        for (int i=0; i<temp.size(); i++) {
            destinations.add(temp.get(i));
        }
        adapter.notifyDataSetChanged();

        toggleViewVisibility();
    }

    private void showRemoveDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String msg = getActivity().getResources().getString(R.string.destinations_remove_message);
        // Adds the chosen destination's name on its own line in brackets, e.g. the message
        // followed by "(Home)", so the user sees which entry will go.
        msg = msg + "\n(" + destinations.get(selected_position).name + ")";

        builder.setMessage(msg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The row is looked up again on confirm, by the position saved at the long
                        // press.
                        Destination d = destinations.get(selected_position);
                        new DestinationStore(getActivity()).removeDestination(d);
                        // Reloads from the store rather than removing from the list, so the view
                        // shows exactly what the store now holds.
                        refreshDestinations();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void toggleViewVisibility(){
        // Exactly one of list and guide is visible: the list when there is at least one
        // destination, the guide otherwise.
        if(destinations.size()>0){
            destination_list.setVisibility(View.VISIBLE);
            instructions.setVisibility(View.GONE);
        }
        else{
            destination_list.setVisibility(View.GONE);
            instructions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Being public, this can also be called from outside the fragment; addAll keeps the same list
     * object the adapter holds.
     */
    public void refreshDestinations(){
        destinations.clear();
        destinations.addAll(new DestinationStore(getActivity()).loadDestinations());
        adapter.notifyDataSetChanged();

        toggleViewVisibility();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_destinations, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here; every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
