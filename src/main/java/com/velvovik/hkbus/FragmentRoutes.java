/*
 * Shows the list of bus companies and opens RouteListActivity for the tapped one. The list starts
 * from the copy cached in UserPreferences, then GetCompanyListTask fetches the list as JSON from a
 * web service. A fetched list replaces the shown one only when the cache was empty, but it is
 * always written back to the cache, so a later view creation shows it.
 */
package com.velvovik.hkbus;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.velvovik.hkbus.object.HKBusCompany;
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

public class FragmentRoutes extends Fragment {
	UserPreferences pref;
	ListView company_list;
	private ArrayList<HKBusCompany> companies;
	CompanyListAdapter adapter;
	/**
	 * True when the cache held at least one company. It decides whether the progress bar shows and
	 * whether fetched data replaces the list on screen.
	 */
	boolean cached = false;
	ProgressBar progress_bar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_routes, container, false);
		
		pref = new UserPreferences(getActivity());
		companies = pref.getCompanyList();
		
		if(companies.size() > 0) {
			cached = true;
		} else {
			cached = false;
		}
		
		progress_bar = (ProgressBar) v.findViewById(R.id.progress_bar);
		
		company_list = (ListView) v.findViewById(R.id.company_list);
		adapter = new CompanyListAdapter(getActivity(), R.layout.item_company, companies);
		company_list.setAdapter(adapter);
		company_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		    {
		    	Intent intent = new Intent(getActivity(), RouteListActivity.class);
		    	// position indexes companies, the same list the adapter displays, so the extras
		    	// match the tapped row.
		    	intent.putExtra("COMPANY_CODE", companies.get(position).company_code);
		    	intent.putExtra("COMPANY_NAME", companies.get(position).company_name_tc);
		    	getActivity().startActivity(intent);
		    }

		});
		
		new GetCompanyListTask().execute();
		
		return v;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    MainApplication application = (MainApplication) getActivity().getApplicationContext();
	    Tracker t = application.getTracker();
	    t.setScreenName("Company List");
	    t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	private class GetCompanyListTask extends AsyncTask<Void, Void, ArrayList<HKBusCompany>> {
		@Override  
        protected void onPreExecute() {
			// With cached data the list shows at once and the bar is hidden; otherwise the bar
			// stays up until onPostExecute.
			if(cached) {
	        	company_list.setVisibility(View.VISIBLE);
	        	progress_bar.setVisibility(View.GONE);
	        } else {
	        	progress_bar.setVisibility(View.VISIBLE);
	        }
        }
		
		@Override
        protected ArrayList<HKBusCompany> doInBackground(Void... parameters) {
			String uuid = pref.getUUID();
            String url = "https://transit-api.example/api/route/get_companies?uuid=" + uuid;
            HttpClient http_client = new DefaultHttpClient();
            
			try {
    			HttpGet request = new HttpGet(url);
    			HttpResponse http_response = http_client.execute(request);     			    				
    			HttpEntity entity = http_response.getEntity();
    			String result_json_text = EntityUtils.toString(entity);
    			
    			// Expects an object whose data array holds one object per company with id,
    			// company_code, name_tc, name_sc and name_en. A network error, bad JSON or a
    			// missing key throws, and the catch makes the task return null.
    			JSONObject jObject = new JSONObject(result_json_text);
    			JSONArray json_array = jObject.getJSONArray("data");
    			ArrayList<HKBusCompany> list = new ArrayList<HKBusCompany>();
    			
    			for(int i = 0; i < json_array.length(); i++){
                    JSONObject o = json_array.getJSONObject(i);
                    HKBusCompany c = new HKBusCompany();
    			
            		c.id = o.getInt("id");
            		c.company_code = o.getString("company_code");
            		c.company_name_tc = o.getString("name_tc");
    				c.company_name_sc = o.getString("name_sc");
            		c.company_name_en = o.getString("name_en");
            		
    				list.add(c);
    			}
    			return list;
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
			return null;  
        }
		
		@Override  
        protected void onPostExecute(ArrayList<HKBusCompany> result) {
			if(result != null) {
				// Fresh data reaches the screen only when the cache was empty. Any non-null result
				// is stored as the new cache either way.
				if(!cached) {
					companies.clear();
					companies.addAll(result);
					adapter.notifyDataSetChanged();
				}
				pref.setCompanyListCache(result);
			}
			// Hides the bar after success and after failure alike.
			if(progress_bar.getVisibility() == View.VISIBLE) {
				progress_bar.setVisibility(View.GONE);
			}
		}
	}
}
