/*
 * Shows the home news wall: a paged list of news items and app ads fetched for the user's stored
 * location, plus a bell button for the get-off reminder. onCreateView wires the button, the list,
 * a loading footer and the listeners, then starts the first GetNewsTask. The scroll listener
 * starts later pages, sharing next_offset, is_loading and the news list with the task. Tapping a
 * plain item opens its link; tapping an app ad opens the app or its store page and reports the
 * click. onResume logs a screen view and rebuilds the bell so it matches the current reminder
 * state.
 */
package com.velvovik.hkbus;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.hkbus.getoff.GetOffMapActivity;
import com.velvovik.hkbus.getoff.GetOffReminderRecord;
import com.velvovik.hkbus.getoff.GetOffSetupActivity;
import com.velvovik.hkbus.objects.HKBusNewsItem;
import com.velvovik.hkbus.utilities.AppAdTracker;
import com.velvovik.hkbus.utilities.AdHelper;
import com.velvovik.hkbus.utilities.Helper;
import com.velvovik.hkbus.utilities.ImageClickOnTouchListener;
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

public class FragmentNews extends Fragment {

    UserPreferences pref;
    String uuid;
    /**
     * Offset of the next page. At 0, the task clears the list and shows the full-screen progress
     * bar. After each good response it is replaced by the server's "next" value, and at 0 or below
     * scrolling requests nothing.
     */
    int next_offset = 0;
    /**
     * True from onPreExecute until onPostExecute, so the scroll listener does not start
     * overlapping requests.
     */
    boolean is_loading = false;

    Location user_loc;
    ImageView button_getoff;
    GetOffReminderRecord getoff;
    ProgressBar progress_bar;
    ListView news_wall;
    NewsAdapter adapter;
    ArrayList<HKBusNewsItem> news;
    View footer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_news, container, false);
        pref = new UserPreferences(getActivity());
        getoff = new GetOffReminderRecord(getActivity());
        uuid = pref.getUUID();

        // setup button get off
        button_getoff = (ImageView) v.findViewById(R.id.button_getoff);
        setupGetOffButton();

        // setup user location
        LatLng latlng = pref.getUserLocation();
        // Holds the stored coordinates as a Location, with its accuracy fixed at 100 metres.
        user_loc = new Location("");
        user_loc.setLatitude(latlng.latitude);
        user_loc.setLongitude(latlng.longitude);
        user_loc.setAccuracy(100);

        // setup news wall
        progress_bar = (ProgressBar) v.findViewById(R.id.progress_bar);
        news_wall = (ListView) v.findViewById(R.id.news_wall);
        news = new ArrayList<HKBusNewsItem>();
        // Reset here so that a view built again on the same fragment instance starts from the
        // first page, not from a leftover offset.
        next_offset = 0;

        // add footer loading
        LayoutInflater activity_inflater = (LayoutInflater) getActivity()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = activity_inflater.inflate(R.layout.footer_loading, null, false);
        // The footer is added before setAdapter, as older platform versions require for footer
        // views.
        news_wall.addFooterView(footer);

        adapter = new NewsAdapter(getActivity(), R.layout.item_news_wall, news);
        news_wall.setAdapter(adapter);
        news_wall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // the loading footer has no news item behind it
                if (position >= news.size()) {
                    return;
                }
                // The analytics event is sent before the item is handled, so it also counts taps
                // on items that have no link.
                Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                       .setCategory("Actions")
                       .setAction("Click on News")
                       .build());

                HKBusNewsItem item = news.get(position);
                if(item.is_app_ad) {
                    String url = item.url + "&source=hkbus";
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // There are three outcomes, in order. If some installed app handles the ad
                    // URL, it opens directly. Otherwise, if the package is installed, its launcher
                    // intent starts it. Otherwise the same VIEW intent is pointed at play_url, and
                    // only this last case counts as not a redirect.
                    boolean is_app_redirect = false;

                    // can handle intent?
                    if(Helper.canHandleIntent(getActivity(), intent)) {
                        is_app_redirect = true;
                    }
                    // if not can't handle, check if the app is installed
                    else if(Helper.isPackageInstalled(getActivity(), item.package_name)) {
                        intent = getActivity().getPackageManager().getLaunchIntentForPackage(item.package_name);
                        is_app_redirect = true;
                    }
                    // otherwise browse to the google play page
                    else {
                        intent.setData(Uri.parse(item.play_url));
                    }

                    // Only store visits record the app name and the tagged URL with AppAdTracker.
                    // The tagged URL is recorded even though the intent now opens play_url.
                    if(!is_app_redirect) {
                        AppAdTracker ad_tracker = new AppAdTracker(getActivity());
                        ad_tracker.setFlag(item.app_name, url);
                    }
                    // Every ad click is reported under the "news" label, together with whether the
                    // app was opened directly.
                    AdHelper.reportClick(getActivity(), item.app_name, is_app_redirect, "news", url);
                    startActivity(intent);
                }
                else {
                    // A plain item with an empty url does nothing beyond the analytics event.
                    if(!item.url.isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(item.url));
                        startActivity(intent);
                    }
                }
            }
        });
        news_wall.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scroll_state) {
            }

            @Override
            public void onScroll(AbsListView v, int first, int visible, int total) {
                // on scroll to bottom, load more news...
                if(is_loading) { return; }
                // Starts the next page when fewer than five rows remain below the visible ones.
                // For example, first 10 plus 5 plus visible 6 gives 21, which exceeds a total of
                // 20; the total includes the footer row. This applies only while next_offset is
                // positive.
                if(first + 5 + visible > total && next_offset > 0) {
                    new GetNewsTask().execute();
                }
            }
        });
        
        new GetNewsTask().execute();

        return v;
    }

    private void setupGetOffButton() {
        // Runs from onCreateView and again from onResume, so when the user returns from the setup
        // or map screen, the icon and click target follow the current reminder state.
        if(getoff.isReminderActive()) {
            // active, show bell is on
            button_getoff.setImageResource(R.drawable.getoff_bell_on);
            // With a reminder active the bell opens the map screen; without one it opens the setup
            // screen.
            button_getoff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), GetOffMapActivity.class);
                    startActivity(intent);
                }
            });
        }
        else {
            // not active, show bell is off
            button_getoff.setImageResource(R.drawable.getoff_bell);
            button_getoff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), GetOffSetupActivity.class);
                    startActivity(intent);
                }
            });
        }
        // The touch listener is attached in both states, after the click listener.
        button_getoff.setOnTouchListener(new ImageClickOnTouchListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A "Main" screen view is sent on every resume, not only on the first display.
        Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
        t.setScreenName("Main");
        t.send(new HitBuilders.AppViewBuilder().build());
        setupGetOffButton();
    }

    private class GetNewsTask extends AsyncTask<Void, Void, ArrayList<HKBusNewsItem>> {

        @Override
        protected void onPreExecute() {
            is_loading = true;

            // A first page clears the list and shows only the progress bar. Later pages keep the
            // list visible and show the footer spinner.
            if(next_offset == 0) {
                news.clear();
                progress_bar.setVisibility(View.VISIBLE);
                news_wall.setVisibility(View.GONE);
            }
            else {
                progress_bar.setVisibility(View.GONE);
                news_wall.setVisibility(View.VISIBLE);
                footer.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<HKBusNewsItem> doInBackground(Void... unused) {

            ArrayList<HKBusNewsItem> result = new ArrayList<HKBusNewsItem>();
            // Location is read from preferences for each page, so a location saved in the meantime
            // affects later pages too.
            LatLng location = pref.getUserLocation();
            String url = "http://hkbus.example/api/home/get_news_with_ads" +
                "?uuid=" + uuid +
                "&lat=" + Double.toString(location.latitude) +
                "&lng=" + Double.toString(location.longitude) +
                "&platform=android&version=5.9" +
                "&offset=" + Integer.toString(next_offset);

            HttpClient http_client = new DefaultHttpClient();
            try {
                HttpGet request = new HttpGet(url);
                HttpResponse http_response = http_client.execute(request);
                HttpEntity entity = http_response.getEntity();
                String result_json_text = EntityUtils.toString(entity);

                // Expects a "data" array and an integer "next". Malformed JSON or a missing key
                // jumps to the catch, keeping the items parsed so far and leaving next_offset
                // unchanged, so the same page is requested again.
                JSONObject result_json = new JSONObject(result_json_text);
                JSONArray result_array = result_json.getJSONArray("data");

                for(int i=0; i<result_array.length(); i++) {
                    JSONObject o = result_array.getJSONObject(i);
                    HKBusNewsItem n = new HKBusNewsItem();
                    n.id = o.getInt("id");
                    n.title = o.getString("title");
                    n.content = o.getString("content");
                    n.timestamp = o.getString("timestamp");
                    n.type = o.getInt("type");
                    n.icon = o.getString("icon");
                    n.url = o.getString("url");
                    n.app_url = o.getString("app_url");
                    n.play_url = o.getString("play_url");
                    n.image = o.getString("image");
                    // Only a value of 1 marks the item as an app ad; any other number is a plain
                    // item.
                    n.is_app_ad = o.getInt("is_app_ad") == 1;
                    n.app_name = o.getString("app_name");
                    n.package_name = o.getString("package_name");
                    result.add(n);
                }
                next_offset = result_json.getInt("next");
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<HKBusNewsItem> result) {
            // The flag is cleared first. An empty result, from a failure or the end of the data,
            // leaves the list untouched.
            is_loading = false;
            if(result.size() > 0) {
                news.addAll(result);
                adapter.notifyDataSetChanged();
            }

            progress_bar.setVisibility(View.GONE);
            news_wall.setVisibility(View.VISIBLE);
            // A negative "next" ends paging: the footer hides and scrolling stops requesting.
            // After a failure the footer stays visible.
            if(next_offset < 0) {
                footer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Recycles row views through a ViewHolder kept in each view's tag, so lookups happen only when
     * a row is first inflated.
     */
    private class NewsAdapter extends ArrayAdapter<HKBusNewsItem> {

        Context context;
        private ArrayList<HKBusNewsItem> items;
        public NewsAdapter(Context context, int textViewResourceId, ArrayList<HKBusNewsItem> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
        }

        private class ViewHolder {
            TextView title;
            TextView timestamp;
            TextView content;
            ImageView icon;
            ImageView image;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder vh;

            if(v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_news_wall, null);
                vh = new ViewHolder();

                vh.icon = (ImageView) v.findViewById(R.id.icon);
                vh.title = (TextView) v.findViewById(R.id.title);
                vh.timestamp = (TextView) v.findViewById(R.id.timestamp);
                vh.content = (TextView) v.findViewById(R.id.content);
                vh.image = (ImageView) v.findViewById(R.id.image);

                v.setTag(vh);
            }
            else {
                vh = (ViewHolder) v.getTag();
            }

            // items is the fragment's news list, so positions match those used by the click
            // listener.
            HKBusNewsItem n = items.get(position);
            vh.title.setText(n.title);
            vh.timestamp.setText(n.timestamp);
            Picasso.with(getActivity()).load(n.icon).into(vh.icon);

            // An item without an image shows its content as HTML text. An item with an image shows
            // the image loaded by Picasso and hides the text view.
            if(n.image.length() == 0) {
                vh.content.setVisibility(View.VISIBLE);
                vh.image.setVisibility(View.GONE);
                vh.content.setText(Html.fromHtml(n.content));
            }
            else {
                vh.content.setVisibility(View.GONE);
                vh.image.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(n.image).into(vh.image);
            }
            vh.content.setText(Html.fromHtml(n.content));

            return v;
        }
    }
}
