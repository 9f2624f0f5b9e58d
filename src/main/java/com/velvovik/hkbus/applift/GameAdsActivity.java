/*
 * Shows a list of promoted games fetched from a remote promotions API and opens an ad's click link
 * when a row is tapped. onCreate wires the views, binds one shared games list to GameAdAdapter,
 * then starts GetGameAdsTask. The task hides the list and shows the progress bar, downloads and
 * parses the ads JSON on a background thread, and on the UI thread copies the parsed ads into the
 * shared list and notifies the adapter. Each list row shows the ad's icon, title and a description
 * built from installs and store rating, and each screen resume sends an analytics screen view.
 */
package com.velvovik.hkbus.applift;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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

public class GameAdsActivity extends Activity {

    UserPreferences pref;
    String uuid;

    Location user_loc;

    ListView game_list;
    /**
     * Shared with the adapter, which holds this same list, so it must only change on the UI thread
     * and be followed by notifyDataSetChanged.
     */
    ArrayList<GameAd> games;
    GameAdAdapter adapter;

    ProgressBar progress_bar;

    View footer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_ads);

        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);

        ImageView button_back = (ImageView) this.findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameAdsActivity.this.onBackPressed();
            }
        });

        pref = new UserPreferences(this);
        uuid = pref.getUUID();

        game_list = (ListView) findViewById(R.id.game_list);
        games = new ArrayList<GameAd>();
        adapter = new GameAdAdapter(this, R.layout.item_game_ad, games);
        game_list.setAdapter(adapter);
        // The list has no header or footer, so position indexes games directly; the tap is logged
        // as an analytics event before the link is opened.
        game_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Tracker t = ((MainApplication) getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder().setCategory("Actions")
                        .setAction("Click on Game Ads")
                        .build());
                String link = games.get(position).click_url;
                // An empty click_url opens nothing; a non-empty one goes to whatever app handles
                // ACTION_VIEW for that URI.
                if (!link.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link));
                    startActivity(intent);
                }
            }
        });

        // Runs the fetch once per creation of the activity; there is no retry or refresh path.
        new GetGameAdsTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker t = ((MainApplication) getApplicationContext()).getTracker();
        t.setScreenName("Game Ads");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Binds GameAd entries to item_game_ad rows; items is the activity's games list, not a copy.
     */
    private class GameAdAdapter extends ArrayAdapter<GameAd> {

        Context context;
        private ArrayList<GameAd> items;

        public GameAdAdapter(Context context, int textViewResourceId, ArrayList<GameAd> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
        }

        private class ViewHolder {
            ImageView image;
            TextView title;
            TextView desc;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            ViewHolder vh;
            // A new row is inflated only when there is no recycled view; its child views are
            // cached in a ViewHolder on the tag so recycled rows skip findViewById.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_game_ad, null);

                vh = new ViewHolder();
                vh.image = (ImageView) v.findViewById(R.id.image);
                vh.title = (TextView) v.findViewById(R.id.title);
                vh.desc = (TextView) v.findViewById(R.id.desc);
                v.setTag(vh);
            }
            else
                vh = (ViewHolder) v.getTag();

            GameAd g = items.get(position);

            Picasso.with(context).load(g.icon_url).into(vh.image);
            // The description fills the games_desc string with installs first and store_rating
            // second, both passed through as the server's text.
            vh.title.setText(g.title);
            // TODO Normalize the number
            String desc = getResources().getString(R.string.games_desc, g.installs, g.store_rating);
            vh.desc.setText(desc);

            return v;
        }

    }

    /**
     * Lifecycle order: onPreExecute clears and hides on the UI thread, doInBackground fetches off
     * it, and onPostExecute fills and reveals the list on the UI thread.
     */
    private class GetGameAdsTask extends AsyncTask<Void, Void, ArrayList<GameAd>> {

        @Override
        protected void onPreExecute() {
            // Clearing here empties the list before any new ads arrive, so an empty or failed
            // fetch leaves the screen with no rows.
            games.clear();
            progress_bar.setVisibility(View.VISIBLE);
            game_list.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<GameAd> doInBackground(Void... unused) {
            ArrayList<GameAd> results = new ArrayList<GameAd>();
            // Latitude and longitude from the saved user location are sent with the request.
            LatLng location = pref.getUserLocation();

            String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // Query parameters describe the device, the app package and location, and ask for up
            // to 50 ads.
            String url = new StringBuilder("http://api.applift.com/api/partner/v2/promotions/native")
                    // TODO don't hard code token
                    // TODO do not show if allow tracking is disabled
                    .append("?app_token=").append("YOUR_APPLIFT_APP_TOKEN")
                    .append("&banner_size=").append("640x334")
                    .append("&icon_size=").append("200x200")
                    .append("&os=").append("android")
                    .append("&os_version=").append(Build.VERSION.RELEASE)
                    .append("&android_id=").append(android_id)
                    .append("&bundle_id=").append(getPackageName())
                    .append("&device_model=").append(Build.MODEL)
                        // TODO check if location permission allowed
                    .append("&lat=").append(Double.toString(location.latitude))
                    .append("&long=").append(Double.toString(location.longitude))
                    .append("&ad_count=").append(Integer.toString(50))
                    .toString();

            HttpClient http_client = new DefaultHttpClient();
            try {
                HttpGet request = new HttpGet(url);
                // TODO append the headers?
                // X-APPLIFT-AuthToken : token provided during the config.
                // X-APPLIFT-WALLET-USERID: Your internal UUID of the user. There is no standard for this.
                HttpResponse http_response = http_client.execute(request);
                HttpEntity entity = http_response.getEntity();
                String result_json_text = EntityUtils.toString(entity);

                // The response must be a JSON object with an "ads" array; each entry needs title,
                // click_url, icon_url and an app_details object with publisher, store_rating,
                // category and installs.
                JSONObject result_json = new JSONObject(result_json_text);
                JSONArray result_array = result_json.getJSONArray("ads");
                for (int i = 0; i < result_array.length(); i++) {
                    JSONObject o = result_array.getJSONObject(i);
                    GameAd g = new GameAd();
                    g.title = o.getString("title");
                    g.click_url = o.getString("click_url");
                    g.icon_url = o.getString("icon_url");
                    JSONObject d = o.getJSONObject("app_details");
                    g.publisher = d.getString("publisher");
                    g.store_rating = d.getString("store_rating");
                    g.category = d.getString("category");
                    g.installs = d.getString("installs");
                    results.add(g);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Never returns null, so onPostExecute can call size on the result without a check.
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<GameAd> result) {
            // Only a non-empty result replaces the list contents; the progress bar is hidden and
            // the list shown either way.
            if (result.size() > 0) {
                games.clear();
                games.addAll(result);
                adapter.notifyDataSetChanged();
            }

            progress_bar.setVisibility(View.GONE);
            game_list.setVisibility(View.VISIBLE);
        }

    }

}
