/*
 * Provides the search screen. Typing in the SearchView fetches suggestions from a remote JSON
 * service on a background task and shows them in a list. Submitting a query, from the box or
 * through an ACTION_SEARCH intent, splits it into a start and an end and opens
 * P2PSearchResultActivity. The suggestions list is shared by reference with MainSearchAdapter, so
 * GetSuggestionTask refills it in place and notifies the adapter. The field q holds the latest
 * typed text and lets the task drop stale requests. Tapping a ROUTE suggestion opens
 * RouteDetailsActivity, and tapping a LOCATION suggestion opens StopsSearchActivity with its
 * parsed coordinates.
 */
package com.velvovik.hkbus;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainSearchActivity extends Activity {
    
    MainSearchAdapter adapter;
    /**
     * Written on the UI thread by onQueryTextChange and read by GetSuggestionTask.doInBackground
     * to tell whether a task's query is still the latest text.
     */
    String q = ""; //the query of the search
    /**
     * This is the same list object the adapter displays. It is only cleared and refilled, never
     * reassigned, so the adapter always sees the current suggestions.
     */
    ArrayList<SearchSuggestion> suggestions;
    @SuppressWarnings("unused")
    private SearchView searchView;
    TextView tutorial;
    ListView suggest_list;
    private UserPreferences pref;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_search);
        // Set first: a search intent's query is handled at once and may read the user's location.
        pref = new UserPreferences(this);
        // This runs before the list and adapter exist, which works because performSearch only
        // reads pref and starts activities.
        handleIntent(getIntent());
        
        //Back button
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        suggestions = new ArrayList<SearchSuggestion>();
        adapter = new MainSearchAdapter(this, R.layout.item_search_suggestion, suggestions);
        suggest_list = (ListView) findViewById(R.id.suggest_list);
        suggest_list.setAdapter(adapter);
        suggest_list.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the shared suggestions list, so it matches the row the
                // adapter drew.
                SearchSuggestion s = suggestions.get(position);
                // Only the ROUTE and LOCATION types lead anywhere; a tap on any other type does
                // nothing.
                if (s.type.compareTo("ROUTE") == 0){
                    Intent intent = new Intent(MainSearchActivity.this, RouteDetailsActivity.class);
                    intent.putExtra("ROUTE_ID", s.id);
                    intent.putExtra("ROUTE_NAME", s.suggestion);
                    intent.putExtra("COMPANY_NAME", s.company_name);
                    intent.putExtra("START", s.start);
                    intent.putExtra("END", s.end);
                    startActivity(intent);
                } else if (s.type.compareTo("LOCATION") == 0){
                    
                    Intent intent = new Intent(MainSearchActivity.this, StopsSearchActivity.class);
                    // For LOCATION suggestions the company field carries the text "lat,lng". For
                    // example, "22.3,114.2" gives lat 22.3 and lng 114.2.
                    String[] parts = s.company_name.split(",");
                    double lat = Double.parseDouble(parts[0]);
                    double lng = Double.parseDouble(parts[1]);

                    intent.putExtra("LOCATION", s.suggestion);
                    intent.putExtra("LAT", lat);
                    intent.putExtra("LNG", lng);
                    
                    startActivity(intent);
                }
            }
        });
        
        //show the tutorial
        tutorial = (TextView) findViewById(R.id.tutorial);
        // The tutorial stays up until the first suggestion fetch starts, when
        // GetSuggestionTask.onPreExecute swaps it for the list.
        tutorial.setVisibility(TextView.VISIBLE);
        suggest_list.setVisibility(ListView.GONE);
        
        //set up the search box
        setupQuickSearch();
        
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Stores a search intent delivered to the running instance, so later getIntent calls see
        // it, and then handles its query like onCreate does.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
          String query = intent.getStringExtra(SearchManager.QUERY);
          performSearch(query);
        }
    }
    
    private void setupQuickSearch(){
        //Quick Search
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        
        //customize the search box text
        int searchSrcTextId = this.getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText searchEditText = (EditText)searchView.findViewById(searchSrcTextId);
        searchEditText.setTextSize(14);
        searchEditText.setTextColor(getResources().getColor(R.color.black));
        searchEditText.setSingleLine(true);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        
        //keep the search box when closed
        searchView.setOnCloseListener(new SearchView.OnCloseListener(){
            @Override
            public boolean onClose() {
                // Returning true overrides SearchView's default close behaviour of clearing and
                // collapsing the box.
                return true;
            }
        });
        
        //capture search events
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            
            @Override
            public boolean onQueryTextSubmit(String query) {
                performSearch(query);
                // Returning true marks the submit as handled, so SearchView does not also fire its
                // default search intent.
                return true;
            }
            
            @Override
            public boolean onQueryTextChange(String new_query) {
                if (new_query!=null){
                    // Empty text starts no fetch, so clearing the box leaves the last suggestions
                    // on screen.
                    if (new_query.length()>0) {
                        q = new_query;
                        // Each keystroke starts its own task. Tasks whose text no longer equals q
                        // return an empty list without a network call.
                        new GetSuggestionTask().execute(new_query);
                    }
                }
                return true;
            }
            
        });
        
        // Focuses the text field and opens the soft keyboard so the user can type at once.
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, 0);
        
      
    }
    
    /**
     * Tries each separator in order and returns the first split that yields exactly two parts, or
     * null if none does. "A去B" gives ["A","B"] and "去B" gives ["","B"]. "A去" gives only ["A"],
     * because split drops trailing empty strings, so it is rejected. "A去B去C" gives three parts and
     * falls through to the next separator.
     */
    private String[] splitQuery(String query){
        //the query's format: start去end
        String[] separator = {"去","到","至"};
        String[] points = null;
        for(int i=0; i<separator.length; i++){
            points = query.split(separator[i]);
            if (points.length == 2){
                break;
            } else {
                points = null;
            }
        }
        return points;
    }
    
    private void performSearch(String query){
        
        String s = query.trim();
        if (s != ""){
            String[] points = splitQuery(s);
            //if the query is correctly formatted
            if (points!=null){
                // An empty start part, as in "去B", means the trip starts from the user location
                // saved in UserPreferences.
                if (points[0].equals("")) {
                    // use user's current location
                    LatLng location = pref.getUserLocation();
                    Intent new_intent = new Intent (MainSearchActivity.this, P2PSearchResultActivity.class);
                    new_intent.putExtra("START", getResources().getString(R.string.current_location));
                    new_intent.putExtra("START_LAT", location.latitude);
                    new_intent.putExtra("START_LNG", location.longitude);
                    new_intent.putExtra("END", points[1]);
                    // Places typed by name have no coordinates here, so 0.0 is sent for them.
                    new_intent.putExtra("END_LAT", 0.0);
                    new_intent.putExtra("END_LNG", 0.0);
                    startActivity(new_intent);
                } else {
                    Intent new_intent = new Intent (MainSearchActivity.this, P2PSearchResultActivity.class);
                    new_intent.putExtra("START", points[0]);
                    new_intent.putExtra("START_LAT", 0.0);
                    new_intent.putExtra("START_LNG", 0.0);
                    new_intent.putExtra("END", points[1]);
                    new_intent.putExtra("END_LAT", 0.0);
                    new_intent.putExtra("END_LNG", 0.0);
                    startActivity(new_intent);
                }
            }
            
        }
    }
    
    /**
     * Runs once per text change. onPreExecute swaps the tutorial for the list on the UI thread,
     * doInBackground fetches and parses suggestions off that thread, and onPostExecute replaces
     * the list contents.
     */
    private class GetSuggestionTask extends AsyncTask<String, Void, ArrayList<SearchSuggestion>> {

        @Override
        protected void onPreExecute() {
            tutorial.setVisibility(TextView.GONE);
            suggest_list.setVisibility(ListView.VISIBLE);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected ArrayList<SearchSuggestion> doInBackground(String... parameters) {
            
            ArrayList<SearchSuggestion> result = new ArrayList<SearchSuggestion>();
            String query = parameters[0];
            // Skips the request when the user has typed more since this task started, and returns
            // an empty list instead.
            if (query!=null && query.equals(q)){
                HttpClient http_client = new DefaultHttpClient();
                try{
                    String url = "http://hkbus.example/api/search/suggestions?q=" + URLEncoder.encode(query, "UTF-8");
                    HttpGet request = new HttpGet(url);
                    HttpResponse http_response = http_client.execute(request);
                    HttpEntity entity = http_response.getEntity();
                    String result_json_text = EntityUtils.toString(entity);
                    
                    JSONObject json_obj = new JSONObject(result_json_text);
                    // Expects an object whose "data" array holds objects with the keys id, type,
                    // suggestion, remarks, company, start and end. A missing key throws and ends
                    // parsing, but the entries already added are kept.
                    JSONArray json_array = json_obj.getJSONArray("data");
                    for (int i=0 ; i<json_array.length(); i++){
                        JSONObject o = json_array.getJSONObject(i);
                        SearchSuggestion s = new SearchSuggestion();
                        s.id = o.getInt("id");
                        s.type = o.getString("type");
                        s.suggestion = o.getString("suggestion");
                        s.remarks = o.getString("remarks");
                        s.company_name = o.getString("company");
                        s.start = o.getString("start");
                        s.end = o.getString("end");
                        result.add(s);
                    }
                } catch (Exception e) {
                    // Any network or JSON failure is only logged, and the task still returns
                    // whatever was parsed before it.
                    e.printStackTrace();
                }
                // Runs after both success and failure to release the client's connections.
                http_client.getConnectionManager().shutdown();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<SearchSuggestion> result) {
            // Refills the shared list in place; notifyDataSetChanged then makes the ListView
            // redraw from it.
            suggestions.clear();
            suggestions.addAll(result);
            adapter.notifyDataSetChanged();
        }
        
    }
    
}
