/*
 * Lets the user pick a home location by moving a map, then saves it on the device and on a web
 * service. onCreate centres the map on the saved home, else on the stored user location, else on a
 * fixed fallback point. The button sends the map centre to GetAddressTask, which reverse-geocodes
 * it and hands the text and coordinates to saveHomeLocation. The screen closes only after the
 * server confirms and the user dismisses the message.
 */
package com.velvovik.hkbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velvovik.hkbus.object.HomeLocation;
import com.velvovik.hkbus.utilities.GenericPostAsyncTask;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomeLocationActivity extends Activity {

	String home_address;
	UserPreferences pref;

	GoogleMap map;
	MapView map_view;

	/**
	 * Zoom level used when the map first opens.
	 */
	int default_zoom = 15;

	/**
	 * Fallback map centre used when neither a home nor a usable user location is stored.
	 */
	double default_lat = 22.299702;
	double default_lng = 114.172028;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_location);

		pref = new UserPreferences(this);
		
		double lat, lng;
		
		HomeLocation home = pref.getHomeLocation();
		
		if (home == null) {
			LatLng l = pref.getUserLocation();
			// A stored location is used only when its latitude is above zero; a latitude of zero
			// or below falls back to the fixed point.
			if (l.latitude > 0) {
				lat = l.latitude;
				lng = l.longitude;
			} else {	// Default location
				lat = default_lat;
				lng = default_lng;
			}
		} else {
			lat = home.lat;
			lng = home.lng;
		}

		// Initialize & get map data from Google Map API
		map_view = (MapView) findViewById(R.id.map);
		// MapView needs the host's lifecycle calls passed on, starting with onCreate; the
		// overrides at the end pass on the rest.
		map_view.onCreate(savedInstanceState);
		map = map_view.getMap();
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.setMyLocationEnabled(false);
		MapsInitializer.initialize(this);
		LatLng location = new LatLng(lat, lng);
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, default_zoom);
		map.moveCamera(cameraUpdate);

		// Finish button action, resolve and save the target location
		Button map_search_button = (Button) findViewById(R.id.map_search_button);
		map_search_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen point is whatever lies at the map centre when the button is pressed.
				LatLng location = map.getCameraPosition().target;
				new GetAddressTask().execute(location.latitude, location.longitude);
			}
		});
	}

	/************************************************************
	 * AsyncTask - Get Address from GPS location
	 ***********************************************************/
	private class GetAddressTask extends AsyncTask<Double, Void, Void> {
		/**
		 * Set on the background thread and read in onPostExecute; stays null if the lookup throws.
		 */
		List<Address> addresses = null;
		private double geo_lat;
		private double geo_lng;
		ProgressDialog pdialog;

		@Override
		protected void onPreExecute() {
			pdialog = new ProgressDialog(HomeLocationActivity.this);
			pdialog.setTitle(null);
			pdialog.setMessage(getResources().getString(R.string.map_search_get_address));
			// Not cancellable, so the user cannot press the button again while a lookup runs.
			pdialog.setCancelable(false);
			pdialog.show();
		}

		@Override
		protected Void doInBackground(Double... parameters) {
			// Get latlng from parameters
			geo_lat = parameters[0];
			geo_lng = parameters[1];

			// Initialize Geocoder for address-GPS resolution
			Geocoder geocoder = new Geocoder(HomeLocationActivity.this, Locale.getDefault());
			try {
				addresses = geocoder.getFromLocation(geo_lat, geo_lng, 1);
			} catch (IOException e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Reverse-geocoding result
			String address = "";
			// Joins the address lines with spaces until getAddressLine returns null; if the text
			// then starts with the region prefix, every copy of that prefix followed by a space is
			// removed.
			if (addresses != null && addresses.size() > 0) {
				// Concatenate lines
				for (int i = 0; true; i ++) {
					String temp = addresses.get(0).getAddressLine(i);
					if (temp == null) break;
					address += temp + " ";
				}
				
				// Simplify address forms
				if (address.startsWith("香港")) address = address.replace("香港 ", "");
			} else {	// Geocoder gives no results, use latlng instead
				// With no address, the point itself is shown to three decimals; for example,
				// 22.299702 and 114.172028 become "22.300, 114.172".
				address = String.format("%.3f", geo_lat) + ", " + String.format("%.3f", geo_lng);
			}
			
			// Dismiss progressdialog
			if (pdialog != null && pdialog.isShowing()) pdialog.dismiss();
			
			// Save home location to preferences and server
			saveHomeLocation(address, geo_lat, geo_lng);
		}
	}
	
	/**
	 * Stores the home on the device first and then posts it, so the local copy stays even if the
	 * post fails.
	 */
	private void saveHomeLocation(String address, double lat, double lng) {
		pref.setHomeLocation(address, lat, lng);
		
		// Names and values are matched by position, so both lists must be filled in the same
		// order.
		ArrayList<String> params = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		params.add("uuid");
		params.add("address");
		params.add("lat");
		params.add("lng");
		
		values.add(pref.getUUID());
		values.add(address);
		values.add(Double.toString(lat));
		values.add(Double.toString(lng));
		
		// Kept in a field for the success message built in the listener.
		home_address = address;

		GenericPostAsyncTask task = new GenericPostAsyncTask(this, "https://transit.example/api/user/update_address", params, values);
		task.setOnFinishListener(new GenericPostAsyncTask.OnFinishListener() {
			@Override
			public void onSuccessful(String results) {
				// On success the saved address is shown, and the screen closes once the user
				// confirms.
				String message = getResources().getString(R.string.set_home_location_successful, home_address);
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeLocationActivity.this);
				builder.setMessage(message)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								finish();
							}
						});
				AlertDialog d = builder.create();
				d.show();
			}

			@Override
			public void onFailed(String results) {
				
			}
		});
		task.execute();
	}

	@Override
	public void onResume() {
		// The map is resumed before super and paused after it.
		map_view.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		map_view.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		map_view.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		map_view.onLowMemory();
	}
}
