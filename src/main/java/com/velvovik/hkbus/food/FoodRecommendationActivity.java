/*
 * Shows a list of restaurants around either the saved home location or the user's stored location,
 * fetched as JSON from a web service. onCreate wires the views, the location-choice dialog and the
 * row-click handler; each onResume then loads the home list, which falls back to the nearby list
 * when no home is saved. Both loaders write the target coordinates into the shared lat and lng
 * fields and start a GetItemsTask. That task clears the shared items list, downloads and parses
 * results off the main thread, then refills items for FoodpandaAdapter to draw. Tapping a row
 * reports the click and opens the restaurant's link.
 */
package com.velvovik.hkbus.food;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.hkbus.object.HomeLocation;
import com.velvovik.hkbus.HomeLocationActivity;
import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.utilities.AppAdTracker;
import com.velvovik.hkbus.utilities.AdHelper;
import com.velvovik.hkbus.utilities.Helper;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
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

public class FoodRecommendationActivity extends FragmentActivity {
    /**
     * Supplies the saved home location, the stored user location and the UUID sent with every
     * query.
     */
    UserPreferences pref;
    
    ProgressBar progress_bar;
    TextView text_foodpanda; 
    ImageView button_back;
    ImageView button_menu;
        
    ListView list_view;
    
    FoodpandaAdapter adapter;
    /**
     * Backing list shared with the adapter; it is changed only in GetItemsTask's onPreExecute and
     * onPostExecute, each followed by notifyDataSetChanged, and row clicks index into it by
     * position.
     */
    ArrayList<FoodpandaRestaurant> items;
    
    /**
     * Coordinates for the next query, set by getHomeRecommendations or getNearbyRecommendations
     * just before a task starts and read by doInBackground when it builds the URL.
     */
    double lat;
    double lng;
                
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_recommendation);
        
        pref = new UserPreferences(this);
        
        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
        text_foodpanda = (TextView) findViewById(R.id.text_foodpanda);
       
        button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FoodRecommendationActivity.this.onBackPressed();
            }
        });
        
        button_menu = (ImageView) findViewById(R.id.button_menu);
        button_menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FoodRecommendationActivity.this);
                builder.setTitle(R.string.food_location_option)
                    .setItems(R.array.options_food_recommend,new DialogInterface.OnClickListener() {
                       
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Item 0 of the options array picks the home location and any other
                            // item the current location; with no saved home the user is asked to
                            // set one rather than being sent to the nearby list.
                            if (which == 0) {
                                HomeLocation location = pref.getHomeLocation();
                                if (location == null) {
                                    promptSetHomeLocation();
                                }
                                else {
                                    getHomeRecommendations();
                                }
                            }
                            else {
                                getNearbyRecommendations();
                            }
                            
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {


                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            
                        }
                        
                    });
                AlertDialog dialog = builder.create();
                dialog.show();
             
            }
        });
        
        list_view = (ListView) findViewById(R.id.list_view);
        
        items = new ArrayList<FoodpandaRestaurant>();
             
        // The adapter receives the same list object as items, so refilling items and notifying the
        // adapter is enough to redraw the rows.
        adapter = new FoodpandaAdapter(this, R.layout.item_foodpanda, items); 
                
        list_view.setAdapter(adapter);
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Tracker t = ((MainApplication) getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder().setCategory("Actions")
                        .setAction("Click on Foodpanda Restaurants")
                        .build());
                
                String link = items.get(position).link;
                String pname = "com.global.foodpanda.android";         
                // If no app with this package name is installed, the link is first stored with
                // AppAdTracker under the same key later used in the click report.
                boolean installed = Helper.isPackageInstalled(FoodRecommendationActivity.this, pname);  
                if (installed == false) {
                    AppAdTracker adtracker = new AppAdTracker(FoodRecommendationActivity.this);
                    adtracker.setFlag("foodpanda", link);
                }
                AdHelper.reportClick(FoodRecommendationActivity.this, "foodpanda", installed, "food", link);
                
                // Empty links are still tracked but open nothing; a non-empty link goes to
                // whichever app handles ACTION_VIEW for that URI.
                if (!link.isEmpty()) {  
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link));
                    startActivity(intent);
                }     

            }
            
        });
     
    }
    
    /**
     * Offers to open HomeLocationActivity; once the user saves a home there and comes back,
     * onResume reloads the list for it.
     */
    private void promptSetHomeLocation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(R.string.food_home_location_msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(FoodRecommendationActivity.this, HomeLocationActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Runs on first start and on every return to this screen, so the list is fetched again each
     * time for the home location, or the nearby one if no home is saved, replacing the option last
     * picked in the dialog.
     */
    public void onResume()
    {
        super.onResume();
        
        Tracker t = ((MainApplication) getApplicationContext()).getTracker();
        t.setScreenName("Food Recommendations");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        getHomeRecommendations();
    }   
    
    private void getNearbyRecommendations() {
        text_foodpanda.setText(R.string.food_foodpanda_nearby);
        
        // Uses the location kept in UserPreferences; no new location request is made here.
        LatLng location = pref.getUserLocation();
        
        lat = location.latitude;
        lng = location.longitude;
        
        new GetItemsTask().execute();
    }
    
    private void getHomeRecommendations() {
        text_foodpanda.setText(R.string.food_foodpanda_home);
        
        HomeLocation location = pref.getHomeLocation();
        
        // With no saved home this falls back to the nearby list, whose header text then replaces
        // the one set just above.
        if (location == null) {
            getNearbyRecommendations();
        }
        else {
            lat = location.lat;
            lng = location.lng;
            
            new GetItemsTask().execute();
        }
    }
    
    private class FoodpandaAdapter extends ArrayAdapter<FoodpandaRestaurant> { 
        /**
         * Same list instance as the activity's items field, as passed in by onCreate.
         */
        private ArrayList<FoodpandaRestaurant> items;
        Context context;
        
        public FoodpandaAdapter(Context context, int textViewResourceId, ArrayList<FoodpandaRestaurant> items) { 
                super(context, textViewResourceId, items); 
                this.context = context;
                this.items = items; 
        }  

        private class ViewHolder {
            ImageView image;
            TextView name;
            TextView descriptions;
        }
        
        @Override 
        public View getView(int position, View convertView, ViewGroup parent) { 
            View v = convertView;
            ViewHolder vh;
            
            // Recycled rows reuse the ViewHolder kept in their tag, so findViewById runs only when
            // a row is first inflated.
            if (v == null) { 
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
                v = vi.inflate(R.layout.item_foodpanda, null);

                vh = new ViewHolder();
                vh.image = (ImageView) v.findViewById(R.id.image);
                vh.name = (TextView) v.findViewById(R.id.name);
                vh.descriptions = (TextView) v.findViewById(R.id.descriptions);
                
                v.setTag(vh);
            }
            else {
                vh = (ViewHolder) v.getTag();
            }
            
            FoodpandaRestaurant r = items.get(position);
            // Picasso loads the image URL asynchronously, and a new load into a recycled ImageView
            // replaces the request made for its previous row.
            Picasso.with(context).load(r.image).into(vh.image);    

            vh.name.setText(r.name);
            vh.descriptions.setText(r.descriptions);           

            return v; 
        } 
    }
    
    private class GetItemsTask extends AsyncTask<Void, Void, ArrayList<FoodpandaRestaurant>>  {        
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the download: old rows are emptied and the list is
            // hidden behind the progress bar, so rows for a previous location never show during
            // the fetch.
            items.clear();     
            adapter.notifyDataSetChanged();
            
            progress_bar.setVisibility(View.VISIBLE);
            list_view.setVisibility(View.GONE);
        }
        
        @Override
        protected ArrayList<FoodpandaRestaurant> doInBackground(Void... unused) {   

            // start to query items
            ArrayList<FoodpandaRestaurant> result = new ArrayList<FoodpandaRestaurant>();
            
            // For example lat 22.3 and lng 114.17 give a query ending in &lat=22.3&lng=114.17,
            // after the uuid parameter.
            String url = "https://transit-app.example/api/food/get_foodpanda_restaurants?uuid=" + 
                   pref.getUUID() + "&lat=" + Double.toString(lat) + "&lng=" + Double.toString(lng);
            HttpClient http_client = new DefaultHttpClient();
            
            try {
                HttpGet request = new HttpGet(url);
                HttpResponse http_response = http_client.execute(request);
                
                HttpEntity entity = http_response.getEntity();
                String result_json_text = EntityUtils.toString(entity); 

                JSONObject obj = new JSONObject(result_json_text);
                // Expects a top-level object whose "data" array holds one object per restaurant;
                // every field below is required, since getInt, getString and getDouble throw
                // JSONException when a key is missing.
                JSONArray result_array = obj.getJSONArray("data");
               
                for (int i=0; i<result_array.length(); i++) {
                    JSONObject o = result_array.getJSONObject(i);
                    
                    FoodpandaRestaurant n = new FoodpandaRestaurant();
                    
                    n.id = o.getInt("id");
                    n.name = o.getString("name");
                    n.descriptions = o.getString("descriptions");
                    n.link = o.getString("link");
                    n.image = o.getString("image");
                    n.lat = o.getDouble("lat");
                    n.lng = o.getDouble("lng");
                    // The distance is read from the key "d".
                    n.distance = o.getDouble("d");
                    
                    result.add(n);
                }   
            } 
                        
            catch (Exception e) {
                // Any network or parse failure is printed and the rows parsed so far are returned,
                // so an early failure yields an empty list and a late one a partial list.
                e.printStackTrace();
            }
            // Placed after the catch so the connection manager is shut down on success and on
            // failure alike.
            http_client.getConnectionManager().shutdown();
             
            return result;
        }
    
        @Override
        protected void onPostExecute(ArrayList<FoodpandaRestaurant> result) {     
            // An empty result leaves items empty, because onPreExecute already cleared it, so the
            // list reappears with no rows.
            if (result.size() > 0) {
                items.clear();
                items.addAll(result);
                
                adapter.notifyDataSetChanged();               
            }
            progress_bar.setVisibility(View.GONE);
            list_view.setVisibility(View.VISIBLE);          
        }
    }
}
