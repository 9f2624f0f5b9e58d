/*
 * Collects a start place and an end place for a point-to-point search, then opens the result
 * screen with their names and coordinates. Each text field fetches place suggestions as the user
 * types. Typing or picking a suggestion zeroes that field's coordinates, so a zero pair marks a
 * place that still has to be geocoded. Coordinates can also come from fragment arguments, from the
 * map-picking activity through onActivityResult, or from the stored user location after
 * GetAddressTask turns it into an address. On search, GetLatLngTask geocodes any zero pair and
 * checks isInputValid before starting the result activity.
 */
package com.velvovik.hkbus;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.hkbus.utilities.GetPlacesAutoCompleteTask;
import com.velvovik.hkbus.adapter.PlacesAutoCompleteAdapter;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FragmentP2PSearch extends Fragment {
	/**
	 * Request codes passed to startActivityForResult on the host activity; onActivityResult tests
	 * them to choose which field receives the picked address.
	 */
	public static final int SELECT_START_LOC = 11;
	public static final int SELECT_END_LOC = 12;
    /**
     * Set to false while code writes into the text fields, so the text watchers neither fetch
     * suggestions nor zero the coordinates. It is set back to true once the write is done.
     */
    boolean user_change = true;
    String start_name = "";
    String end_name = "";
    /**
     * A zero in either coordinate means the place has no known position yet, so GetLatLngTask
     * geocodes it from its name at search time.
     */
    double start_lat = 0;
    double start_lng = 0;
    double end_lat = 0;
    double end_lng = 0;
    /**
     * Chooses which field the here buttons fill: 0 for start and any other value for end.
     * useCurrentLocation reads it, including after GetAddressTask finishes.
     */
    int field_to_set = 0;
    /**
     * Stored user location, read once in onCreateView. It is used for reverse geocoding and copied
     * into a field by the here buttons.
     */
    double lat;
    double lng;
    /**
     * Address text for lat/lng. The first here tap resolves it through GetAddressTask and later
     * taps reuse it; an empty value means it is not resolved yet.
     */
    String current_location = "";
    AutoCompleteTextView start_text, end_text;
    TextView start_map_button;
    TextView end_map_button;
	TextView search_button;
    LinearLayout p2p_exchange_button;
	Handler handler;
	TextView p2p_start_here_button;
	TextView p2p_end_here_button;
    /**
     * Backing lists handed to the two adapters; the suggestion callbacks clear and refill them,
     * then notify the matching adapter.
     */
    ArrayList<String> start_suggestions;
    ArrayList<String> end_suggestions;
    private PlacesAutoCompleteAdapter start_adapter;
	private PlacesAutoCompleteAdapter end_adapter;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	View v = inflater.inflate(R.layout.fragment_p2p_search, container, false);
    	
    	// The stored location is read here only, so lat and lng keep these values for the life of
    	// this view.
    	UserPreferences pref = new UserPreferences(getActivity());
        LatLng loc = pref.getUserLocation();
        lat = loc.latitude;
        lng = loc.longitude;
    	
    	start_text = (AutoCompleteTextView) v.findViewById(R.id.p2p_start_text);
    	end_text = (AutoCompleteTextView) v.findViewById(R.id.p2p_end_text);
    	
    	start_suggestions = new ArrayList<String>();
    	end_suggestions = new ArrayList<String>();
    	
	    start_adapter = new PlacesAutoCompleteAdapter(getActivity(), R.layout.autocomplete_list_item, start_suggestions);
	    end_adapter = new PlacesAutoCompleteAdapter(getActivity(), R.layout.autocomplete_list_item, end_suggestions);
	    
	    start_text.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A suggestion gives a name without a position, so the start coordinates are
                // zeroed and the name gets geocoded on search.
                String desc = (String) parent.getItemAtPosition(position);
                start_text.setText(desc);

                resetStartLatLng();
            }

        });
	    start_text.setAdapter(start_adapter);
	    
	    end_text.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Same as the start field: a picked suggestion zeroes the end coordinates.
                String desc = (String) parent.getItemAtPosition(position);
                end_text.setText(desc);

                resetEndLatLng();
            }

        });
	    end_text.setAdapter(end_adapter);
	    
	    start_text.addTextChangedListener(new TextWatcher(){
	        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
	        @Override public void afterTextChanged(Editable s) {
	                // Runs after each edit. A trimmed query of one character or less is ignored. A
	                // longer one starts a suggestion fetch and zeroes the start coordinates,
	                // because typed text no longer matches a picked position. For example,
	                // changing one letter of a map-picked address drops its coordinates.
	                if(user_change) {
		    	        final String query = s.toString().trim();
		        		if(query.length()>1) {
		        			GetPlacesAutoCompleteTask task = new GetPlacesAutoCompleteTask(query);
			    	        task.setOnFinishListener(new GetPlacesAutoCompleteTask.OnFinishListener() {
			    	            // Refills the list given to start_adapter and notifies the adapter
			    	            // so the dropdown shows the new suggestions.
			    	            public void onSuccessful(ArrayList<String> result) {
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
	    
	    end_text.addTextChangedListener(new TextWatcher(){
	        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
	        }
	        @Override public void afterTextChanged(Editable s) {
	                // Mirrors the start watcher: queries of two or more trimmed characters fetch
	                // end suggestions and zero the end coordinates.
	                if(user_change) {
		    	        final String query = s.toString().trim();
		        		if(query.length()>1) {
		        			GetPlacesAutoCompleteTask task = new GetPlacesAutoCompleteTask(query);
			    	        task.setOnFinishListener(new GetPlacesAutoCompleteTask.OnFinishListener() {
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
	    
	    Bundle data = this.getArguments();
	    // Arguments, when present, prefill both places, and a missing key yields 0 or an empty
	    // name. user_change is false around the setText calls so the text watchers keep the
	    // prefilled coordinates, while a 0 pair still falls back to geocoding on search.
	    if(data != null) {
	    	//set pre-defined search parameters
	    	start_lat = data.getDouble("START_LAT", 0);
	    	start_lng = data.getDouble("START_LNG", 0);
	    	start_name = data.getString("START", "");
	    	end_lat = data.getDouble("END_LAT", 0);
	    	end_lng = data.getDouble("END_LNG", 0);
	    	end_name = data.getString("END", "");

	    	user_change = false;
			start_text.setText(start_name);
			end_text.setText(end_name);
			user_change = true;
	    }
    	
    	start_map_button = (TextView) v.findViewById(R.id.p2p_start_map_button);
    	end_map_button = (TextView) v.findViewById(R.id.p2p_end_map_button);
    	
	    search_button = (TextView) v.findViewById(R.id.p2p_search_button);
    	p2p_exchange_button = (LinearLayout) v.findViewById(R.id.p2p_exchange_button);
		
		p2p_start_here_button = (TextView) v.findViewById(R.id.p2p_start_here_button);
		p2p_end_here_button = (TextView) v.findViewById(R.id.p2p_end_here_button);
	    
    	start_map_button.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		       // Started from the host activity with SELECT_START_LOC; the picked address and
		       // coordinates come back through onActivityResult.
		       Intent intent = new Intent( getActivity(), MapSearchActivity.class);
			   getActivity().startActivityForResult(intent, SELECT_START_LOC);
		    }
		});
    	
    	end_map_button.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		       Intent intent = new Intent( getActivity(), MapSearchActivity.class);
			   getActivity().startActivityForResult(intent, SELECT_END_LOC);
		    }
		});
    	
    	p2p_start_here_button.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		    	// The address is looked up only while current_location is empty; once it is set,
		    	// later taps fill the field directly with no geocoder call.
		    	field_to_set = 0;
				if(current_location.isEmpty()) {
					new GetAddressTask().execute();
				} else {
					useCurrentLocation();
				}
		    }
		});
		
		p2p_end_here_button.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		    	field_to_set = 1;
				if(current_location.isEmpty()) {
					new GetAddressTask().execute();
				} else {
					useCurrentLocation();
				}
		    }
		});
	    
	    p2p_exchange_button.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	    		// Swaps each name together with both of its coordinates so every name keeps its
	    		// position. The adapters are detached and user_change is false during the rewrite,
	    		// so no suggestion list appears and the swapped coordinates are not zeroed.
	    		user_change = false;
	    		disableAutoComplete();
	    		
	    		start_name = start_text.getText().toString();
	    		end_name = end_text.getText().toString();
	    		String temp_name = start_name;
	    		start_name = end_name;
	    		end_name = temp_name;
	    		
	    		double temp_lat = start_lat;
	    		start_lat = end_lat;
	    		end_lat = temp_lat;
	    		
	    		double temp_lng = start_lng;
	    		start_lng = end_lng;
	    		end_lng = temp_lng;
	    		
	    		start_text.setText(start_name);
	    		end_text.setText(end_name);
	    		user_change = true;
	    		setAutoCompleteAdapters();
	        }
	    });
	    
	    
	    search_button.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	        	// Only checks that both trimmed names are non-blank; the coordinates are checked
	        	// after geocoding, in GetLatLngTask.
	        	start_name = start_text.getText().toString().trim();
	        	end_name = end_text.getText().toString().trim();
	        	boolean to_search = false;
	        	if(start_name.length() > 0 && end_name.length() > 0) {
                    to_search = true;
	        	}
	        	if(to_search) {
	        		new GetLatLngTask().execute();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.p2p_search_alert)
					       .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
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
    
	/**
	 * Reattaches the adapters after disableAutoComplete; each programmatic text change is wrapped
	 * by this pair.
	 */
	private void setAutoCompleteAdapters() {
        start_text.setAdapter(start_adapter);
		end_text.setAdapter(end_adapter);
	}
	
	private void disableAutoComplete() {
        start_text.setAdapter(null);
		end_text.setAdapter(null);
	}
	   
	private void resetEndLatLng() {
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
	    // Sends a screen-view hit to the analytics Tracker each time the fragment resumes.
	    MainApplication application = (MainApplication) getActivity().getApplicationContext();
	    Tracker t = application.getTracker();
	    t.setScreenName("Point-to-point Search");
	    t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	private boolean isInputValid() {
    	// Both names must be non-empty and all four coordinates strictly positive. A place whose
    	// geocoding found nothing keeps 0 and fails here; for example, a start of 22.3, 114.1 with
    	// an end still at 0, 0 returns false.
    	if(start_name.length() > 0 && end_name.length() > 0 && start_lat > 0 && start_lng > 0 && end_lat > 0 && end_lng > 0) {
            return true;
    	} else {
            return false;
    	}
	}
	
	/**
	 * Copies current_location and the stored lat/lng into the field chosen by field_to_set.
	 * Suggestions and the watchers are off during the write, so the coordinates just set are not
	 * zeroed.
	 */
	private void useCurrentLocation() {
		user_change = false;
		disableAutoComplete();
		
		if(field_to_set == 0) {
            start_name = current_location;
            start_lat = lat;
            start_lng = lng;
            start_text.setText(start_name);
		} else {
            end_name = current_location;
            end_lat = lat;
            end_lng = lng;
            end_text.setText(end_name);
		}
        
		user_change = true;
		setAutoCompleteAdapters();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is read only for RESULT_OK. The request code decides which field gets the returned
        // ADDRESS, LAT and LNG extras, and the same disable and re-enable wrapping keeps those
        // coordinates.
        if(resultCode == Activity.RESULT_OK && requestCode == SELECT_START_LOC){
    		user_change = false;
    		disableAutoComplete();
        	
        	Bundle inData = data.getExtras();
			start_name = inData.getString("ADDRESS");
			start_lat = inData.getDouble("LAT");
			start_lng = inData.getDouble("LNG");
        	start_text.setText(start_name);
        	
        	user_change = true;
        	setAutoCompleteAdapters();
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == SELECT_END_LOC) {
    		user_change = false;
    		disableAutoComplete();
    		
			Bundle inData = data.getExtras();
			end_name = inData.getString("ADDRESS");
			end_lat = inData.getDouble("LAT");
			end_lng = inData.getDouble("LNG");
        	end_text.setText(end_name);
        	
        	user_change = true;
        	setAutoCompleteAdapters();
		}
	}
	
	/**
	 * Reverse-geocodes the stored lat/lng into current_location behind a progress dialog, then
	 * fills the field chosen by field_to_set.
	 */
	private class GetAddressTask extends AsyncTask<Void, Void, Void> {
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
			try {
				addresses = geocoder.getFromLocation(lat, lng, 1);
			} catch (IOException e) {}
			return null;
        }  
          
        @Override  
        protected void onPostExecute(Void unused) {
        	if(addresses != null && addresses.size() > 0) {
                String address = "";
                for(int i = 0; ; i++) {
                    String temp = addresses.get(0).getAddressLine(i);
                	if(temp != null) {
                        address = address + temp + " ";
                	} else {
                        break;
                	}
                }
                current_location = address;
        	}
			// With no address text, the coordinates become the name; for example, 22.3 and 114.1
			// give "22.3, 114.1".
			if(current_location.isEmpty()) {
                current_location = Double.toString(lat) + ", " + Double.toString(lng);
			}
            useCurrentLocation();
        	
        	if (dialog.isShowing()) {
        		dialog.dismiss();
    		}
        }  
    }
	
	/**
	 * Geocodes each place that still has a zero coordinate, then opens P2PSearchResultActivity or
	 * shows an error dialog.
	 */
	private class GetLatLngTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        List<Address> addresses_start = new ArrayList<Address>();
        List<Address> addresses_end = new ArrayList<Address>();
          
        @Override  
        protected void onPreExecute() {
        	 dialog = new ProgressDialog(getActivity());
             dialog.setMessage(getActivity().getResources().getString(R.string.p2p_geocoding));
             dialog.show();
        }  
          
        @Override  
        protected Void doInBackground(Void... parameters) {
        	start_name = start_text.getText().toString().trim();
        	end_name = end_text.getText().toString().trim();
        	
			Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
			//check if it's a map search result or user-defined entry
			if(start_lat == 0 || start_lng == 0) {
				try {
					addresses_start = geocoder.getFromLocationName(start_name, 1, 22.166705, 113.816638, 22.572453, 114.417453);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(end_lat == 0 || end_lng == 0) {
				try {
					addresses_end = geocoder.getFromLocationName(end_name, 1, 22.166705, 113.816638, 22.572453, 114.417453);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
            return null;  
        }  
          
        @Override  
        protected void onPostExecute(Void unused) {
        	// Only the first match is used. A failed or empty lookup leaves the zeros in place,
        	// and isInputValid then rejects them.
        	if(addresses_start != null && addresses_start.size() > 0) {
        		start_lat = addresses_start.get(0).getLatitude();
            	start_lng = addresses_start.get(0).getLongitude();
        	}
        	if(addresses_end != null && addresses_end.size() > 0) {
        		end_lat = addresses_end.get(0).getLatitude();
            	end_lng = addresses_end.get(0).getLongitude();
        	}
           
        	if (dialog.isShowing()) {
        		dialog.dismiss();
    		}
        	
        	// The extras use the same key names that onCreateView reads from the arguments.
        	if(isInputValid()) {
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
				builder.setMessage(R.string.p2p_search_error)
				       .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				               dialog.dismiss();
				           }
				       });
				
				AlertDialog dialog = builder.create();
				dialog.show();
        	}
        }  
    }
}
