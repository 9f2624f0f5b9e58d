/*
 * Shows the ordered stops of one bus route and lets the user open them on a map, view a stop in
 * street view, or set a get-off reminder for a stop. onCreateView reads the route from the
 * fragment arguments, binds the shared stops list to the adapter, then starts GetRouteStopsTask,
 * which refills that list in place on the main thread. Each row's overflow button stores its row
 * index in selected_pos before showing the popup menu. The street view, reminder dialog and
 * setupReminder all read stops at that index. The reminder service starts only after the server
 * replies to the setup request with a record id.
 */
package com.velvovik.hkbus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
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

import com.velvovik.hkbus.getoff.GetOffReminderRecord;
import com.velvovik.hkbus.getoff.GetOffReminderService;
import com.velvovik.hkbus.objects.HKBusStop;
import com.velvovik.hkbus.utilities.GenericPostAsyncTask;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RouteDetailsStopsFragment extends Fragment {
	
	ListView stop_list;
	ProgressBar progress_bar;
	
	/**
	 * Renders stops and shares the same list instance, so changes made to stops appear once
	 * notifyDataSetChanged is called.
	 */
	RouteStopsAdapter adapter;
	
	/**
	 * Filled by GetRouteStopsTask through clear and addAll rather than reassignment, because the
	 * adapter holds this exact list and a new list would never be shown.
	 */
	ArrayList<HKBusStop> stops;
	
	/**
	 * Route identity and labels from the fragment arguments; route_id and route_seq form the stop
	 * query, and all five are passed on to street view or the reminder request.
	 */
	int route_id;
	int route_seq;
	String route_name;
	String route_start;
	String route_end;
	
	// used to track the selected route stop
	int selected_pos;
	
	// decides which stops are highlighted on the map
	int show_page = 0;
	/**
	 * Read only when show_page is 1: a single stop index, or a start and end index treated as an
	 * inclusive range.
	 */
	int[] highlights;
	
	/**
	 * pref supplies the device UUID and the user's last location; getoff keeps the reminder state
	 * that decides whether a new reminder may be set.
	 */
	UserPreferences pref;
	GetOffReminderRecord getoff;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_route_details_stops, container, false);
        
        // get parameters
        Bundle extras = getArguments();
        // Bundle.getInt returns 0 when a key is absent, so a missing ROUTE_ID or ROUTE_SEQ quietly
        // queries route 0 rather than failing.
        route_id = extras.getInt("ROUTE_ID");
        route_seq = extras.getInt("ROUTE_SEQ");
        route_name = extras.getString("ROUTE_NAME");
        route_start = extras.getString("ROUTE_START");
        route_end = extras.getString("ROUTE_END");
        
        pref = new UserPreferences(getActivity());
        getoff = new GetOffReminderRecord(getActivity());
        
        progress_bar = (ProgressBar)view.findViewById(R.id.progress_bar);
        
        stops = new ArrayList<HKBusStop>();
        stop_list = (ListView)view.findViewById(R.id.stop_list);
        adapter = new RouteStopsAdapter(getActivity(), R.layout.item_route_stop, stops);
        stop_list.setAdapter(adapter);
        
        // Any row tap sends every stop to the map; the tapped position matters only when show_page
        // is 0, where it becomes the single highlighted stop.
        stop_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), RouteMapActivity.class);
				
				// prepare data for the map
				String[] stop_names = new String[stops.size()];
				// Parallel arrays: index i in names, latitudes and longitudes all describe
				// stops.get(i), so all three are filled in the same loop.
				double[] stop_lats = new double[stops.size()];
				double[] stop_lngs = new double[stops.size()];
				for(int i = 0; i < stops.size(); i++) {
					stop_names[i] = stops.get(i).stop_name;
					stop_lats[i] = stops.get(i).lat;
					stop_lngs[i] = stops.get(i).lng;
				}
				
				intent.putExtra("STOP_NAMES", stop_names);
				intent.putExtra("STOP_LATS", stop_lats);
				intent.putExtra("STOP_LNGS", stop_lngs);
				
				// show_page picks the highlight mode: 0 marks the tapped row, 1 uses highlights, 2
				// sends a lone -1; any other value sends no HIGHLIGHTS extra.
				if(show_page == 1) {
					// highlight a range of stops
					if(highlights.length != 1) {
						// Needs h_start <= h_end; for example highlights {3, 6} gives an array of
						// size 6 - 3 + 1 = 4 holding {3, 4, 5, 6}.
						int h_start = highlights[0];
						int h_end = highlights[1];
						
						// highlight list, from h_start to h_end
						int[] highlight_stops = new int[(h_end - h_start) + 1];
						
						int j = 0;
						for(int i = h_start; i <= h_end; i++) {
							highlight_stops[j++] = i;
						}
						
						intent.putExtra("HIGHLIGHTS", highlight_stops);
					} else {
						// highlight a single stop
						intent.putExtra("HIGHLIGHTS", new int[] {highlights[0]});
					}
				}
				if(show_page == 0)
					intent.putExtra("HIGHLIGHTS", new int[] {position});
				if(show_page == 2)
					intent.putExtra("HIGHLIGHTS", new int[] { -1 });
				
				startActivity(intent);
			}
		});
        
        new GetRouteStopsTask().execute();
        
        return view;
	}
	
	/**
	 * Called from a row's overflow button after selected_pos is set; returns true only for the
	 * street view and get-off items so other items fall through as unhandled.
	 */
	public void showMenu(View v) {
		PopupMenu popup = new PopupMenu(getActivity(), v);
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean handled = false;
				
				 switch(item.getItemId()){
		            case R.id.street_view:
		                // show stop location in street view
		            	showStreetView();
		                handled = true;
		                break;
		            case R.id.getoff:
		                // get off reminder
		                invokeGetOffReminderDialog();
		            	handled = true;
		            	break;
		        }
	            
	            return handled;
			}
		});
		popup.getMenuInflater().inflate(R.menu.stop_popup, popup.getMenu());
		popup.show();
	}
	
	/**
	 * Sends the stop's coordinates along with route and stop labels to the street view screen; the
	 * stop comes from selected_pos, not from the view tapped.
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
	
	// show a box informing the user that a reminder is already set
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
	 * Only one reminder may be active at a time: if getoff reports one, the user is told and
	 * nothing else happens; otherwise a confirm dialog, with the stop name formatted into its
	 * message, leads to setupReminder.
	 */
	private void invokeGetOffReminderDialog() {
		// if reminder already set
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
	 * Saves the chosen stop into getoff before posting, because the success callback reads the
	 * stop name and coordinates back from getoff rather than from selected_pos.
	 */
	private void setupReminder() {
		HKBusStop stop = stops.get(selected_pos);
		
		getoff.setRouteID(route_id);
		getoff.setStopName(stop.stop_name);
		getoff.setStopLatLng(stop.lat, stop.lng);
		
		LatLng loc = pref.getUserLocation();
		
		ArrayList<String> params = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		// params and values are paired by index, so the six keys and six values must stay in the
		// same order, e.g. the fifth key lat takes the user's latitude, not the stop's.
		params.add("uuid"); params.add("route_id"); 
		params.add("route_seq"); params.add("stop_seq"); 
		params.add("lat"); params.add("lng"); 
		values.add(pref.getUUID()); values.add(Integer.toString(route_id));
		values.add(Integer.toString(route_seq)); values.add(Integer.toString(stop.stop_seq));
		values.add(Double.toString(loc.latitude)); values.add(Double.toString(loc.longitude));
		
		GenericPostAsyncTask task = new GenericPostAsyncTask(getActivity(),
				"http://transit-api.example/api/getoff/setup_reminder", params, values);
		task.setOnFinishListener(new GenericPostAsyncTask.OnFinishListener() {
			@Override
			public void onSuccessful(String results) {
				// The reply must be a JSON object with an integer record_id; any parse error or
				// exception is only logged, so no service starts, the reminder stays inactive and
				// the user sees no message.
				try {
					JSONObject json = new JSONObject(results);
					int record_id = json.getInt("record_id");
					LatLng loc = getoff.getStopLatLng();
					
					// open up the service
					Intent intent = new Intent(getActivity(), GetOffReminderService.class);
					intent.putExtra("STOP_NAME", getoff.getStopName());
					intent.putExtra("STOP_LAT", loc.latitude);
					intent.putExtra("STOP_LNG", loc.longitude);
					intent.putExtra("RECORD_ID", record_id);
					getActivity().startService(intent);
					
					// set status to true
					getoff.setReminderActive(true);
					getoff.setRecordID(record_id);
					
					Toast.makeText(getActivity(), R.string.route_stop_reminder_success, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String results) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.getoff_error)
				.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						
						// kill the service - just in case
						try {
							Intent intent = new Intent(getActivity(), GetOffReminderService.class);
							getActivity().stopService(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				builder.create().show();
			}
		});
		task.execute();
	}
	
	/**
	 * Loads the route's stops off the main thread; onPostExecute runs on the main thread and is
	 * the only place the shared list is changed.
	 */
	private class GetRouteStopsTask extends AsyncTask<Void, Void, ArrayList<HKBusStop>> {
		@Override
		protected void onPreExecute() {
			progress_bar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ArrayList<HKBusStop> doInBackground(Void... parameters) {
			// Query values are joined into the URL as they are, with no URL encoding.
			String uuid = pref.getUUID();
			
			// create the request
			String url =
					"http://transit-api.example/api/route/get_route_stops" 
					+ "?uuid=" + uuid 
					+ "&route_id=" + Integer.toString(route_id) 
					+ "&route_seq=" + Integer.toString(route_seq);
			
			HttpClient http_client = new DefaultHttpClient();
			
			try {
				HttpGet request = new HttpGet(url);
				HttpResponse http_response = http_client.execute(request);
				HttpEntity entity = http_response.getEntity();
				// Expects a JSON object whose data array holds objects with stop_seq, stop, fare,
				// lat and lng; one missing key throws and the whole fetch returns null.
				String result_json_text = EntityUtils.toString(entity);
				
				JSONObject json = new JSONObject(result_json_text);
				JSONArray json_array = json.getJSONArray("data");
				
				ArrayList<HKBusStop> list = new ArrayList<HKBusStop>();
				for(int i = 0; i < json_array.length(); i++) {
					JSONObject o = json_array.getJSONObject(i);
					
					HKBusStop s = new HKBusStop();
					s.stop_seq = o.getInt("stop_seq");
					s.stop_name = o.getString("stop");
					s.fare = o.getString("fare");
					s.lat = o.getDouble("lat");
					s.lng = o.getDouble("lng");
					
					list.add(s);
				}
				// The connection manager is shut down on both the success and the error path so
				// the client's connections are released.
				http_client.getConnectionManager().shutdown();
				return list;
			} catch(Exception e) {
				e.printStackTrace();
				http_client.getConnectionManager().shutdown();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<HKBusStop> result) {
			// A null result from a failed fetch leaves the current list untouched, but the
			// progress bar is hidden in both cases.
			if(result != null) {
				stops.clear();
				stops.addAll(result);
				adapter.notifyDataSetChanged();
			}
			if(progress_bar.getVisibility() == View.VISIBLE)
				progress_bar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds one row per stop showing its sequence number, name and fare, reusing recycled row
	 * views through a ViewHolder kept in the view's tag.
	 */
	private class RouteStopsAdapter extends ArrayAdapter<HKBusStop> {
		private ArrayList<HKBusStop> stops;
		private Context context;

        public RouteStopsAdapter(Context context, int textViewResourceId, ArrayList<HKBusStop> stops) {
            super(context, textViewResourceId, stops);
            
            this.stops = stops;
            this.context = context;
        }
		
		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			ViewHolder vh;
			// A fresh view is inflated only when there is no recycled one to reuse; its child
			// views are looked up once and cached in the holder.
			if(v == null) {
				v = inflater.inflate(R.layout.item_route_stop, null);
				vh = new ViewHolder();
				
				vh.stop_seq = (TextView)v.findViewById(R.id.stop_number);
				vh.stop_name = (TextView)v.findViewById(R.id.stop_name);
				vh.stop_fare = (TextView)v.findViewById(R.id.fare);
				vh.button_overflow = (ImageView) v.findViewById(R.id.button_overflow);
				
				v.setTag(vh);
			} else {
				vh = (ViewHolder)v.getTag();
			}
			
			HKBusStop s = stops.get(pos);
			
			vh.stop_seq.setText(Integer.toString(s.stop_seq));
			vh.stop_name.setText(s.stop_name);
			vh.stop_fare.setText(s.fare);
			
			// The row index is stored on the button itself because recycled buttons move between
			// rows; the click reads the tag at click time, so selected_pos matches the row
			// currently shown.
			vh.button_overflow.setTag(pos);
			vh.button_overflow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					selected_pos = pos;
					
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
}
