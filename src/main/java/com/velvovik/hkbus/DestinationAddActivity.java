/*
 * Lets the user pick a spot on a map, turn it into an address, name it and save it as a favourite
 * destination. A button hands the map's current center to GetAddressTask, which reverse-geocodes
 * it off the main thread and then writes dest_address, dest_lat and dest_lng before opening the
 * naming dialog. Confirming the dialog sets dest_name and starts SaveDestinationTask, which reads
 * those four fields, posts them with the value from pref.getUUID(), keeps the id the server
 * returns and writes the destination to the local store before finishing the activity. The steps
 * must run in this order because each one reads fields the one before it filled.
 */
package com.velvovik.hkbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvovik.hkbus.object.Destination;
import com.velvovik.hkbus.utilities.DestinationStore;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DestinationAddActivity extends Activity {

	GoogleMap map;
	MapView map_view;
	UserPreferences pref;
	/**
	 * Fallback camera zoom and position, used when the saved user location is not usable.
	 */
	int default_zoom = 15;
	double default_lat = 22.299702;
	double default_lng = 114.172028;
	EditText destination_name;

	String dest_address;
	double dest_lat;
	double dest_lng;
	String dest_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_destination_add);

		pref = new UserPreferences(this);
		double lat, lng;
		LatLng l = pref.getUserLocation();
		// Only a positive latitude counts as a saved location; a latitude of 0 or below, such as
		// 0.0, uses the default coordinates instead.
		if (l.latitude > 0) {
			lat = l.latitude;
			lng = l.longitude;
		} else {
			lat = default_lat;
			lng = default_lng;
		}

		map_view = (MapView) findViewById(R.id.map);
		// The MapView must receive the activity's lifecycle calls, starting with onCreate here,
		// before its map is used.
		map_view.onCreate(savedInstanceState);

		map = map_view.getMap();
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.setMyLocationEnabled(false);

		// Must run before CameraUpdateFactory is used, so it comes ahead of building the camera
		// update.
		MapsInitializer.initialize(this);
		LatLng location = new LatLng(lat, lng);
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location,
				default_zoom);
		map.moveCamera(cameraUpdate);

		Button map_search_button = (Button) findViewById(R.id.map_search_button);
		map_search_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera target is the point at the center of the visible map, so the user
				// chooses a location by panning rather than tapping.
				LatLng location = map.getCameraPosition().target;
				new GetAddressTask().execute(location.latitude,
						location.longitude);
			}

		});
	}

	/**
	 * Called from GetAddressTask.onPostExecute once dest_address is set; the message embeds that
	 * address through a format string resource.
	 */
	private void promptNamingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View dialog = inflater.inflate(R.layout.dialog_add_destination, null);
		TextView msg_field = (TextView) dialog
				.findViewById(R.id.destination_message);
		String msg = getResources().getString(
				R.string.destinations_set_name_instruction, dest_address);
		msg_field.setText(msg);
		destination_name = (EditText) dialog
				.findViewById(R.id.destination_name);
		builder.setView(dialog)
				.setTitle(R.string.destinations_set_name)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String name = destination_name.getText()
										.toString().trim();
								// An empty or whitespace-only name falls back to the looked-up
								// address text.
								if (name.length() == 0)
									name = dest_address;
								dest_name = name;
								// Given the activity so the task's progress dialog attaches to
								// this window.
								new SaveDestinationTask(DestinationAddActivity.this)
										.execute();
							}
						})
				.setNegativeButton(
						R.string.submit_comment_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog d = builder.create();
		d.show();
	}

	@Override
	public void onResume() {
		// Forwarded so the map view follows the activity's lifecycle; it resumes before
		// super.onResume and pauses after super.onPause.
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

	/**
	 * Reverse-geocodes one point; parameters are latitude then longitude, and the result comes
	 * back through the addresses field rather than the return value.
	 */
	private class GetAddressTask extends AsyncTask<Double, Void, Void> {

		private double geo_lat;
		private double geo_lng;
		List<Address> addresses = null;
		ProgressDialog pdialog;

		@Override
		protected void onPreExecute() {
			// Prepare progress dialog
			pdialog = new ProgressDialog(DestinationAddActivity.this);
			pdialog.setTitle(null);
			pdialog.setMessage(getResources().getString(
					R.string.map_search_get_address));
			// Not cancelable, so the screen stays blocked until the lookup finishes.
			pdialog.setCancelable(false);
			pdialog.show();
		}

		@Override
		protected Void doInBackground(Double... parameters) {
			geo_lat = parameters[0];
			geo_lng = parameters[1];
			Geocoder geocoder = new Geocoder(DestinationAddActivity.this,
					Locale.getDefault());

			// On IOException addresses stays null, which onPostExecute treats like an empty result
			// and shows coordinates.
			try {
				addresses = geocoder.getFromLocation(geo_lat, geo_lng, 1);
			} catch (IOException e) {

			}
			return null;
		}

		protected void onPostExecute(Void unused) {
			// Parse the returned address
			String address = "";
			// With no result, 22.299702, 114.172028 would show as "22.300, 114.172", each rounded
			// to three decimals.
			if (addresses != null && addresses.size() > 0) {
				// getAddressLine returns null past the last line, which ends the loop; lines "A"
				// and "B" give "A B " with a trailing space.
				for (int i = 0;; i++) {
					String temp = addresses.get(0).getAddressLine(i);
					if (temp == null)
						break;
					address += temp + " ";
				}
				// When the text starts with this prefix, every occurrence of the prefix followed
				// by a space is removed, not only the leading one.
				if (address.startsWith("香港"))
					address = address.replace("香港 ", "");
			} else {
				// Display the coordinates if address not found
				address = String.format("%.3f", geo_lat) + ", "
						+ String.format("%.3f", geo_lng);
			}

			// Hide progress dialog
			if (pdialog != null && pdialog.isShowing()) {
				pdialog.dismiss();
			}

			// Ask the user to name the destination
			dest_address = address;
			dest_lat = geo_lat;
			dest_lng = geo_lng;
			// onPostExecute runs on the main thread, so opening a dialog here is allowed.
			DestinationAddActivity.this.promptNamingDialog();
		}
	}

	/**
	 * Sends the named destination to the server, then stores it locally and closes the activity
	 * whether or not the request succeeded.
	 */
	public class SaveDestinationTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog progress_dialog;
		Context context;
		/**
		 * Stays -1 unless the server reply parses and contains destination_id.
		 */
		int destination_id = -1;

		public SaveDestinationTask(Context c) {
			context = c;
		}

		protected void onPreExecute() {
			progress_dialog = new ProgressDialog(context);
			progress_dialog.setMessage(context.getResources().getString(
					R.string.please_wait));
			progress_dialog.setCancelable(false);
			progress_dialog.show();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			HttpClient http_client = new DefaultHttpClient();
			HttpPost post = new HttpPost(
					"https://api.example/api/user/add_destination");

			try {
				// Prepare POST request
				// Init input key-value list
				ArrayList<String> params = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				params.add("uuid");
				params.add("name");
				params.add("address");
				params.add("lat");
				params.add("lng");
				values.add(pref.getUUID());
				values.add(dest_name);
				values.add(dest_address);
				values.add(Double.toString(dest_lat));
				values.add(Double.toString(dest_lng));

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				for (int i = 0; i < params.size(); i++) {
					String p = params.get(i);
					String v = values.get(i);
					nameValuePairs.add(new BasicNameValuePair(p, v));
				}

				// Encoded as UTF-8 form data so names and addresses in any script survive the
				// request.
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

				// Execute POST request
				HttpResponse http_response = http_client.execute(post);

				// Get result JSON string
				HttpEntity entity = http_response.getEntity();
				String result_json_text = EntityUtils.toString(entity);
				JSONObject result_json = new JSONObject(result_json_text);

				// Get destination id assigned by the server
				destination_id = result_json.getInt("destination_id");
				// The connection manager is shut down on the success path here and again after the
				// catch on the failure path.
				http_client.getConnectionManager().shutdown();
				return null;

			} catch (Exception e) {
				e.printStackTrace();
			}

			http_client.getConnectionManager().shutdown();
			return null;
		}

		/**
		 * Runs even when the request failed, in which case the local copy carries id -1.
		 */
		protected void onPostExecute(Void unused) {
			// Hide progress dialog
			if (progress_dialog != null)
				progress_dialog.dismiss();
			// Store to Local
			DestinationStore store = new DestinationStore(
					DestinationAddActivity.this);
			Destination d = new Destination();
			d.id = destination_id;
			d.name = dest_name;
			d.address = dest_address;
			d.lat = dest_lat;
			d.lng = dest_lng;
			store.addDestination(d);
			finish();
		}

	}
}
