/*
 * Lets the user choose a start and an end place, resolves each to coordinates and opens
 * P2PSearchResultActivity with both. A place can come from typed text with place suggestions, a
 * pick on MapSearchActivity, the saved user location turned into an address, or START/END extras
 * in the fragment arguments. The name and coordinate fields for each side are shared by every
 * handler, and a coordinate of 0 means that side still has to be geocoded. user_change is turned
 * off around each setText made by code, so the text watchers neither fetch suggestions nor clear
 * coordinates.
 */
package com.velvovik.hkbus.view.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.adapter.PlacesAutoCompleteAdapter;
import com.velvovik.hkbus.utilities.GetPlacesAutoCompleteTask;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.p2psearch.P2PSearchResultActivity;
import com.velvovik.hkbus.view.route.MapSearchActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FragmentP2PSearch extends Fragment {

	/**
	 * Request codes for the two map buttons; onActivityResult uses them to decide which side gets
	 * the returned address and coordinates.
	 */
	public static final int SELECT_START_LOC = 11;
	public static final int SELECT_END_LOC = 12;
	@Bind(R.id.p2p_start_text) AutoCompleteTextView startText;
	@Bind(R.id.p2p_end_text) AutoCompleteTextView endText;
	@Bind(R.id.p2p_start_map_button) TextView startMapButton;
	@Bind(R.id.p2p_end_map_button) TextView endMapButton;
	@Bind(R.id.p2p_search_button) TextView searchButton;
	@Bind(R.id.p2p_exchange_button) LinearLayout p2pExchangeButton;
	@Bind(R.id.p2p_start_here_button) TextView p2pStartHereButton;
	@Bind(R.id.p2p_end_here_button) TextView p2pEndHereButton;
	/**
	 * True while text changes come from the user; code that sets text turns it off first so the
	 * watchers skip their lookup and reset, then turns it back on.
	 */
	boolean user_change = true;
	String start_name = "";
	String end_name = "";
	/**
	 * A zero in either coordinate marks that side as unresolved: GetLatLngTask geocodes it by
	 * name, and isInputValid rejects it.
	 */
	double start_lat = 0, start_lng = 0, end_lat = 0, end_lng = 0;
	private PlacesAutoCompleteAdapter start_adapter, end_adapter;
	ArrayList<String> start_suggestions, end_suggestions;
	Handler handler;
	/**
	 * Last user location read from UserPreferences in onCreateView; both here buttons use it, and
	 * GetAddressTask turns it into an address.
	 */
	double lat, lng;
	/**
	 * Field the here buttons fill: 0 means start, and any other value (the end button sets 1)
	 * means end.
	 */
	int field_to_set = 0;
	/**
	 * Empty until GetAddressTask fills it; after that the here buttons reuse it without another
	 * lookup.
	 */
	String current_location = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called and menu_p2p is added to the action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_p2p_search, container, false);
		// Binding must come before any bound view below is used.
		ButterKnife.bind(this, v);
		
		// Get user latest location
		UserPreferences pref = new UserPreferences(getActivity());
		LatLng loc = pref.getUserLocation();
		lat = loc.latitude;
		lng = loc.longitude;
		
		// Initialize auto-complete lists and adapters
		start_suggestions = new ArrayList<String>();
		end_suggestions = new ArrayList<String>();
		// Each adapter wraps its suggestion list itself, so the task callbacks refresh a dropdown
		// by editing that list in place and calling notifyDataSetChanged.
		start_adapter = new PlacesAutoCompleteAdapter(getActivity(), R.layout.autocomplete_list_item, start_suggestions);
		end_adapter = new PlacesAutoCompleteAdapter(getActivity(), R.layout.autocomplete_list_item, end_suggestions);
		
		// Set auto-complete adapters
		startText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Item is the description
				final String desc = (String)parent.getItemAtPosition(position);
				startText.setText(desc);
				// A chosen suggestion is only text, so the start coordinates are cleared and
				// GetLatLngTask geocodes it at search time.
				resetStartLatLng();
			}
		});
		startText.setAdapter(start_adapter);
		endText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Item is the description
				final String desc = (String)parent.getItemAtPosition(position);
				endText.setText(desc);
				resetEndLatLng();
			}
		});
		endText.setAdapter(end_adapter);

		// Text change event
		startText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				if (user_change) {
					String query = s.toString().trim();
					// Needs at least two non-blank characters: "a" is ignored and "ab" starts a
					// task. Each such change starts a new task and clears the start coordinates,
					// because the edited text no longer matches them.
					if (query.length() > 1) {
						GetPlacesAutoCompleteTask task = new GetPlacesAutoCompleteTask(query);
						task.setOnFinishListener(new GetPlacesAutoCompleteTask.OnFinishListener() {
							@Override
							public void onSuccessful(ArrayList<String> result) {
								// Replaces the contents rather than the list, because
								// start_adapter holds this same ArrayList.
								start_suggestions.clear();
								start_suggestions.addAll(result);
								start_adapter.notifyDataSetChanged();
							}
						});
						task.execute();
						resetStartLatLng();
					}
				}
			}
		});
		endText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				if (user_change) {
					String query = s.toString().trim();
					// Same rules as the start watcher, but it fills end_suggestions and clears the
					// end coordinates.
					if (query.length() > 1) {
						GetPlacesAutoCompleteTask task = new GetPlacesAutoCompleteTask(query);
						task.setOnFinishListener(new GetPlacesAutoCompleteTask.OnFinishListener() {
							@Override
							public void onSuccessful(ArrayList<String> result) {
								end_suggestions.clear();
								end_suggestions.addAll(result);
								end_adapter.notifyDataSetChanged();
							}
						});
						task.execute();
						resetEndLatLng();
					}
				}
			}
		});

		// Check if there is auto-filled text
		Bundle data = getArguments();
		if (data != null) {
			// Set start and end location
			start_lat = data.getDouble("START_LAT", 0);
			start_lng = data.getDouble("START_LNG", 0);
			start_name = data.getString("START", "");
			end_lat = data.getDouble("END_LAT", 0);
			end_lng = data.getDouble("END_LNG", 0);
			end_name = data.getString("END", "");

			// The watchers are muted while the fields are filled, so the coordinates just read are
			// not reset and no suggestion lookup runs.
			user_change = false;
			startText.setText(start_name);
			endText.setText(end_name);
			user_change = true;
		}

		// Button events
		startMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MapSearchActivity.class);
				// The picked place comes back through onActivityResult under this request code.
				startActivityForResult(intent, SELECT_START_LOC);
			}
		});
		endMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MapSearchActivity.class);
				startActivityForResult(intent, SELECT_END_LOC);
			}
		});
		p2pStartHereButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no cached address, GetAddressTask resolves one and then calls
				// useCurrentLocation itself; otherwise the cached value is applied at once.
				field_to_set = 0;
				if (current_location.isEmpty()) {
					new GetAddressTask().execute();
				} else {
					useCurrentLocation();
				}
			}
		});
		p2pEndHereButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				field_to_set = 1;
				if (current_location.isEmpty()) {
					new GetAddressTask().execute();
				} else {
					useCurrentLocation();
				}
			}
		});
		p2pExchangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adapters are detached and watchers muted so that swapping the texts neither
				// opens a suggestion dropdown nor clears the swapped coordinates.
				user_change = false;
				disableAutoComplete();
				// Names are read again from the fields, so text typed since the last update is
				// swapped too, along with whatever coordinates each side holds, zeros included.
				start_name = startText.getText().toString();
				end_name = endText.getText().toString();
				String temp_name = start_name;
				start_name = end_name;
				end_name = temp_name;
				double temp_lat = start_lat;
				start_lat = end_lat;
				end_lat = temp_lat;
				double temp_lng = start_lng;
				start_lng = end_lng;
				end_lng = temp_lng;
				startText.setText(start_name);
				endText.setText(end_name);
				user_change = true;
				setAutoCompleteAdapters();
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only blank text is checked here; coordinates are resolved and checked later in
				// GetLatLngTask.
				start_name = startText.getText().toString().trim();
				end_name = endText.getText().toString().trim();
				boolean to_search = false;
				if (start_name.length() > 0 && end_name.length() > 0) {
					to_search = true;
				}
				if (to_search) {
					new GetLatLngTask().execute();
				} else {
					// Shown when either field is blank after trimming; in that case no geocoding
					// starts.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
					builder.setMessage(R.string.p2p_search_alert).setNegativeButton(R.string.back, new DialogInterface.OnClickListener(){  
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss(); 
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});

		return v;
	}

	private void setAutoCompleteAdapters () {
		startText.setAdapter(start_adapter);
		endText.setAdapter(end_adapter);
	}
	
	private void disableAutoComplete() {
		// A null adapter stops the fields from showing suggestions while code sets their text;
		// setAutoCompleteAdapters puts the adapters back.
		startText.setAdapter(null);
		endText.setAdapter(null);
	}
	
	private void resetEndLatLng() {
		// Zeroed coordinates make GetLatLngTask geocode the end name again.
		end_lat = 0;
		end_lng = 0;
	}

	private void resetStartLatLng() {
		start_lat = 0;
		start_lng = 0;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Google Analytics
		Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
		t.setScreenName("Point-to-point Search");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private boolean isInputValid() {
		// Requires strictly positive coordinates, so a zero left by a skipped or failed geocode
		// fails the check. For example, start_lat 22.3 with start_lng 0 is rejected, and so is any
		// negative coordinate.
		return start_name.length() > 0 && end_name.length() > 0 && start_lat > 0 && start_lng > 0 && end_lat > 0 && end_lng > 0;
	}

	/**
	 * Called once current_location is set, either from the cache or at the end of GetAddressTask.
	 */
	private void useCurrentLocation() {
		user_change = false;
		disableAutoComplete();
		if (field_to_set == 0) {
			start_name = current_location;
			start_lat = lat;
			start_lng = lng;
			startText.setText(start_name);
		} else {
			end_name = current_location;
			end_lat = lat;
			end_lng = lng;
			endText.setText(end_name);
		}
		user_change = true;
		setAutoCompleteAdapters();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled map pick leaves the field and its coordinates
		// unchanged. The ADDRESS, LAT and LNG extras are read from the returned intent.
		if (resultCode == Activity.RESULT_OK && requestCode == SELECT_START_LOC) {
			user_change = false;
			disableAutoComplete();
			Bundle inData = data.getExtras();
			start_name = inData.getString("ADDRESS");
			start_lat = inData.getDouble("LAT");
			start_lng = inData.getDouble("LNG");
			startText.setText(start_name);
			user_change = true;
			setAutoCompleteAdapters();
		} else if (resultCode == Activity.RESULT_OK && requestCode == SELECT_END_LOC) {
			user_change = false;
			disableAutoComplete();
			Bundle inData = data.getExtras();
			end_name = inData.getString("ADDRESS");
			end_lat = inData.getDouble("LAT");
			end_lng = inData.getDouble("LNG");
			endText.setText(end_name);
			user_change = true;
			setAutoCompleteAdapters();
		}
	}

	// Creating action bar menu buttons
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_p2p, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	// Handling action bar item clicks
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// No items are handled here; every selection falls through to the default handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a progress dialog and geocodes each unresolved name in the background. Back on the
	 * main thread it stores the first match, validates the input, and either opens the result
	 * screen or shows p2p_search_error.
	 */
	private class GetLatLngTask extends AsyncTask <Void, Void, Void> {
		ProgressDialog dialog;
		/**
		 * Start as empty lists, so a side that is skipped or whose lookup throws has no results
		 * and keeps its current coordinates in onPostExecute.
		 */
		List<Address> addresses_start = new ArrayList<Address>();
		List<Address> addresses_end = new ArrayList<Address>();

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getActivity().getResources().getString(R.string.p2p_geocoding));
			dialog.show();
			start_name = startText.getText().toString().trim();
			end_name = endText.getText().toString().trim();
		}

		@Override
		protected Void doInBackground(Void... parameters) {
			Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
			
			// Start location
			if (start_lat == 0 || start_lng == 0) {
				try {
					// The four numbers are the lower-left and upper-right latitude and longitude
					// corners of the box the match must fall in; at most one result is requested.
					addresses_start = geocoder.getFromLocationName(start_name, 1, 22.166705, 113.816638, 22.572453, 114.417453);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// End location
			if (end_lat == 0 || end_lng == 0) {
				try {
					addresses_end = geocoder.getFromLocationName(end_name, 1, 22.166705, 113.816638, 22.572453, 114.417453);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}
		protected void onPostExecute(Void result) {
			// The null check also covers a lookup that returned null instead of a list.
			if (addresses_start != null && addresses_start.size() > 0) {
				start_lat = addresses_start.get(0).getLatitude();
				start_lng = addresses_start.get(0).getLongitude();
			}
			if (addresses_end != null && addresses_end.size() > 0) {
				end_lat = addresses_end.get(0).getLatitude();
				end_lng = addresses_end.get(0).getLongitude();
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Now we can start searching for routes
			if (isInputValid()) {
				Intent new_intent = new Intent(getActivity(), P2PSearchResultActivity.class);
				new_intent.putExtra("START", start_name);
				new_intent.putExtra("START_LAT", start_lat);
				new_intent.putExtra("START_LNG", start_lng);
				new_intent.putExtra("END", end_name);
				new_intent.putExtra("END_LAT", end_lat);
				new_intent.putExtra("END_LNG", end_lng);
				startActivity(new_intent);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
				builder.setMessage(R.string.p2p_search_error).setNegativeButton(R.string.back, new DialogInterface.OnClickListener(){  
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss(); 
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}
	
	/**
	 * Reverse-geocodes lat and lng into current_location behind a progress dialog, then applies it
	 * to the field picked by field_to_set.
	 */
	private class GetAddressTask extends AsyncTask <Void, Void, Void> {
		ProgressDialog dialog;
		List<Address> addresses = null;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getActivity().getResources().getString(R.string.map_search_get_address));
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... parameters) {
			Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
			// Look up the address of the current location
			try {
				addresses = geocoder.getFromLocation(lat, lng, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		protected void onPostExecute(Void result) {
			if (addresses != null && addresses.size() > 0) {
				String address = "";
				// Joins address lines from index 0 until getAddressLine returns null, each
				// followed by a space; lines "A" and "B" give "A B ".
				for (int i = 0;; i++) {
					String temp = addresses.get(0).getAddressLine(i);
					if (temp == null) {
						current_location = address;
						break;
					} else {
						address += (temp + " ");
					}
				}
			}
			// With no address, the coordinates themselves become the text: 22.3 and 114.1 give
			// "22.3, 114.1".
			if (current_location.isEmpty()) {
				current_location = Double.toString(lat) + ", " + Double.toString(lng);
			}
			
			useCurrentLocation();
			
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
}
