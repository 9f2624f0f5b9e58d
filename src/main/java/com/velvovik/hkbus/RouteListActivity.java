/*
 * Lists the bus routes of one company, fetched from the web API on a background thread, narrows
 * the list as the user types in a filter field, and opens route details when a row is tapped.
 * onCreate reads the company from the intent, binds the shared routes list to the adapter and
 * starts GetRouteListTask, which refills that list on the main thread. onResume reports a screen
 * view and a browse event labelled with the company code to Google Analytics.
 */
package com.velvovik.hkbus;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.hkbus.object.HKBusRoute;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RouteListActivity extends Activity {
	
	EditText filter_field;
	ListView route_list;
	ProgressBar progress_bar;
	
	RouteListAdapter adapter;
	
	/**
	 * Handed to the adapter as the same instance, so the task refills it with clear and addAll
	 * instead of assigning a new list.
	 */
	ArrayList<HKBusRoute> routes;
	
	UserPreferences pref;
	
	String company_code;
	String company_name;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_list);
        
        pref = new UserPreferences(this);
        
        ImageView button_back = (ImageView)findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        // get parameters
        Bundle data = getIntent().getExtras();
        // company_code goes into the API query and the analytics label; company_name sets the
        // title and is copied into every route built by the task.
        company_code = data.getString("COMPANY_CODE");
        company_name = data.getString("COMPANY_NAME");
        
        // refresh the title
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(company_name);
        
        // setup things for the listview
        progress_bar = (ProgressBar)findViewById(R.id.progress_bar);
        routes = new ArrayList<HKBusRoute>();
        
        route_list = (ListView)findViewById(R.id.route_list);
        adapter = new RouteListAdapter(this, R.layout.item_route, routes);
        route_list.setAdapter(adapter);
        
        filter_field = (EditText)findViewById(R.id.filter_field);
        filter_field.addTextChangedListener(new TextWatcher() {
        	@Override
        	public void onTextChanged(CharSequence s, int start, int before, int count) {}
        	
        	@Override
        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        	
        	@Override
        	public void afterTextChanged(Editable s) {
        		// Runs after each edit and passes the whole current text to the adapter's filter,
        		// so each keystroke filters again from the full text.
        		adapter.getFilter().filter(s.toString());
		    }
		});
        
        route_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position counts rows as the adapter presents them, so the route is fetched
				// through the adapter rather than from routes.
				HKBusRoute r = adapter.getRoute(position);
				
				Intent intent = new Intent(RouteListActivity.this, RouteDetailsActivity.class);
				
				intent.putExtra("ROUTE_ID", r.route_id);
				intent.putExtra("ROUTE_NAME", r.route_name);
				intent.putExtra("COMPANY_NAME", r.company_name);
				intent.putExtra("START", r.start);
				intent.putExtra("END", r.end);
				
				startActivity(intent);
			}
		});
        
        new GetRouteListTask().execute();
    }
    
    /**
     * Runs each time the screen comes to the front, so both the screen view and the browse event
     * are sent again on every return.
     */
    public void onResume() {
    	super.onResume();
    	
    	// set Google Analytics data
        // send screen view
    	Tracker t = ((MainApplication)getApplicationContext()).getTracker();
        t.setScreenName("Route List");
        t.send(new HitBuilders.AppViewBuilder().build());
        
    	t.send(new HitBuilders.EventBuilder()
        .setCategory("Routes")
        .setAction("Browse Route List")
        .setLabel(company_code)
        .build());
    }
    
    /**
     * Fetches this company's routes off the main thread; a null result means any network or JSON
     * error and keeps the current list.
     */
    private class GetRouteListTask extends AsyncTask<Void, Void, ArrayList<HKBusRoute>> {
		@Override
		protected void onPreExecute() {
			progress_bar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ArrayList<HKBusRoute> doInBackground(Void... parameters) {
			String uuid = pref.getUUID();
			
			// create the request
			String url = "http://transit-api.example/api/route/get_routes" + "?uuid=" + uuid + "&company_code=" + company_code;
			
			HttpClient http_client = new DefaultHttpClient();
			
			try {
				HttpGet request = new HttpGet(url);
				HttpResponse http_response = http_client.execute(request);
				HttpEntity entity = http_response.getEntity();
				// Expects a JSON object whose data array holds objects with route_id, route_name,
				// company_code, loc_start_name and loc_end_name; one missing key aborts the whole
				// list.
				String result_json_text = EntityUtils.toString(entity);
				
				JSONObject json = new JSONObject(result_json_text);
				JSONArray json_array = json.getJSONArray("data");
				
				ArrayList<HKBusRoute> list = new ArrayList<HKBusRoute>();
				for(int i = 0; i < json_array.length(); i++) {
					JSONObject o = json_array.getJSONObject(i);
					
					HKBusRoute r = new HKBusRoute();
					r.route_id = o.getInt("route_id");
					r.route_name = o.getString("route_name");
					// The company name comes from the intent rather than the JSON, while the
					// company code is read from each JSON entry.
					r.company_name = company_name;
					r.company_code = o.getString("company_code");
					r.start = o.getString("loc_start_name");
					r.end = o.getString("loc_end_name");
					
					list.add(r);
				}
				// The connection manager is shut down on both the success and the error path.
				http_client.getConnectionManager().shutdown();
				return list;
			} catch(Exception e) {
				e.printStackTrace();
				http_client.getConnectionManager().shutdown();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<HKBusRoute> result) {
			// On null the list keeps its old contents; the progress bar is hidden either way.
			if(result != null) {
				routes.clear();
				routes.addAll(result);
				adapter.notifyDataSetChanged();
			}
			if(progress_bar.getVisibility() == View.VISIBLE)
				progress_bar.setVisibility(View.GONE);
		}
	}
}
