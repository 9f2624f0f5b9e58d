/*
 * Shows bus stops near a location, and the routes serving them, fetched from a web service and
 * listed as two kinds of row. onCreateView takes the place from the fragment arguments, or else
 * from the stored user location, and starts SearchStopsTask. In the second case GetAddressTask
 * also resolves a readable address for the label. SearchStopsTask reads the shared location, lat
 * and lng fields on a background thread and refills the items list that StopListAdapter draws
 * from. Tapping a row opens a map of that stop or the route's details. The map button asks another
 * screen for a new point, and its result restarts the search.
 */
package com.velvovik.hkbus;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.hkbus.objects.HKBusNearByStopsItem;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentStopSearch extends Fragment {
	
	/**
	 * Label at the top showing the place searched around.
	 */
	TextView location_name;
	TextView show_map_button;
	ListView stop_list;
	ProgressBar progress_bar;
	
	/**
	 * Place text sent with the search; SearchStopsTask replaces it with its URL-encoded form, and
	 * the address results overwrite it.
	 */
	String location;
	/**
	 * Raw response body of the latest search, kept as received.
	 */
	String stops_json;
	
	/**
	 * Coordinates the search centres on; they are also passed to the map screens so those open at
	 * the same point.
	 */
	double lat;
	double lng;
	
	/**
	 * Backing list shared with the adapter, which keeps this same instance, so clearing or filling
	 * it and then calling notifyDataSetChanged is how the list on screen changes.
	 */
	ArrayList<HKBusNearByStopsItem> items;
	StopListAdapter adapter;
	
	UserPreferences pref;
	
	/**
	 * Request code for the location picker; onActivityResult acts only on a result carrying this
	 * code together with RESULT_OK.
	 */
	public static final int SELECT_LOCATION = 88;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_stop_search, container, false);
		
		progress_bar = (ProgressBar) view.findViewById(R.id.progress_bar);
		location_name = (TextView) view.findViewById(R.id.location_name);
		
		stop_list = (ListView) view.findViewById(R.id.stop_list);
		items = new ArrayList<HKBusNearByStopsItem>();
		adapter = new StopListAdapter(getActivity(), R.layout.item_nearby_stop_item, items);
		stop_list.setAdapter(adapter);
		
		stop_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Type 0 rows are stop headers and open a map with both the search point and the
				// stop; any other type is a route row and opens that route's details.
				if (items.get(position).type == 0) {
					Intent intent = new Intent(getActivity(), StopsMapActivity.class);
					intent.putExtra("LAT", lat);
					intent.putExtra("LNG", lng);
					intent.putExtra("STOP_LAT", items.get(position).geo_lat);
					intent.putExtra("STOP_LNG", items.get(position).geo_lng);
					intent.putExtra("STOP_TITLE", items.get(position).stop);
					startActivity(intent);
				} else {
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
		
		show_map_button = (TextView) view.findViewById(R.id.show_map_button);
		show_map_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MapSearchActivity.class);
				intent.putExtra("SET_LOCATION", true);
				intent.putExtra("LAT", lat);
				intent.putExtra("LNG", lng);
				// Started through the host activity, so the result reaches the activity's
				// onActivityResult first.
				getActivity().startActivityForResult(intent, SELECT_LOCATION);
			}
		});
		
		pref = new UserPreferences(getActivity());
		
		// Get user location from intent extras. If no location is provided, search for stops nearby.
		Bundle data = getArguments();
		// Arguments carry a named place with coordinates, so the label can be set at once.
		if (data != null) {
			location = data.getString("LOCATION");
			lat = data.getDouble("LAT");
			lng = data.getDouble("LNG");
			
			location_name.setText(location);
		
			new SearchStopsTask().execute();
		} else {
			// No place name here: the search goes out with an empty location and the stored
			// coordinates, and GetAddressTask later fills the label and the location field; the
			// search, started first, does not wait for that address.
			location = "";
			LatLng geo = pref.getUserLocation();
			lat = geo.latitude;
			lng = geo.longitude;

			new SearchStopsTask().execute();
			new GetAddressTask().execute();
		}
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports a screen view to analytics each time the fragment comes back to the front.
		Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
	    t.setScreenName("Stop Search");
	    t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Tells the user the search found nothing; its only button closes the dialog.
	 */
	private void showNotFoundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.nearby_not_found)
				.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog d = builder.create();
		d.show();
	}

	/************************************************************
	 * AsyncTask - Search Nearby Stops
	 ***********************************************************/
	private class SearchStopsTask extends AsyncTask<Void, Void, ArrayList<HKBusNearByStopsItem>> {
		
		/**
		 * Hides the list behind the spinner until onPostExecute swaps them back.
		 */
		@Override
		protected void onPreExecute() {
			progress_bar.setVisibility(View.VISIBLE);
			stop_list.setVisibility(View.GONE);
		}

		@Override
		protected ArrayList<HKBusNearByStopsItem> doInBackground(Void... unused) {
			
			try {
				// Encodes the shared field in place, so location now holds the encoded text; if
				// encoding throws, only spaces are escaped.
				location = URLEncoder.encode(location, "utf-8");
			} catch (Throwable e) {
				location = location.replace(" ", "%20");
			}
			
			ArrayList<HKBusNearByStopsItem> result = new ArrayList<HKBusNearByStopsItem>();
			
			String uuid = pref.getUUID();
			
			// The query carries the device id, the place text and both coordinates, each
			// coordinate written by Double.toString.
			String url = "http://transit.example/api/search/stops?uuid=" + uuid +
					"&location=" + location + "&lat=" + Double.toString(lat) + "&lng=" + Double.toString(lng);
			HttpClient http_client = new DefaultHttpClient();
			// Any failure in the request or the parsing is swallowed; rows are added one at a
			// time, so a failure midway returns only the rows parsed before it, and an early
			// failure returns an empty list.
			try {
				HttpGet request = new HttpGet(url);
				HttpResponse http_response = http_client.execute(request);
				HttpEntity entity = http_response.getEntity();
				String result_json_text = EntityUtils.toString(entity);
				stops_json = result_json_text;
				JSONObject result_json = new JSONObject(result_json_text);
				JSONArray result_array = result_json.getJSONArray("data");
				
				for (int i = 0; i < result_array.length(); i ++) {
					JSONObject o = result_array.getJSONObject(i);
					HKBusNearByStopsItem s = new HKBusNearByStopsItem();
					// The type decides which fields a row carries: 0 has the stop name, distance
					// and position, any other value the route fields; a missing key throws and
					// ends the loop.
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
					result.add(s);
				}
				
			} catch (Throwable e) {
			}
			// Reached on both the success and the failure path, since the catch above lets control
			// fall through, so the client's connections are always released.
			http_client.getConnectionManager().shutdown();
			return result;
		}
		
		@Override
		protected void onPostExecute(ArrayList<HKBusNearByStopsItem> result) {
			// Old rows are dropped before the new ones are added, so a failed search leaves an
			// empty list rather than stale rows.
			items.clear();

			if (result.size() > 0) {
				items.addAll(result);
				adapter.notifyDataSetChanged();
			} else {
				adapter.notifyDataSetChanged();
				// A page left before the answer came has no activity for the dialog.
				if (getActivity() != null)
					showNotFoundDialog();
			}
			
			progress_bar.setVisibility(View.GONE);
			stop_list.setVisibility(View.VISIBLE);
			// Returns to the top so a new result set starts from its first row.
			stop_list.smoothScrollToPosition(0);
		}
	}

	/************************************************************
	 * ArrayAdapter for Nearby Stops List
	 ***********************************************************/
	private class StopListAdapter extends ArrayAdapter<HKBusNearByStopsItem> {

		/**
		 * Context used to get the inflater for new rows.
		 */
		Context context;
		/**
		 * The same list instance as the fragment's items field, read by position in getView and
		 * getItemViewType.
		 */
		private ArrayList<HKBusNearByStopsItem> items;

		public StopListAdapter(Context context, int textViewResourceId, ArrayList<HKBusNearByStopsItem> items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Only a missing view is inflated and a recycled one is reused as it is; this works
			// because the list hands back views of the same view type.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (getItemViewType(position) == 0) {
					v = vi.inflate(R.layout.item_nearby_stop_header, null);
				} else {
					v = vi.inflate(R.layout.item_nearby_stop_item, null);
				}
			}

			HKBusNearByStopsItem s = items.get(position);

			// Header rows fill the stop name and distance, other rows the route name, destination
			// and company.
			if (getItemViewType(position) == 0) {
				TextView stop_name = (TextView) v.findViewById(R.id.stop_name);
				TextView stop_distance = (TextView) v.findViewById(R.id.stop_distance);
				stop_name.setText(s.stop);
				stop_distance.setText(s.distance);
			} else {
				TextView route_name = (TextView) v.findViewById(R.id.route_name);
				TextView destination = (TextView) v.findViewById(R.id.destination);
				TextView company_name = (TextView) v.findViewById(R.id.company_name);
				company_name.setText(s.company_name);
				route_name.setText(s.route_name);
				destination.setText(s.destination);
			}

			return v;
		}

		@Override
		public int getItemViewType(int position) {
			// The row type doubles as the view type, so it must be 0 or 1 to fit the count of 2
			// below.
			return items.get(position).type;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes or a cancelled picker leave the current search as it is.
		if (resultCode == Activity.RESULT_OK && requestCode == SELECT_LOCATION) {
			Bundle inData = data.getExtras();
			// The picker returns an address text and its coordinates; these replace the current
			// place, and a fresh search runs.
			location = inData.getString("ADDRESS");
			lat = inData.getDouble("LAT");
			lng = inData.getDouble("LNG");

			location_name.setText(location);
		
			new SearchStopsTask().execute();
		}
	}
	
	/************************************************************
	 * AsyncTask - Get Address from GPS location
	 ***********************************************************/
	private class GetAddressTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Filled on the background thread and read in onPostExecute; stays null if the lookup
		 * throws.
		 */
		List<Address> addresses = null;
		// Kept from the start, since the page may be left before the lookup ends.
		Context context = getActivity();
		
		@Override
		protected void onPreExecute() {
			// Placeholder text shown while the lookup runs.
			location_name.setText(getActivity().getResources().getString(R.string.map_search_get_address));
		}

		@Override
		protected Void doInBackground(Void... parameters) {
			// Initialize Geocoder for address-GPS resolution
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			try {
				// Asks for at most one address at the current coordinates; an IOException leaves
				// addresses null, which leads to the error text.
				addresses = geocoder.getFromLocation(lat, lng, 1);
			} catch (IOException e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Reverse-geocoding result
			if (addresses != null && addresses.size() > 0) {
				String address = "";

				// Concatenate lines
				for (int i = 0; true; i++) {
					String temp = addresses.get(0).getAddressLine(i);
					if (temp == null)
						break;
					address += temp + " ";
				}
				// The label gets the joined text with its trailing space, while the stored
				// location is trimmed to "A B".
				location_name.setText(address);
				location = address.trim();
			} else { // No results found
				// Display error message
				location_name.setText(context.getResources().getString(R.string.nearby_address_error));
			}
		}
	}
}
