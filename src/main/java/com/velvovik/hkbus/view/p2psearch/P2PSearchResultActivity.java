/*
 * Shows point-to-point route results for a start and an end passed as intent extras. onCreate
 * reads the six START and END values and builds the list with a hidden taxi header. performSearch
 * then sends the values as query parameters in an asynchronous GET request. On success,
 * displayResults parses the JSON into result rows, each a list of legs, and fills the taxi header.
 * An empty reply, a failed request, a parse error or an empty data array each show a dialog that
 * closes the activity. When the reply enables it, tapping the header opens the taxi app, its
 * launcher or its store page.
 */
package com.velvovik.hkbus.view.p2psearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.adapter.P2PSearchResultAdapter;
import com.velvovik.hkbus.object.P2PSearchResult;
import com.velvovik.hkbus.utilities.AdHelper;
import com.velvovik.hkbus.utilities.AppAdTracker;
import com.velvovik.hkbus.utilities.Helper;
import com.velvovik.hkbus.utilities.HttpGetRequest;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class P2PSearchResultActivity extends Activity {
	
	UserPreferences pref;
	ListView result_list;
	
	/**
	 * Set only after a successful parse; the header click listener reads it when the header is
	 * tapped.
	 */
	Taxi taxi;
	
	/**
	 * Backing list shared with the adapter, filled in place so that notifyDataSetChanged shows the
	 * new rows.
	 */
	ArrayList<P2PSearchResult> results;
	P2PSearchResultAdapter adapter;
	View header;
	
	String start;
	double start_lat;
	double start_lng;
	String end;
	double end_lat;
	double end_lng;
	
	/**
	 * A successful search also shows the scanned-destination dialog only while this is true.
	 */
	boolean show_dialog = false;
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.activity_p2p_search_result);
		pref = new UserPreferences(this);
		
		// Extras are read without null checks, so the caller must supply all six keys.
		Bundle data = getIntent().getExtras();
		start = data.getString("START");
		start_lat = data.getDouble("START_LAT");
		start_lng = data.getDouble("START_LNG");
		end = data.getString("END");
		end_lat = data.getDouble("END_LAT");
		end_lng = data.getDouble("END_LNG");
		
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// create adapter
		results = new ArrayList<P2PSearchResult>();
		result_list = (ListView) findViewById(R.id.result_list);
		adapter = new P2PSearchResultAdapter(this, R.layout.item_p2p_result, results);
		adapter.setLocations(start, end);
		
		// add header
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with the list as parent but not attached, so it gets list layout params; it is
		// added before setAdapter and stays GONE until taxi data arrives.
		header = inflater.inflate(R.layout.header_taxi_info, result_list, false);
		result_list.addHeaderView(header);
		header.setVisibility(View.GONE);

		result_list.setAdapter(adapter);
		
		// perform search
		performSearch();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Tracker t = ((MainApplication) getApplicationContext()).getTracker();
		t.setScreenName("P2P Search Results");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	private void performSearch() {
	    String s, e;
	    
	    // Names are encoded before they go into params, so "Mong Kok" becomes "Mong+Kok"; if
	    // encoding fails, only the spaces are replaced, giving "Mong%20Kok".
	    try {
	    	s = URLEncoder.encode(start, "utf-8");
	    	e = URLEncoder.encode(end, "utf-8");
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    	s = start.replace(" ", "%20");
	    	e = end.replace(" ", "%20");
	    }
	    
		Map<String, String> params = new HashMap<String, String>();
		params.put("location1", s);
		params.put("geo_lat1", Double.toString(start_lat));
		params.put("geo_lng1", Double.toString(start_lng));
		params.put("location2", e);
		params.put("geo_lat2", Double.toString(end_lat));
		params.put("geo_lng2", Double.toString(end_lng));
		
		HttpGetRequest task = new HttpGetRequest(this, "http://transit.example/api/search/p2p_search", params);
		
		task.setOnFinishListener(new HttpGetRequest.OnFinishListener() {
			@Override
			public void onSuccessful(String result) {
				// An empty body counts as not found, the same as a failed request.
				if (result.length() > 0) {
					try {
						displayResults(result);
						if (show_dialog) {
							if (!end.isEmpty()) {
								String msg = getResources().getString(R.string.scan_qrcode_message, end);
				    			AlertDialog.Builder builder = new AlertDialog.Builder(P2PSearchResultActivity.this);
				    			builder.setMessage(msg)
				    				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				    					public void onClick(DialogInterface dialog, int which) {
				    						dialog.dismiss();
				    					}
				    				});
				    			AlertDialog dialog = builder.create();
				    			dialog.show();
							}
						}
					} catch (Exception e) {
						// A missing or wrongly typed JSON key ends up here and shows the not-found
						// dialog.
						e.printStackTrace();
						showNotFoundDialog();
					}
				} else {
					showNotFoundDialog();
				}
			}
			
			@Override
			public void onFailed(String result) {
				showNotFoundDialog();
			}
		});

		task.execute();
	}
	
	private void showNotFoundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.p2p_not_found)
		       .setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   dialog.dismiss();
	            	   // Closes the results screen and returns to the caller once the user
	            	   // acknowledges.
	            	   finish();
	               }
		       });
		AlertDialog d = builder.create();
		d.show();
	}
	
	private void displayResults(String json_str) throws Exception {
		JSONObject result_json = new JSONObject(json_str);
		// Expected shape: data is an array of results, each itself an array of leg objects, and
		// taxi is a separate object.
		JSONArray result_array = result_json.getJSONArray("data");
		if (result_array.length() == 0) {
			showNotFoundDialog();
		} else {
			// bus information
			results.clear();
			for (int i = 0; i < result_array.length(); i++) {
				P2PSearchResult r = new P2PSearchResult();
				r.legs = new ArrayList<P2PSearchResult.Leg>();
				
				JSONArray legs_array = result_array.getJSONArray(i);
				
				for (int j = 0; j < legs_array.length(); j++) {
					JSONObject o = legs_array.getJSONObject(j);
					P2PSearchResult.Leg l = new P2PSearchResult.Leg();
					l.route_id = o.getInt("route_id");
					l.route = o.getString("route_name");
					l.company_code = o.getString("company_code");
					l.company_name = o.getString("company_name");
					l.get_on_stop = o.getString("stop");
					l.get_on_stop_lat = o.getDouble("stop_lat");
					l.get_on_stop_lng = o.getDouble("stop_lng");
					// Keys ending in 2 describe the get-off stop of the same leg.
					l.get_off_stop = o.getString("stop2");
					l.get_off_stop_lat = o.getDouble("stop_lat2");
					l.get_off_stop_lng = o.getDouble("stop_lng2");
					l.route_seq = o.getInt("route_seq");
					l.on_stop_seq = o.getInt("stop_seq");
					l.off_stop_seq = o.getInt("stop_seq2");
					l.start = o.getString("start");
					l.end = o.getString("end");
					
					r.legs.add(l);
				}
				results.add(r);
			}
			// The list updates before the taxi block is parsed, so an error in the taxi fields
			// leaves the route rows visible behind the dialog.
			adapter.notifyDataSetChanged();
			
			// taxi information
			taxi = new Taxi();
			JSONObject taxi_json = result_json.getJSONObject("taxi");
			taxi.taxi_fare = taxi_json.getString("fare");
			
			taxi.taxi_code = taxi_json.getInt("code");
			taxi.taxi_type = taxi_json.getString("type");
			
			// The flag arrives as an integer, and only 1 enables the header click.
			taxi.ad_enabled = taxi_json.getInt("ad_enabled") == 1;
			taxi.app_name = taxi_json.getString("app_name");
			taxi.url = taxi_json.getString("url");
			taxi.play_url = taxi_json.getString("play_url");
			taxi.package_name = taxi_json.getString("package_name");
			taxi.icon = taxi_json.getString("icon");
			
			String notes = getResources().getString(R.string.p2p_taxi_comment);
			String text = getResources().getString(R.string.p2p_taxi_fare) + "$" + taxi.taxi_fare;
			
			// Codes 1 to 3 wrap the type in parentheses inside a coloured font tag; any other code
			// appends the type as received. For fare "85" and code 2, the text becomes the fare
			// label, "$85 (", the type in a font tag, ")", a line break, then the notes.
			switch (taxi.taxi_code) {
			case 1:
				taxi.taxi_type = " (<font color=\"#D61A1A\">" + taxi.taxi_type + "</font>)";
				break;
			case 2:
				taxi.taxi_type = " (<font color=\"#02BA11\">" + taxi.taxi_type + "</font>)";
				break;
			case 3:
				taxi.taxi_type = " (<font color=\"#028CD6\">" + taxi.taxi_type + "</font>)";
				break;
			default:
				break;
			}
			
			text += taxi.taxi_type + "<br/>" + notes;
			TextView taxi_text = (TextView) header.findViewById(R.id.p2p_taxi_text);
			// Html.fromHtml turns the font and br tags into styled text.
			taxi_text.setText(Html.fromHtml(text));
			
			ImageView taxi_icon = (ImageView) header.findViewById(R.id.p2p_taxi_icon);
			// Picasso loads the icon URL asynchronously into the header image.
			Picasso.with(this).load(taxi.icon).into(taxi_icon);
			
			header.invalidate();
			header.setVisibility(View.VISIBLE);
			
			// enable click
			if (taxi.ad_enabled) {
				// Without the flag no listener is set, so the header does nothing when tapped.
				header.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// original url + gps information
						String url = taxi.url;
						// For a start of 22.3, 114.17 and an end of 22.28, 114.16, the url gains
						// ?lat1=22.3&lng1=114.17&lat2=22.28&lng2=114.16&source=hkbus.
						url += "?" + "lat1=" + Double.toString(start_lat);
						url += "&" + "lng1=" + Double.toString(start_lng);
						url += "&" + "lat2=" + Double.toString(end_lat);
						url += "&" + "lng2=" + Double.toString(end_lng);
						url += "&" + "source=hkbus";
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						boolean app_exist = false;
						
						// an installed app can handle the url
						if (Helper.canHandleIntent(P2PSearchResultActivity.this, intent)) {
							app_exist = true;
						} 
						// url not handled, but the app package is installed
						else if (Helper.isPackageInstalled(P2PSearchResultActivity.this, taxi.package_name)) {
							intent = getPackageManager().getLaunchIntentForPackage(taxi.package_name);
							app_exist = true;
						}
						// app does not exist, go to install page
						else {
							intent.setData(Uri.parse(taxi.play_url));
						}
						
						// Only the store case is flagged for tracking, and it is flagged with the
						// built URL rather than the store URL.
						if (!app_exist) {
							AppAdTracker tracker = new AppAdTracker(P2PSearchResultActivity.this);
							tracker.setFlag(taxi.app_name, url);
						}
						
						// The click is reported on every path, with app_exist telling which path
						// was taken.
						AdHelper.reportClick(P2PSearchResultActivity.this, taxi.app_name, app_exist, "p2p", url);
						startActivity(intent);
					}
				});
			}
		}
	}
	
	/**
	 * Holds the reply's taxi object; taxi_type is overwritten with HTML markup while the header is
	 * built.
	 */
	private class Taxi {
		public String taxi_fare;
		public int taxi_code;
		public String taxi_type;
		public boolean ad_enabled;
		public String app_name;
		public String url;
		public String play_url;
		public String package_name;
		public String icon;
	}
}
