/*
 * Shows one bus route on a screen with three tabs over a ViewPager: a details page and two
 * stop-list pages with sequence 1 and sequence 2. onCreate reads the route fields from the intent
 * extras and records the route in browse history. It then wires the back, save and report buttons
 * and builds the tabs and the pager, in that order. A tab click moves the pager, and every page
 * change calls setTab, so clicks and swipes share one restyling path. The report dialog keeps its
 * EditText in the comment field, and performSubmitReport later reads that field to post the issue
 * together with the user id, route id and stored location.
 */
package com.velvovik.hkbus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovik.hkbus.object.HKBusRoute;
import com.velvovik.hkbus.utilities.BrowseHistory;
import com.velvovik.hkbus.utilities.FavouriteRouteStore;
import com.velvovik.hkbus.utilities.GenericPostAsyncTask;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class RouteDetailsActivity extends FragmentActivity {


    /**
     * Used both as the adapter's page count and as the pager's offscreen limit. A limit of 3 with
     * 3 pages keeps every page alive once it has been created.
     */
    public static final int NUM_PAGES = 3;

    LinearLayout tab_details;
    LinearLayout tab_from_start;
    LinearLayout tab_from_end;

    ImageView icon_details;
    ImageView icon_from_start;
    ImageView icon_from_end;

    TextView text_details;
    TextView text_from_start;
    TextView text_from_end;
    ImageView button_like;
    ImageView button_report;

    /**
     * Colour values are resolved once in onCreate, and setTab reuses them on every page change.
     */
    int text_selected;
    int text_unselected;

    /**
     * These route fields are copied from the intent extras. They feed browse history, favourites,
     * the report request, the fragment arguments and the analytics labels.
     */
    int route_id;
    String route_name;
    String company_name;
    String start;
    String end;

    ViewPager view_pager;
    RoutePageAdapter adapter;

    /**
     * Reassigned each time the report dialog opens, so performSubmitReport reads the box from the
     * dialog that was confirmed.
     */
    EditText comment;

    UserPreferences pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_details);

        pref = new UserPreferences(this);

        // get the route details from parent
        Bundle data = getIntent().getExtras();

        // The intent must carry these extras. Bundle.getInt gives 0 and getString gives null when
        // a key is absent.
        route_id = data.getInt("ROUTE_ID");
        route_name = data.getString("ROUTE_NAME");
        company_name = data.getString("COMPANY_NAME");
        start = data.getString("START");
        end = data.getString("END");

        // update the browsing history
        HKBusRoute r = new HKBusRoute();
        r.route_id = route_id;
        r.route_name = route_name;
        r.company_name = company_name;
        r.start = start;
        r.end = end;
        // The visit is recorded on every onCreate call, before any view is set up.
        new BrowseHistory(RouteDetailsActivity.this).addBrowseHistory(r);

        TextView title = (TextView)findViewById(R.id.title);
        title.setText(route_name);

        // back button
        ImageView button_back = (ImageView)findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        button_like = (ImageView)findViewById(R.id.button_like);
        button_report = (ImageView)findViewById(R.id.button_report);

        button_like.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The event label joins company and route with a colon, so company "X" and route
                // "1A" give "X:1A".
                Tracker t = ((MainApplication)getApplicationContext()).getTracker();

                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder().setCategory("Actions")
                        .setAction("Save Route")
                        .setLabel(company_name + ":" + route_name)
                        .build());

                // The event is sent before the dialog opens, so a tap that ends in Cancel is still
                // counted.
                showLikeDialog();
            }
        });

        button_report.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showReportErrorDialog();
            }
        });


        this.text_selected = getResources().getColor(R.color.title_bar_bg);
        this.text_unselected = getResources().getColor(R.color.grey);

        // setupTabs runs first so the tab views and their fields exist before the pager's listener
        // can call setTab.
        this.setupTabs();

        this.setupViewPager();
    }

    @Override
    public void onResume() {

        super.onResume();

        Tracker t = ((MainApplication)getApplicationContext()).getTracker();
        t.setScreenName("Route Details");
        t.send(new HitBuilders.AppViewBuilder().build());

    }

    /**
     * Confirm builds a route object from the activity's fields and stores it with
     * FavouriteRouteStore. Cancel only dismisses.
     */
    private void showLikeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(getResources().getString(R.string.route_like_msg))
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        HKBusRoute r = new HKBusRoute();
                        r.route_id = route_id;
                        r.route_name = route_name;
                        r.company_name = company_name;
                        r.company_code = "CODE"; // need to fill in
                        r.start = start;
                        r.end = end;

                        new FavouriteRouteStore(RouteDetailsActivity.this).addMyRoute(r);
                        // The confirmation toast appears after addMyRoute returns, on the UI
                        // thread.
                        Toast.makeText(RouteDetailsActivity.this, R.string.route_like_finished, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void showReportErrorDialog(){

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null root because the AlertDialog supplies the parent when setView
        // attaches it.
        View dview = inflater.inflate(R.layout.dialog_report_route_errors, null);
        // Kept in a field because both the positive-button listener and performSubmitReport read
        // the same box.
        comment = (EditText)dview.findViewById(R.id.comment);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dview)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Trimming means whitespace-only input such as "   " becomes empty, so
                        // nothing is sent. The dialog is dismissed either way.
                        String s = comment.getText().toString().trim();

                        if(!s.isEmpty()){
                            performSubmitReport();
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        // The soft-input mode is set before show so that the keyboard opens together with the
        // dialog.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    private void performSubmitReport(){

        // The location comes from stored preferences, not from a fresh location fix.
        LatLng location = pref.getUserLocation();

        // params and values are parallel lists, where the name at index i labels the value at
        // index i. Both must keep the order uuid, route_id, lat, lng, issue.
        ArrayList<String> params = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        params.add("uuid");
        params.add("route_id");
        params.add("lat"); params.add("lng");
        params.add("issue");

        values.add(pref.getUUID());
        values.add(Integer.toString(route_id));
        // Double.toString writes plain decimal text, so a latitude of 22.3 is sent as "22.3".
        values.add(Double.toString(location.latitude)); values.add(Double.toString(location.longitude));
        values.add(comment.getText().toString().trim());

        // The task is given the endpoint and the two parallel lists. The request starts only when
        // execute is called.
        GenericPostAsyncTask task = new GenericPostAsyncTask(
                RouteDetailsActivity.this,
                "https://api.example/api/feedback/report_route_issue",
                params, values);

        // The listener is attached before execute so that the outcome is reported to it.
        task.setOnFinishListener(new GenericPostAsyncTask.OnFinishListener() {
            @Override
            public void onSuccessful(String results) {
                // On success the results text is ignored and a fixed thank-you message with a
                // single confirm button is shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(RouteDetailsActivity.this);
                builder.setMessage(R.string.route_report_errors_finish)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }

            @Override
            public void onFailed(String results) {
                // On failure a fixed error message is shown. The comment text is not kept for a
                // retry.
                AlertDialog.Builder builder = new AlertDialog.Builder(RouteDetailsActivity.this);
                builder.setMessage(R.string.route_report_errors_error)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });

        // execute returns at once, and the dialogs above appear only when the task finishes.
        task.execute();

    }


    private void setupViewPager(){

        this.view_pager = (ViewPager)this.findViewById(R.id.view_pager);
        this.adapter = new RoutePageAdapter(getSupportFragmentManager());
        this.view_pager.setAdapter(adapter);
        // With the limit equal to the page count, swiping back and forth does not destroy or
        // rebuild the stop fragments.
        this.view_pager.setOffscreenPageLimit(NUM_PAGES);

        // Only onPageSelected is used. It fires for swipes and for setCurrentItem calls that
        // change the page, and it keeps the tab styling in step with the pager.
        this.view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                setTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


    }

    /**
     * Every tab is first reset to grey, and then only the chosen one is highlighted. setTab(1),
     * for example, turns the from-start tab selected and leaves the other two grey. A tab_no
     * outside 0 to 2 leaves all three grey.
     */
    private void setTab(int tab_no){

        // reset the tab background
        this.tab_details.setBackgroundResource(R.drawable.route_tab_unselected_bg);
        // Resetting all three tabs, rather than only the previously selected one, means no record
        // of the last tab is needed.
        this.tab_from_start.setBackgroundResource(R.drawable.route_tab_unselected_bg);
        this.tab_from_end.setBackgroundResource(R.drawable.route_tab_unselected_bg);

        // reset the tab graphics
        this.icon_details.setImageResource(R.drawable.schedule_grey);
        this.icon_from_start.setImageResource(R.drawable.from_start_grey);
        this.icon_from_end.setImageResource(R.drawable.from_end_grey);

        // reset the text color
        this.text_details.setTextColor(this.text_unselected);
        this.text_from_start.setTextColor(this.text_unselected);
        this.text_from_end.setTextColor(this.text_unselected);

        // Case numbers match the adapter's page indexes: 0 is details, 1 is sequence 1 and 2 is
        // sequence 2.
        switch(tab_no){
            case 0:
                this.tab_details.setBackgroundResource(R.drawable.route_tab_selected_bg);
                this.icon_details.setImageResource(R.drawable.schedule);
                this.text_details.setTextColor(this.text_selected);
                break;
            case 1:
                this.tab_from_start.setBackgroundResource(R.drawable.route_tab_selected_bg);
                this.icon_from_start.setImageResource(R.drawable.from_start);
                this.text_from_start.setTextColor(this.text_selected);
                break;
            case 2:
                this.tab_from_end.setBackgroundResource(R.drawable.route_tab_selected_bg);
                this.icon_from_end.setImageResource(R.drawable.from_end);
                this.text_from_end.setTextColor(this.text_selected);
                break;

        }
    }

    /**
     * Looks up the nine tab views and attaches click handlers that log an analytics event and move
     * the pager. It ends by selecting tab 0 to match the pager's first page.
     */
    private void setupTabs(){

        // get the tab bars
        this.tab_details = (LinearLayout)this.findViewById(R.id.tab_details);
        this.tab_from_start = (LinearLayout)this.findViewById(R.id.tab_from_start);
        this.tab_from_end = (LinearLayout)this.findViewById(R.id.tab_from_end);

        this.icon_details = (ImageView)this.findViewById(R.id.icon_details);
        this.icon_from_start = (ImageView)this.findViewById(R.id.icon_from_start);
        this.icon_from_end = (ImageView)this.findViewById(R.id.icon_from_end);

        this.text_details = (TextView)this.findViewById(R.id.text_details);
        this.text_from_start = (TextView)this.findViewById(R.id.text_from_start);
        this.text_from_end = (TextView)this.findViewById(R.id.text_from_end);

        this.tab_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = ((MainApplication)getApplicationContext()).getTracker();

                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder().setCategory("Routes")
                        .setAction("Browse Route")
                        .setLabel(company_name + ":" + route_name)
                        .build());

                // The handler does not restyle the tabs itself. setCurrentItem triggers
                // onPageSelected, which calls setTab. When the page is already 0, no callback
                // fires, but the tab is already styled.
                view_pager.setCurrentItem(0);
            }
        });

        this.tab_from_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = ((MainApplication)getApplicationContext()).getTracker();

                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder().setCategory("Routes")
                        .setAction("Browse Stops (1)")
                        .setLabel(company_name + ":" + route_name)
                        .build());
                // Page 1 is the stop list created with ROUTE_SEQ 1.
                view_pager.setCurrentItem(1);
            }
        });

        this.tab_from_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = ((MainApplication)getApplicationContext()).getTracker();

                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder().setCategory("Routes")
                        .setAction("Browse Stops (2)")
                        .setLabel(company_name + ":" + route_name)
                        .build());
                // Page 2 is the stop list created with ROUTE_SEQ 2.
                view_pager.setCurrentItem(2);
            }
        });

        // set the tab default
        this.setTab(0);

    }

    /**
     * FragmentStatePagerAdapter calls getItem to create each page and passes the route data in
     * through the fragment arguments. Those arguments are what survive when a fragment is
     * restored.
     */
    private class RoutePageAdapter extends FragmentStatePagerAdapter{

        public RoutePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {

            // Page 0 receives only the route id. Pages 1 and 2 share the route id, name, start and
            // end, and differ only in ROUTE_SEQ.
            switch(i){
                case 0:
                    RouteDetailsWebViewFragment web_view = new RouteDetailsWebViewFragment();
                    Bundle data = new Bundle();
                    data.putInt("ROUTE_ID", RouteDetailsActivity.this.route_id);
                    web_view.setArguments(data);
                    return web_view;
                case 1:
                    RouteDetailsStopsFragment s_frag = new RouteDetailsStopsFragment();
                    Bundle data1 = new Bundle();
                    data1.putInt("ROUTE_ID", RouteDetailsActivity.this.route_id);
                    data1.putString("ROUTE_NAME", RouteDetailsActivity.this.route_name);
                    data1.putString("ROUTE_START", RouteDetailsActivity.this.start);
                    data1.putString("ROUTE_END", RouteDetailsActivity.this.end);
                    // ROUTE_SEQ is the only value that separates this page from page 2, since both
                    // use the same fragment class.
                    data1.putInt("ROUTE_SEQ", 1);
                    s_frag.setArguments(data1);
                    return s_frag;
                case 2:
                    RouteDetailsStopsFragment e_frag = new RouteDetailsStopsFragment();
                    Bundle data2 = new Bundle();
                    data2.putInt("ROUTE_ID", RouteDetailsActivity.this.route_id);
                    data2.putString("ROUTE_NAME", RouteDetailsActivity.this.route_name);
                    data2.putString("ROUTE_START", RouteDetailsActivity.this.start);
                    data2.putString("ROUTE_END", RouteDetailsActivity.this.end);
                    data2.putInt("ROUTE_SEQ", 2);
                    e_frag.setArguments(data2);
                    return e_frag;
                default:
                    // Because getCount returns NUM_PAGES, the pager asks only for indexes 0 to 2,
                    // so this plain fragment is not requested.
                    return new Fragment();
            }
        }

        @Override
        public int getCount() {
            // Changing this count without adding a matching case in getItem and a matching tab in
            // setTab would give a blank page with no highlighted tab.
            return NUM_PAGES;
        }
    }
}
