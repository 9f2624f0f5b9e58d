/*
 * Screen that fetches place categories over HTTP, shows them in a list, and opens the place list
 * for whichever row is tapped. onCreate builds the adapter over the shared categories list and
 * then starts GetCategoryListTask. The task downloads and parses JSON off the main thread. Its
 * onPostExecute copies the result into that same list and notifies the adapter. Row clicks read
 * from that list by position, so the list and the adapter must stay in step. Each onResume reports
 * a screen view to the analytics tracker.
 */
package com.velvovik.hkbus.places;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceCategoriesActivity extends Activity {
	
	UserPreferences pref;
	
	ProgressBar progress_bar;

	CategoryListAdapter adapter;
	/**
	 * Backing list shared with the adapter. The task replaces its contents in place, so the
	 * adapter's reference stays valid.
	 */
	ArrayList<PlaceCategory> categories;
	ListView category_list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place_categories);
		
		pref = new UserPreferences(this);
		
		ImageView button_back = (ImageView) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
		
		categories = new ArrayList<PlaceCategory>();
		category_list = (ListView) findViewById(R.id.category_list);
		adapter = new CategoryListAdapter(this, R.layout.item_place_category, categories);
		category_list.setAdapter(adapter);
		category_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes categories directly, because the adapter renders that same list
				// in order.
				gotoPlaceListActivity(categories.get(position));
			}
		});
		
		// Started last, so progress_bar, categories and adapter already exist when onPreExecute
		// and onPostExecute touch them.
		new GetCategoryListTask().execute();
	}
	
	/**
	 * Hands the tapped category to PlaceListActivity through the TITLE and CATEGORY_ID extras.
	 */
	private void gotoPlaceListActivity(PlaceCategory item)
	{
		Intent intent = new Intent(this, PlaceListActivity.class);
		intent.putExtra("TITLE", item.title);
		intent.putExtra("CATEGORY_ID", item.id);
		startActivity(intent);
	}
	
	/**
	 * Binds each PlaceCategory to a row showing its image and title. It keeps its own reference to
	 * the activity's list, so getCount and getView see changes made through that list.
	 */
	public class CategoryListAdapter extends ArrayAdapter<PlaceCategory> {
		private ArrayList<PlaceCategory> categories;
		private Context context;
		public CategoryListAdapter(Context context, int textViewResourceId,ArrayList<PlaceCategory> categories) {
			super(context, textViewResourceId, categories);
			this.categories = categories;
			this.context = context;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Reuses the recycled row when one is passed in, and inflates item_place_category only
			// when v is null.
			if (v == null) {
				v = inflater.inflate(R.layout.item_place_category, null);
			}
			
			PlaceCategory c = categories.get(pos);
			
			ImageView image = (ImageView) v.findViewById(R.id.image);
			TextView title = (TextView) v.findViewById(R.id.title);
			
			// Picasso loads the image URL asynchronously into this row's ImageView, so the title
			// appears before the image does.
			Picasso.with(context).load(c.image).into(image);
			title.setText(c.title);
			
			return v;
		}
		
		@Override
		public int getCount() {
			return categories.size();
		}
	}
	
	// For loading category list
	private class GetCategoryListTask extends AsyncTask<Void, Void, ArrayList<PlaceCategory>> {

		/**
		 * Runs on the main thread before the download and shows the spinner that onPostExecute
		 * hides.
		 */
		@Override
		protected void onPreExecute() {
			progress_bar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ArrayList<PlaceCategory> doInBackground(Void... parameters) {

			// The stored UUID is sent as the uuid query parameter.
			String uuid = pref.getUUID();
			
			String url = "http://api.transit.example/api/place/get_categories?uuid=" + uuid;
			HttpClient http_client = new DefaultHttpClient();
			
	        try {
				HttpGet request = new HttpGet(url);
						        
				// GET
		        HttpResponse http_response = http_client.execute(request);
		        HttpEntity entity = http_response.getEntity();
		        String result_json_text = EntityUtils.toString(entity);
								
				// Convert it to JSON
		        JSONObject result_json = new JSONObject(result_json_text);
		        // Expects a top-level object whose data array holds objects with an integer id and
		        // string title and image. Any missing key throws a JSONException and ends in the
		        // catch below.
		        JSONArray json_array = result_json.getJSONArray("data");
		        
		        ArrayList<PlaceCategory> list = new ArrayList<PlaceCategory>();
				for (int i = 0; i < json_array.length(); i++) {
					
					JSONObject item = json_array.getJSONObject(i);
					
					PlaceCategory c = new PlaceCategory();
					c.id = item.getInt("id");
					c.title = item.getString("title");
					c.image = item.getString("image");
					list.add(c);
				}
				return list;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A null result tells onPostExecute that loading failed, so the current list is left
			// unchanged.
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<PlaceCategory> result) {
			
			// On null the old rows stay. Otherwise the contents are replaced wholesale, so an
			// empty data array clears the list.
			if (result != null) {
				categories.clear();
				categories.addAll(result);
		        adapter.notifyDataSetChanged();
			}
			
			// The spinner is hidden whether or not loading succeeded.
			if (progress_bar.getVisibility() == View.VISIBLE) {
				progress_bar.setVisibility(View.GONE);
			}
		}
	}

	@Override
    public void onResume(){
    	super.onResume();
    	// Relies on the application context being a MainApplication. Its tracker receives a
    	// screen-view hit each time this screen resumes.
    	Tracker tracker = ((MainApplication) getApplicationContext()).getTracker();
    	tracker.setScreenName("Place Categories");
    	tracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
