/*
 * Lists the user's saved destinations and lets them search a route to one, add a new one or remove
 * one. The list is loaded from DestinationStore into the destinations field, which the adapter
 * shares by reference, so refreshDestinations refills that same list rather than replacing it. A
 * tap starts a point-to-point search from the saved user location to the chosen destination; a
 * long press records selected_position and opens a confirm dialog that removes the entry from the
 * store and reloads. toggleViewVisibility swaps the list for an instruction text when the list is
 * empty.
 */
package com.velvovik.hkbus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.hkbus.object.Destination;
import com.velvovik.hkbus.utilities.DestinationStore;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class FragmentDestinations extends Fragment {

	UserPreferences pref;
	ArrayList<Destination> destinations;
	DestinationAdapter adapter;
	ListView destination_list;
	TextView instructions;
	TextView button_add;
	/**
	 * Index of the row last long-pressed; -1 until then, and read by showRemoveDialog and its
	 * confirm button.
	 */
	int selected_position = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_destinations, container,
				false);
		pref = new UserPreferences(getActivity());

		button_add = (TextView) v.findViewById(R.id.button_add);
		button_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends an analytics event before opening the add screen; the cast requires the
				// application object to be a MainApplication.
				Tracker t = ((MainApplication) getActivity()
						.getApplicationContext()).getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory("Actions")
						.setAction("Add Favourite Location")
						.build());
				Intent intent = new Intent(getActivity(),
						DestinationAddActivity.class);
				startActivity(intent);
			}
		});

		instructions = (TextView) v.findViewById(R.id.destination_guide);

		destinations = new DestinationStore(getActivity()).loadDestinations();
		destination_list = (ListView) v.findViewById(R.id.destination_list);
		adapter = new DestinationAdapter(getActivity(),
				R.layout.item_destination, destinations);
		destination_list.setAdapter(adapter);

		destination_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {

				// position indexes the same list the adapter shows, so it maps directly to a
				// destination.
				Destination d = destinations.get(position);

				// Go to result activity
				String current_location = getResources().getString(
						R.string.current_location);
				// The start point is the saved user location, labelled with the localized
				// current-location text instead of an address.
				LatLng latlng = pref.getUserLocation();
				Intent new_intent = new Intent(getActivity(),
						P2PSearchResultActivity.class);
				new_intent.putExtra("START", current_location);
				new_intent.putExtra("START_LAT", latlng.latitude);
				new_intent.putExtra("START_LNG", latlng.longitude);
				new_intent.putExtra("END", d.address);
				new_intent.putExtra("END_LAT", d.lat);
				new_intent.putExtra("END_LNG", d.lng);
				startActivity(new_intent);

			}
		});

		destination_list
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> a, View v,
							int position, long id) {
						selected_position = position;
						showRemoveDialog();
						// Consumed, so the press does not also start a search.
						return true;
					}
				});

		toggleViewVisibility();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		Tracker t = ((MainApplication) getActivity().getApplicationContext())
				.getTracker();
		t.setScreenName("Favourite Destinations");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	private void showRemoveDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String msg = getActivity().getResources().getString(
				R.string.destinations_remove_message);
		// Appends the selected destination's name in parentheses on a new line under the message,
		// e.g. "...\n(Home)".
		msg = msg + "\n(" + destinations.get(selected_position).name + ")";
		builder.setMessage(msg)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Destination d = destinations
										.get(selected_position);
								// Removes the entry from the store first, then refreshDestinations
								// reloads from the store so the list matches what is saved.
								DestinationStore store = new DestinationStore(
										getActivity());
								store.removeDestination(d);
								refreshDestinations();
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private class DestinationAdapter extends ArrayAdapter<Destination> {

		/**
		 * The same list object as the fragment's destinations, so changes made by
		 * refreshDestinations show up here.
		 */
		private ArrayList<Destination> items;

		public DestinationAdapter(Context context, int textViewResourceId,
				ArrayList<Destination> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused as they are; both text views are looked up on every call
			// since no holder is cached.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.item_destination, null);
			}
			Destination d = items.get(position);
			TextView name = (TextView) v.findViewById(R.id.name);
			TextView address = (TextView) v.findViewById(R.id.address);
			name.setText(d.name);
			address.setText(d.address);
			return v;
		}

	}

	private void toggleViewVisibility() {
		// An empty list hides the ListView and shows the guide text in its place.
		if (destinations.size() > 0) {
			destination_list.setVisibility(View.VISIBLE);
			instructions.setVisibility(View.GONE);
		} else {
			destination_list.setVisibility(View.GONE);
			instructions.setVisibility(View.VISIBLE);
		}
	}

	public void refreshDestinations() {
		// Cleared and refilled in place because the adapter holds this exact list; assigning a new
		// list would leave the adapter on the old rows. notifyDataSetChanged then redraws and
		// toggleViewVisibility updates which view shows.
		destinations.clear();
		destinations.addAll(new DestinationStore(getActivity())
				.loadDestinations());
		adapter.notifyDataSetChanged();
		toggleViewVisibility();
	}

}
