/*
 * Shows a paged news wall loaded from the server, with app ads and native ads mixed in. getNews
 * requests the page at nextOffset; parseNewsResult appends its items, stores the next offset and
 * the no-ad flag, then starts the banner and native ads. The scroll listener calls getNews again
 * near the end of the list while isLoading is false and nextOffset is positive. Tapping an item
 * opens its link, or for an app ad the app or its store page. news is the one list the adapter
 * shows, filled by both the page loader and the native-ad listener.
 */
package com.velvovik.hkbus.view.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.adapter.NewsAdapter;
import com.velvovik.hkbus.flurry.AnalyticsHelper;
import com.velvovik.hkbus.object.HKBusNewsItem;
import com.velvovik.hkbus.utilities.AdHelper;
import com.velvovik.hkbus.utilities.AppAdTracker;
import com.velvovik.hkbus.utilities.Helper;
import com.velvovik.hkbus.utilities.HttpGetRequest;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.MainContentActivity;
import com.velvovik.hkbus.view.search.MainSearchActivity;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentNews extends Fragment {

    @Bind(R.id.news_wall)
    ListView newsWall;
    @Bind(R.id.progress_bar)
    ProgressBar progressBar;

    UserPreferences sharedPref;

    View footer;

    ArrayList<HKBusNewsItem> news;
    NewsAdapter adapter;

    /**
     * Offset of the next page: 0 for the first load, then set from the server's "next" after each
     * page, and negative once no page is left, which hides the footer and stops scroll loading.
     */
    int nextOffset = 0;
    /**
     * Set when a request starts and cleared on its answer or failure, so scrolling cannot send a
     * second request for the same page.
     */
    boolean isLoading = false;

    /**
     * Set from the server's "no_ad" field; when true, neither the banner nor a native ad is loaded
     * for that page.
     */
    boolean noAd = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news, container, false);
        ButterKnife.bind(this, v);

        sharedPref = new UserPreferences(getActivity());

        news = new ArrayList<>();
        // Reset so that a newly created view starts again from the first page.
        nextOffset = 0;
        footer = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading,newsWall,false);
        // The footer is added before setAdapter, as older ListView versions require; its row sits
        // one position past the last news item.
        newsWall.addFooterView(footer);

        adapter = new NewsAdapter(getActivity(),R.layout.item_news_wall,news);
        newsWall.setAdapter(adapter);

        newsWall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the loading footer has no news item behind it
                if (position >= news.size()) {
                    return;
                }

                Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Actions")
                        .setAction("Click on News")
                        .build());

                HKBusNewsItem item = news.get(position);

                if(item.is_app_ad){
                    // Appends the source with "&", which presumes the item URL already carries a
                    // query part.
                    String url = item.url + "&source=hkbus";
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    boolean installed;

                    intent.setData(Uri.parse(url));
                    // Three cases choose the target: when Helper.canHandleIntent accepts the URL
                    // intent, that opens; otherwise an installed package is launched; otherwise
                    // the store URL opens. Only the first two count as installed.
                    if (Helper.canHandleIntent(getActivity(), intent)) {
                        installed = true;
                    }
                    else {
                        if (Helper.isPackageInstalled(getActivity(), item.package_name)) {
                            intent = getActivity().getPackageManager().getLaunchIntentForPackage(item.package_name);
                            installed = true;
                        } else {
                            intent.setData(Uri.parse(item.play_url));
                            installed = false;
                        }
                    }

                    // Only a click that sends the user to the store page is flagged with the
                    // tracker.
                    if(!installed) {
                        AppAdTracker tracker = new AppAdTracker(getActivity());
                        tracker.setFlag(item.app_name, url);
                    }

                    // report the ad click
                    AdHelper.reportClick(getActivity(), item.app_name, installed, "news", url);

                    startActivity(intent);
                }
                else{
                    // An item with an empty URL does nothing on tap.
                    if(!item.url.isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(item.url));
                        startActivity(intent);
                    }
                }
            }
        });

        newsWall.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView v, int first, int visible, int total) {
                // Loads the next page when fewer than five rows remain past the visible ones,
                // footer included in total: first 10 and visible 6 trigger it at total 20 (21 >
                // 20) but not at 21. Requiring nextOffset > 0 leaves the first page to
                // onCreateView and stops after the last page.
                if(!isLoading && first + 5 + visible > total && nextOffset > 0){
                    getNews();
                }
            }
        });

        // The first page is requested as soon as the view exists, since the scroll listener cannot
        // start it while nextOffset is 0.
        getNews();

        return v;
    }

    // native ads
    private void fetchFlurryAds(){
        // The string is the ad space name given to the ad library; each call makes a new native ad
        // whose listener inserts it into the list once fetched.
        FlurryAdNative mFlurryAdNative = new FlurryAdNative(getActivity(),"HKBus+ Native Ad");
        mFlurryAdNative.setListener(new HKBusFlurryAdListener());
        mFlurryAdNative.fetchAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker t = ((MainApplication) getActivity().getApplicationContext()).getTracker();
        t.setScreenName("Main");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void getNews(){
        isLoading = true;

        // The first page drops old items and shows the progress bar in place of the list; later
        // pages keep the list visible with the loading footer under it.
        if(nextOffset == 0) {
            // init load
            news.clear();
            progressBar.setVisibility(View.VISIBLE);
            newsWall.setVisibility(View.GONE);
        }
        else{
            // scroll load
            progressBar.setVisibility(View.GONE);
            newsWall.setVisibility(View.VISIBLE);
            footer.setVisibility(View.VISIBLE);
        }

        // The server pages from the offset that its last answer gave as "next".
        Map<String, String> params = new HashMap<>();
        params.put("offset", Integer.toString(nextOffset));
        HttpGetRequest task = new HttpGetRequest(getActivity(), "http://api.example/api/home/get_news_with_ads", params);
        task.disableProgressBar();
        task.setOnFinishListener(new HttpGetRequest.OnFinishListener() {
            @Override
            public void onSuccessful(String result) {
                // A page left before its answer came has no activity to show the news and ads in.
                if (getActivity() != null) {
                    parseNewsResult(result);
                }
            }

            @Override
            public void onFailed(String result) {
                // Nothing came: the page stops loading and says so.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                newsWall.setVisibility(View.VISIBLE);
                Toast.makeText(newsWall.getContext(), R.string.load_error, Toast.LENGTH_SHORT).show();
            }
        });
        task.execute();
    }

    private void parseNewsResult(String response){
        // The page is in, so scrolling to the end may ask for the next one.
        isLoading = false;
        try {
            // A missing field or bad JSON jumps to the catch; items added before the failure stay
            // in the list, and nextOffset and noAd keep their previous values.
            JSONObject result_json = new JSONObject(response);

            JSONArray result_array = result_json.getJSONArray("data");
            for(int i=0;i<result_array.length();i++) {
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
                n.is_app_ad = o.getInt("is_app_ad") == 1;

                n.app_name = o.getString("app_name");
                n.package_name = o.getString("package_name");

                // item_type 0 marks a news row; native ads are added with 1.
                n.item_type = 0;
                news.add(n);
            }

            nextOffset = result_json.getInt("next");
            noAd = result_json.getBoolean("no_ad");

            adapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }

        progressBar.setVisibility(View.GONE);
        newsWall.setVisibility(View.VISIBLE);

        // A negative offset means no page is left, so the loading footer is hidden for good, while
        // the nextOffset > 0 check stops scroll loading.
        if(nextOffset<0){
            footer.setVisibility(View.GONE);
        }

        // setup main banner ad if ad is on
        if(!noAd){
            ((MainContentActivity)getActivity()).setupBannerAd();
        }

        // setup 3rd party ad if ad is on
        if(!noAd){
            // Runs after every page while ads are on, so each page can insert one more native ad
            // row near the top.
            fetchFlurryAds();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the search screen, and the item is still passed on to the default handling.
        if(id == R.id.action_search){
            Intent intent = new Intent(getActivity(), MainSearchActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives native-ad events; only a fetch, a click and an error do anything.
     */
    private class HKBusFlurryAdListener implements FlurryAdNativeListener {

        @Override
        public synchronized void onFetched(FlurryAdNative adNative) {
            // A fetched ad is dropped while no news is loaded; otherwise it goes third, e.g. with
            // 5 items it lands at index 2, and with 1 item it goes last because index 2 would be
            // out of range.
            if(news.size() != 0) {
                HKBusNewsItem item = new HKBusNewsItem();
                item.item_type = 1;
                item.ad = adNative;

                if (news.size() == 1) {
                    news.add(item);
                } else {
                    news.add(2, item);
                }

                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onShowFullscreen(FlurryAdNative adNative) {}

        @Override
        public void onCloseFullscreen(FlurryAdNative adNative) {}

        @Override
        public void onAppExit(FlurryAdNative adNative) {}

        @Override
        public void onClicked(FlurryAdNative adNative) {
            AnalyticsHelper.logEvent("stream_ad_click", null, false);
        }

        @Override
        public void onImpressionLogged(FlurryAdNative adNative) {}

        @Override
        public void onExpanded(FlurryAdNative adNative) {}

        @Override
        public void onCollapsed(FlurryAdNative adNative) {}

        @Override
        public void onError(FlurryAdNative adNative, FlurryAdErrorType adErrorType, int errorCode) {
            // A failed fetch only logs its error code, so no ad row is added.
            Log.i("x","onFetchFailed "+errorCode);
        }
    }
}
