/*
 * Works from the single reminder kept by GetOffReminderRecord: the title and the stop marker come
 * from it, and the second marker comes from the last position saved in UserPreferences. onCreate
 * loads both before asking for the map, so onMapReady can read them. The cancel button runs
 * cancelReminder, which changes the record, sends the request and the broadcast, and then closes
 * the screen. The MapView is not in a fragment, so its create, resume, pause and destroy calls are
 * passed on from the activity's own lifecycle methods.
 */
package com.velvovik.hkbus.getoff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.config.Api;
import com.velvovik.hkbus.config.ConfigFile;
import com.velvovik.hkbus.utilities.HttpGetRequest;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the reminded stop and the user's last position on a map, and ends the reminder: the record
 * goes inactive, the server is told, and GetOffReminderService is sent ACTION_CANCEL_REMINDER,
 * which stops it and removes its notification.
 */
public class GetOffMapActivity extends Activity implements OnMapReadyCallback {

	MapView map_view;
	GetOffReminderRecord getoff;
	UserPreferences pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getoff_map);

		// Both are read before getMapAsync is called, because onMapReady uses them.
		getoff = new GetOffReminderRecord(this);
		pref = new UserPreferences(this);

		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getoff.getStopName());

		TextView button_cancel = (TextView) findViewById(R.id.button_cancel);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelReminder();
			}
		});

		// Initialised before the map is used, so that BitmapDescriptorFactory can build the user's
		// marker icon in onMapReady.
		MapsInitializer.initialize(this);
		map_view = (MapView) findViewById(R.id.map);
		// The MapView gets the saved state too; the map itself arrives later through onMapReady.
		map_view.onCreate(savedInstanceState);
		map_view.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		LatLng stop = getoff.getStopLatLng();
		map.addMarker(new MarkerOptions().position(stop).title(getoff.getStopName()));
		map.addMarker(new MarkerOptions().position(pref.getUserLocation())
				.title(getString(R.string.route_my_location))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.current_location)));
		// The camera centres on the stop, not on the user, at zoom 15.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(stop, 15));
	}

	private void cancelReminder() {
		// Marked inactive first, so that anything reacting to the broadcast below already sees the
		// reminder as ended.
		getoff.setReminderActive(false);

		Map<String, String> params = new HashMap<String, String>();
		params.put("record_id", Integer.toString(getoff.getRecordID()));
		HttpGetRequest task = new HttpGetRequest(this, Api.CANCEL_REMINDER, params);
		// No dialog is shown, since the activity finishes at once. No listener is set either, so
		// the server's answer is ignored.
		task.disableProgressBar();
		task.execute();

		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ConfigFile.ACTION_CANCEL_REMINDER));
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		map_view.onResume();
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
}
