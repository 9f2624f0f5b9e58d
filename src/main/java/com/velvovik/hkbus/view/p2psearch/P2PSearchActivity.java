/*
 * Hosts the point-to-point search screen: it always installs a search fragment into the container
 * and, when opened from a scanned link, also asks the user how to use the scanned destination. The
 * link's lat1, lng1 and loc1 query values fill the destination fields. The option the user picks
 * in the dialog replaces the fragment with one that carries those values, and one option also
 * starts the result activity from the stored user location. Otherwise the intent extras END_LAT,
 * END_LNG and END pre-fill the first fragment. The fragment field always points to the newest
 * fragment, which receives forwarded activity results.
 */
package com.velvovik.hkbus.view.p2psearch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.home.FragmentP2PSearch;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

public class P2PSearchActivity extends FragmentActivity {
	
    UserPreferences pref;
	Resources res;
	
	/**
	 * Reassigned each time a new fragment is built, so onActivityResult forwards to whichever
	 * instance was created last.
	 */
	FragmentP2PSearch fragment_p2p_search;
	/**
	 * The destination parsed from the scanned link lives in fields rather than locals because the
	 * dialog callback reads it later.
	 */
	String end;
	double end_lat;
	double end_lng;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_p2p_search);
		
		pref = new UserPreferences(this);
		res = getResources();
		
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		/* check uri from qr code */
		Uri uri = getIntent().getData();
		// Only a link with data shows the dialog, and the default fragment below is still
		// committed afterwards; a dialog choice later replaces that fragment.
		if (uri != null) {
			Tracker t = ((MainApplication) getApplicationContext()).getTracker();
			t.send(new HitBuilders.EventBuilder()
				.setCategory("Actions")
				.setAction("P2P Search by URI")
				.build());
			
			// A missing lat1 or lng1 passes null to parseDouble, which throws, and text such as
			// "abc" throws a format error; both land in the catch and show a toast instead of the
			// dialog.
			try {
				end_lat = Double.parseDouble(uri.getQueryParameter("lat1"));
				end_lng = Double.parseDouble(uri.getQueryParameter("lng1"));
				end = uri.getQueryParameter("loc1");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(res.getString(R.string.scan_qrcode_message, end))
					.setItems(R.array.options_p2p_search, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Option 0 starts from the location held in preferences and passes the
							// same six values to both a new fragment and the result activity; any
							// other option passes only the destination.
							if (which == 0) {
								// calc by current location
								LatLng loc = pref.getUserLocation();
								double start_lat = loc.latitude;
								double start_lng = loc.longitude;
								
								FragmentTransaction fragment_transaction = getSupportFragmentManager().beginTransaction();
								fragment_p2p_search = new FragmentP2PSearch();
								Bundle data = new Bundle();
								data.putDouble("START_LAT", start_lat);
								data.putDouble("START_LNG", start_lng);
								data.putString("START", res.getString(R.string.current_location));
								data.putDouble("END_LAT", end_lat);
								data.putDouble("END_LNG", end_lng);
								data.putString("END", end);
								
								fragment_p2p_search.setArguments(data);
								fragment_transaction.replace(R.id.container, fragment_p2p_search);
								fragment_transaction.commit();
								
								// call search result activity
								Intent intent = new Intent(P2PSearchActivity.this, P2PSearchResultActivity.class);
								intent.putExtra("START_LAT", start_lat);
								intent.putExtra("START_LNG", start_lng);
								intent.putExtra("START", res.getString(R.string.current_location));
								intent.putExtra("END_LAT", end_lat);
								intent.putExtra("END_LNG", end_lng);
								intent.putExtra("END", end);
								startActivity(intent);
								dialog.dismiss();

							} else {
								FragmentTransaction fragment_transaction = getSupportFragmentManager().beginTransaction();
								fragment_p2p_search = new FragmentP2PSearch();
								Bundle data = new Bundle();
								data.putDouble("END_LAT", end_lat);
								data.putDouble("END_LNG", end_lng);
								data.putString("END", end);
								fragment_p2p_search.setArguments(data);
								fragment_transaction.replace(R.id.container, fragment_p2p_search);
								fragment_transaction.commit();
							}
						}
					});
				AlertDialog dialog = builder.create();
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.scan_qrcode_error, Toast.LENGTH_SHORT).show();
			}
		}

		// Runs on every creation, whether or not a link was handled.
		Bundle data = new Bundle();
		FragmentTransaction fragment_transaction = getSupportFragmentManager().beginTransaction();
		fragment_p2p_search = new FragmentP2PSearch();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// These locals shadow the fields, so extras never overwrite a destination taken from a
			// link.
			double end_lat = extras.getDouble("END_LAT", 0);
			double end_lng = extras.getDouble("END_LNG", 0);
			String end = extras.getString("END", "");
			
			// Because of the empty default, a missing END key leaves the fragment without
			// arguments even if coordinates were sent.
			if (!end.isEmpty()) {
				data.putDouble("END_LAT", end_lat);
				data.putDouble("END_LNG", end_lng);
				data.putString("END", end);
				fragment_p2p_search.setArguments(data);
			}
		}
		
		fragment_transaction.replace(R.id.container, fragment_p2p_search);
		fragment_transaction.commit();
	}
	
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result by hand to the most recently created fragment instance.
		if (fragment_p2p_search != null) {
			fragment_p2p_search.onActivityResult(requestCode, resultCode, data);
		}
	}
}
