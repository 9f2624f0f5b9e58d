/*
 * Screen where the user picks a route and then a stop for a get-off reminder, registers it with
 * the server and starts GetOffReminderService with the returned record id. A search box feeds
 * RouteSuggestionsFragment on pager page 0; picking a route calls showRouteStopList, which moves
 * to RouteStopsFragment on page 1; picking a stop calls setupReminder. On open, an intro dialog is
 * shown unless turned off, and the GPS check runs once it is dismissed.
 */
package com.velvovik.hkbus.getoff;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.object.HKBusStop;
import com.velvovik.hkbus.utilities.HttpGetRequest;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetOffSetupActivity extends FragmentActivity {

	ViewPager view_pager;
	GetOffPageAdapter adapter;
	/**
	 * Both fragment references are set only inside GetOffPageAdapter.getItem, so they stay null
	 * until the pager has built each page.
	 */
	RouteSuggestionsFragment fragment_suggestions;
	RouteStopsFragment fragment_stops;	
	CheckBox intro_checkbox;
	EditText query;
	UserPreferences pref;
	GetOffReminderRecord getoff;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getoff_setup);
		
		pref = new UserPreferences(this);
		getoff = new GetOffReminderRecord(this);
		query = (EditText) findViewById(R.id.query);
		// Every edit, including setText calls from code, reloads the suggestions for the whole
		// current text.
		query.addTextChangedListener(new TextWatcher() {
	         @Override
	         public void onTextChanged(CharSequence s, int start, int before, int count) {}

	         @Override
	         public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	         @Override
	         public void afterTextChanged(Editable s) {
	             updateSuggestions(s.toString());
	         }
		});
		
		query.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the search box while on the stop list returns to the suggestions page
				// so new typing shows matching routes.
				int current = view_pager.getCurrentItem(); 
				if(current == 1)
					view_pager.setCurrentItem(0);

				// Returning false lets the EditText still handle the touch for focus and cursor
				// placement.
				return false;
			}
		});
		
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) { 
        		
        		hideKeyboard();
        		finish(); 
        	} 
        });
                
        setupViewPager();
        
        if(pref.shouldShowGetOffIntro())
        	showIntroMessage();
		else
			checkGPS();
	}
	
	/**
	 * Null check skips the call when the suggestions page has not been built yet.
	 */
	public void updateSuggestions(String query) {
		
		if(fragment_suggestions != null)
			fragment_suggestions.getSuggestions(query);
	}
	
	public void showRouteStopList(int route_id, String route_name) {
		
		// Setting the text fires the watcher, so suggestions reload for the route name before the
		// pager moves to the stop list.
		query.setText(route_name);
		view_pager.setCurrentItem(1);
		
		if(fragment_stops != null)
			fragment_stops.loadRouteStops(route_id);
	}
	
	public void hideKeyboard() {

		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		IBinder token = query.getWindowToken();
		imm.hideSoftInputFromWindow(token, 0);
		// Puts the cursor after the last character.
		query.setSelection(query.getText().length());
	}
	
	private void setupViewPager() {

		view_pager = (ViewPager) findViewById(R.id.view_pager);
		adapter = new GetOffPageAdapter(getSupportFragmentManager());
		view_pager.setAdapter(adapter);
		// Limit of 2 keeps both pages alive, so the fragment references keep pointing at live
		// fragments while the user switches pages.
		view_pager.setOffscreenPageLimit(2);
		view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int page) { }

			@Override
			public void onPageScrollStateChanged(int arg0) { }
		});
	}
	
	@Override
	public void onBackPressed() {	
		
		int current = view_pager.getCurrentItem(); 
		// Back on the stop list returns to the suggestions page; only on the suggestions page does
		// it close the screen.
		if(current == 1)
			view_pager.setCurrentItem(0);
		else {
			hideKeyboard();
			finish();
		}
	}
	
    private class GetOffPageAdapter extends FragmentStatePagerAdapter {
    	
        public GetOffPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            Fragment fragment;

            // Index 0 is the suggestions page and 1 the stop list; showRouteStopList and
            // onBackPressed rely on this order.
            switch (index) {
		        case 0:
		        	fragment_suggestions = new RouteSuggestionsFragment();
		        	fragment = fragment_suggestions;
		        	break;
		        case 1:
		        	fragment_stops = new RouteStopsFragment();
		        	fragment = fragment_stops;
		        	break;
		        default:
		        	fragment = new Fragment();
		        	break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
    
    /**
     * Intro dialog; its confirm button leads on to the GPS check.
     */
    private void showIntroMessage() {
    	
    	View dview = getLayoutInflater().inflate(R.layout.dialog_getoff_intro, null);
    	intro_checkbox = (CheckBox) dview.findViewById(R.id.checkbox);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setView(dview)
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	        	   // A checked box stores the choice so onCreate goes straight to checkGPS next
	        	   // time.
	        	   if(intro_checkbox.isChecked())
	        		   pref.turnOffGetOffIntro();
	        	   
	        	   dialog.dismiss();
	        	   // GPS check runs only after the intro is dismissed, so its dialog does not open
	        	   // on top of the intro.
	        	   checkGPS();
	           }
    	});
    	
    	AlertDialog dialog = builder.create();
    	dialog.show();	
    }
    
    
    /**
     * Returns whether the GPS provider is on; when off it also shows a dialog offering the system
     * location settings.
     */
    public boolean checkGPS() {
    	
    	LocationManager lmanager = (LocationManager) 
    			getSystemService(Context.LOCATION_SERVICE);
    	
    	boolean is_enabled = lmanager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	if(is_enabled == false)
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(R.string.getoff_gps_disabled)
	               .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Opens the system location settings screen; this screen stays open
		        	   // underneath.
		        	   Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		        	   startActivity(intent);
		           }
        	})
        	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
               }
        	});
        	
        	AlertDialog dialog = builder.create();
        	dialog.show();
    	}

        return is_enabled;
    }
    
    
    /**
     * Stores the route and stop in the reminder record before the request, because onSuccessful
     * reads the stop name and coordinates back from that record.
     */
    public void setupReminder(int route_id, int direction, final HKBusStop stop) {
    	
    	getoff.setRouteID(route_id);
    	getoff.setStopName(stop.stop_name);
    	getoff.setStopLatLng(stop.lat, stop.lng);
    	
    	// send information to server
    	LatLng loc = pref.getUserLocation();
    	
    	Map<String, String> hashmap = new HashMap<String, String>();
    	hashmap.put("route_id", Integer.toString(route_id));
    	// direction is sent to the server under the key route_seq.
    	hashmap.put("route_seq", Integer.toString(direction));
    	hashmap.put("stop_seq", Integer.toString(stop.stop_seq));
    	hashmap.put("lat", Double.toString(loc.latitude));
		hashmap.put("lng", Double.toString(loc.longitude));
    	
    	HttpGetRequest task = new HttpGetRequest(this, "https://service.example/api/getoff/setup_reminder", hashmap);
    	
    	task.setOnFinishListener(new HttpGetRequest.OnFinishListener() {
			
			@Override
			public void onSuccessful(String result) {
				try
				{					
					JSONObject data = new JSONObject(result);
					// A missing or malformed record_id lands in the catch: no service starts, the
					// screen stays open and the failure is said as when the request fails.
					int record_id = data.getInt("record_id");
					
					// Coordinates come from the record written at the start of setupReminder, not
					// from the server response.
					LatLng loc = getoff.getStopLatLng();
	        		
	        		// start foreground service
	        		Intent intent = new Intent(GetOffSetupActivity.this, GetOffReminderService.class);
	        		intent.putExtra("STOP_NAME", getoff.getStopName());
	        		intent.putExtra("STOP_LAT", loc.latitude);
	        		intent.putExtra("STOP_LNG", loc.longitude);
	        		intent.putExtra("RECORD_ID", record_id);
	        		startService(intent);
	        		// Record is marked active with the server's id only after the service start is
	        		// requested.
	        		getoff.setReminderActive(true);
	        		getoff.setRecordID(record_id);
	        		finish();
				}
				catch(Exception e) { e.printStackTrace(); onFailed(result); }
			}
			
			@Override
			public void onFailed(String result) {
								
				AlertDialog.Builder builder = new AlertDialog.Builder(GetOffSetupActivity.this);
	        	builder.setMessage(R.string.getoff_error)
		               .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			        	   dialog.cancel();
			        	   try {
			        		   // Stops a reminder service that may already be running; the
			        		   // surrounding catch keeps the dialog action from throwing.
			        		   Intent intent = new Intent(GetOffSetupActivity.this, GetOffReminderService.class);
				        	   stopService(intent);
			        	   } catch(Exception e) { e.printStackTrace(); }
			           }
	        	});
	        	
	        	AlertDialog dialog = builder.create();
	        	dialog.show();
			}
		}); 
    	
    	task.execute();
    }
}
