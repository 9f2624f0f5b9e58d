/*
 * Lets the user pick a profile picture from a grid of remote images. onCreate first shows the list
 * cached in UserPreferences, then GetProfilePictureTask fetches the current list for this UUID,
 * replaces the grid's data and saves the raw JSON as the new cache. need_update_adapter makes the
 * progress bar show only when no list was cached. Tapping a cell stores that picture's name and
 * URL in preferences and closes the activity.
 */
package com.velvovik.hkbus;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velvovik.hkbus.objects.ProfilePic;
import com.velvovik.hkbus.utilities.UserPreferences;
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

public class ProfilePictureActivity extends Activity 
{
	UserPreferences pref;
	
	ImageView button_back;
	GridView grid_view;
	ImageAdapter adapter;
	ProgressBar progress_bar;
	
	/**
	 * The field is reassigned rather than changed in place; ImageAdapter reads it on every call,
	 * so a new list plus notifyDataSetChanged is enough to redraw the grid.
	 */
	ArrayList<ProfilePic> profile_pics;
	
	String uuid;
	/**
	 * True when nothing was cached, which makes the fetch task show the progress bar.
	 */
	boolean need_update_adapter = true;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_profile_picture);
	    
	    pref = new UserPreferences(this);
	    uuid = pref.getUUID();
	    
	    profile_pics = new ArrayList<ProfilePic>();
	    
	    // Back button
        button_back = (ImageView) findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
    	
        // Must run before the cache check, which calls notifyDataSetChanged on the adapter created
        // here.
        setupImageGrid();
        
        // Show the cached list first and then pull the latest list from the server
        String json = pref.getProfilePicList();
        // An empty cached string leaves the grid empty and marks that the progress bar is needed.
        if (json.length() == 0)
        {
        	need_update_adapter = true;
        } else
        {
        	need_update_adapter = false;
        	profile_pics = parseJSON(json);
        	adapter.notifyDataSetChanged();
        }
        
        new GetProfilePictureTask().execute();
	}
    
    private void setupImageGrid()
    {
    	progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
    	
	    grid_view = (GridView) findViewById(R.id.grid_view);
        adapter = new ImageAdapter();
        grid_view.setAdapter(adapter);
        grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	@Override
            public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) 
        	{
        		// pos indexes whatever list profile_pics holds when the cell is clicked.
        		ProfilePic p = profile_pics.get(pos);
        		pref.setUserProfilePic(p.name, p.url);
        		
    	        // The choice is already saved in preferences, so finishing just returns to the
    	        // previous screen.
    	        finish();
            }
		});
    }
    
    private class ImageAdapter extends BaseAdapter 
    {
        private LayoutInflater mInflater;
        
        public ImageAdapter() 
        {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() 
        {
            return profile_pics.size();
        }

        public Object getItem(int position) 
        {
            // Returns the index, not the picture; the click listener reads profile_pics directly.
            return position;
        }

        public long getItemId(int position) 
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
            if (convertView == null) 
            {        
                // Only new cells are inflated; a recycled cell just gets its image reloaded below.
                convertView = mInflater.inflate(R.layout.item_profile_pic, null);
        	}
            
            String url = profile_pics.get(position).url;
            ImageView icon = (ImageView) convertView.findViewById(R.id.image);
    		Picasso.with(ProfilePictureActivity.this).load(url).into(icon);
            
            return convertView;
        }
    }
    
    /**
     * Expects {"data":[{"name":..,"url":..}]}; on a parse error it logs and returns the entries
     * read so far, possibly none, and never null.
     */
    private ArrayList<ProfilePic> parseJSON(String json)
    {
    	ArrayList<ProfilePic> icons = new ArrayList<ProfilePic>();
    	
    	try 
    	{
			JSONObject response = new JSONObject(json);
			JSONArray result_array = response.getJSONArray("data");

			for (int i = 0; i < result_array.length(); i++) 
			{
				JSONObject o = result_array.getJSONObject(i);
				ProfilePic p = new ProfilePic();
				p.name = o.getString("name");
				p.url = o.getString("url");
				icons.add(p);
			}
    	} catch (Exception e) 
    	{
			e.printStackTrace();
		}

    	return icons;
    }
    
    /**
	 * Retrieves the list of profile photos from our server
	 */
    private class GetProfilePictureTask extends AsyncTask<Void, Void, String>
    {
		@Override
		protected void onPreExecute() 
		{
			// With a cached list already on screen, the fetch runs without a visible progress bar.
			if (need_update_adapter)
				progress_bar.setVisibility(View.VISIBLE);
			else
				progress_bar.setVisibility(View.GONE);
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			// An empty string signals failure, and onPostExecute then keeps the list already
			// shown.
			String json = "";
			String url = "http://transit-server.example/api/user2/get_profile_pic_list?uuid=" + uuid;
            HttpClient http_client = new DefaultHttpClient(); 
            
            try
            {
        		HttpGet request = new HttpGet(url);
            	HttpResponse http_response = http_client.execute(request);
            	HttpEntity entity = http_response.getEntity();
    			json = EntityUtils.toString(entity);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            
			return json;
		}
		
		@Override
    	protected void onPostExecute(String json)
    	{
			if (progress_bar.isShown())
				progress_bar.setVisibility(View.GONE);
    		
	        // Only a non-empty body replaces the shown list and overwrites the cache.
	        if (json.length() > 0)
	        {
	        	// Parse JSON and update the list
	        	profile_pics = parseJSON(json);
	        	
	        	// Save the JSON to SharedPreferences for next launch
	    		pref.saveProfilePicList(json);
	    		
	    		// The grid shows the list it is clicked on, cached one or not.
	    		adapter.notifyDataSetChanged();
	        }
    	}
    }
}
