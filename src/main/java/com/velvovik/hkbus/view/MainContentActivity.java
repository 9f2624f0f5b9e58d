/*
 * Hosts the app's main screen: a toolbar with drawer navigation that swaps seven content
 * fragments, a floating action menu with shortcuts for going home and setting a get-off reminder,
 * and a location client that saves the device's last known position in user preferences. onCreate
 * binds the views, builds the Google API client, opens page 0 and posts the device token, while
 * onStart and onStop connect and disconnect the client. Page changes go through switchFragment,
 * which posts a SwitchFragmentTask on the main handler; the task compares currentPage with
 * previousPage to skip redundant transactions. performGoHome builds its route search from the
 * position getLastLocation stored and the saved home location.
 */
package com.velvovik.hkbus.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.getoff.GetOffSetupActivity;
import com.velvovik.hkbus.object.HomeLocation;
import com.velvovik.hkbus.utilities.HttpPostRequest;
import com.velvovik.hkbus.utilities.LocationUtils;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.home.FragmentDestinations;
import com.velvovik.hkbus.view.home.FragmentNews;
import com.velvovik.hkbus.view.home.FragmentP2PSearch;
import com.velvovik.hkbus.view.home.FragmentPlace;
import com.velvovik.hkbus.view.home.FragmentRoutes;
import com.velvovik.hkbus.view.home.FragmentSettings;
import com.velvovik.hkbus.view.home.FragmentStopSearch;
import com.velvovik.hkbus.view.p2psearch.P2PSearchResultActivity;
import com.velvovik.hkbus.view.setting.HomeLocationActivity;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

public class MainContentActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.floating_action_menu)
    FloatingActionMenu fam;
    @Bind(R.id.fab_go_home)
    FloatingActionButton fabGoHome;
    @Bind(R.id.fab_reminder)
    FloatingActionButton fabReminder;
    @Bind(R.id.drawer_layout)
    DrawerLayout drawer;
    @Bind(R.id.nav_view)
    NavigationView navigationView;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * the two must use the same value.
     */
    private final static int LOCATION_PERMISSION_FLAG = 123;

    /**
     * Created in onCreate before the first switchFragment call, because switchFragment posts to it
     * and would throw a NullPointerException while it is still null.
     */
    private Handler handler;
    /**
     * Each fragment is created lazily by SwitchFragmentTask the first time its page opens and is
     * reused on later visits.
     */
    FragmentStopSearch fragmentStopSearch;
    FragmentP2PSearch fragmentP2PSearch;
    FragmentNews fragmentNews;
    FragmentRoutes fragmentRoutes;
    FragmentDestinations fragmentDestinations;
    FragmentPlace fragmentPlace;
    FragmentSettings fragmentSettings;
    private LinearLayout ad_layout;

    /**
     * Guards setupBannerAd so the banner view is added to ad_layout at most once per activity
     * instance.
     */
    private boolean addedAd = false;
    /**
     * Page indices 0 to 6 map to news, stop search, routes, P2P search, destinations, places and
     * settings, in the order of the switch in SwitchFragmentTask. previousPage starts at -1, so
     * the first task always commits a transaction.
     */
    private int currentPage = 0;
    private int previousPage = -1;

    UserPreferences pref;
    private GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_content);
        // Binding must come before any use of toolbar, drawer, fam or navigationView below, since
        // those fields are null until then.
        ButterKnife.bind(this);

        // submitToken and the location callbacks read and write these preferences, so this must be
        // set before either of them runs.
        pref = ((MainApplication) getApplicationContext()).sharedPref;
        initGoogleClient();

        //set toolbar, drawer and navigation view
        setSupportActionBar(toolbar);

        // The toggle ties the drawer to the toolbar's navigation icon, and syncState sets the icon
        // to match whether the drawer is currently open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        //fab on click listener
        fabGoHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu closes with animation before the go-home flow starts, which either
                // shows a dialog or launches the results screen.
                fam.close(true);
                performGoHome();
            }
        });

        fabReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainContentActivity.this, GetOffSetupActivity.class);
                startActivity(intent);
                fam.close(true);
            }
        });

        navigationView.setNavigationItemSelectedListener(this);
        //set first page
        handler = new Handler();
        // A delay of 0 still posts to the handler, so the first fragment is attached after
        // onCreate returns rather than inside it.
        switchFragment(0, 0);
        // Runs on every creation of the activity, including recreation after a configuration
        // change.
        submitToken();
    }

    /**
     * Builds an AdView in code, adds it to the ad_layout container and requests a banner. Calls
     * after the first do nothing because addedAd stays true.
     */
    public void setupBannerAd() {
        if (!addedAd) {
            ad_layout = (LinearLayout) findViewById(R.id.ad_layout);
            AdView adview = new AdView(this);
            adview.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adview.setAdSize(AdSize.BANNER);
            ad_layout.addView(adview);
            AdRequest adRequest = new AdRequest.Builder().build();
            adview.loadAd(adRequest);
            addedAd = true;
        }
    }

    /**
     * Posts the stored UUID and messaging registration ID, together with a fixed platform tag, to
     * the server. The progress bar is disabled, and both the success and failure callbacks are
     * empty, so the outcome is ignored.
     */
    private void submitToken() {
        Map<String, String> params = new HashMap<>();
        params.put("uuid", pref.getUUID());
        params.put("device_token", pref.getGCMRegistrationID());
        params.put("platform", "android");
        HttpPostRequest task = new HttpPostRequest(this, "https://api.example/api/user/update_device_token", params);
        task.disableProgressBar();
        task.setOnFinishListener(new HttpPostRequest.OnFinishListener() {

            @Override
            public void onSuccessful(String result) {
            }

            @Override
            public void onFailed(String result) {
            }
        });
        task.execute();
    }

    private void initGoogleClient() {
        // The null check keeps a single client per activity instance; the activity registers
        // itself for both connection callbacks, and the location services API is the only API
        // added.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    private void performGoHome() {

        // A null home location means none has been saved yet, so the user is offered the
        // home-location settings screen instead of a route search.
        HomeLocation home = pref.getHomeLocation();

        if (home == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.set_home_location_alert)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Intent intent = new Intent(MainContentActivity.this, HomeLocationActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();

        } else {
            //retrieve home location from shared preference and save to the intent
            //perform GA tracking
            Tracker t = ((MainApplication) getApplicationContext()).getTracker();
            // The analytics event is sent before the intent is built, so each go-home search with
            // a saved home is counted.
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Actions")
                    .setAction("Go Home")
                    .build());

            String current_location = getString(R.string.current_location);
            // The start is the last position stored by getLastLocation, labelled with the
            // localized current-location string, and the end is the saved home address and
            // coordinates. The six extra keys pair a label with a latitude and a longitude for
            // each end of the trip.
            LatLng latlng = pref.getUserLocation();

            Intent intent = new Intent(this, P2PSearchResultActivity.class);
            intent.putExtra("START", current_location);
            intent.putExtra("START_LAT", latlng.latitude);
            intent.putExtra("START_LNG", latlng.longitude);
            intent.putExtra("END", home.address);
            intent.putExtra("END_LAT", home.lat);
            intent.putExtra("END_LNG", home.lng);
            startActivity(intent);
        }
    }

    /**
     * Back is handled in priority order: close an open drawer, else return to page 0 by selecting
     * the first menu item, else require a second press within 2000 ms to exit. For example, on
     * page 3 one press goes to news, a second shows the toast, and a third within two seconds
     * leaves.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if (currentPage != 0) {
            MenuItem mi = navigationView.getMenu().getItem(0);
            mi.setChecked(true);
            // Calling the listener directly runs the same path as a tap, so the fragment switch,
            // the menu visibility and the drawer close all stay consistent.
            onNavigationItemSelected(mi);
        }
        else if (doubleBack) {
            super.onBackPressed();
        }
        else {
            doubleBack = true;
            Toast.makeText(this, R.string.double_back, Toast.LENGTH_SHORT).show();
            // The reset is posted to a new main-thread handler, so doubleBack stays true for two
            // seconds; after that, a single press only shows the toast again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBack = false;
                }
            }, 2000L);
        }
    }

    /**
     * Set by the first back press on page 0 and cleared two seconds later; a press while it is
     * true finishes the activity through the default handler.
     */
    private boolean doubleBack = false;

    /**
     * Posts the switch instead of running it now, so the transaction happens after delay
     * milliseconds on the main thread. A fragment is shown only when page is between 0 and 6.
     */
    public void switchFragment(int page, int delay) {
        handler.postDelayed(new SwitchFragmentTask(page), delay);
    }

    //switch fragment when option is selected
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each menu id maps to a page index with a 150 ms delay. An id not listed switches
        // nothing, but the action menu is still hidden and the drawer is still closed below.
        switch(id) {
            //fragment selection
            case R.id.nav_main:
                switchFragment(0, 150);
                break;
            case R.id.nav_stops:
                switchFragment(1, 150);
                break;
            case R.id.nav_routes:
                switchFragment(2, 150);
                break;
            case R.id.nav_p2p:
                switchFragment(3, 150);
                break;
            case R.id.nav_destinations:
                switchFragment(4,150);
                break;
            case R.id.nav_places:
                switchFragment(5, 150);
                break;
            case R.id.nav_settings:
                switchFragment(6, 150);
                break;
        }

        //show or hide fab depending on whether the news page (home page) is displayed
        if (id == R.id.nav_main) {
            fam.setVisibility(View.VISIBLE);
        } else {
            fam.setVisibility(View.GONE);
        }

        //close drawer after selection
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //switch fragment task
    private class SwitchFragmentTask implements Runnable {
        int page;

        public SwitchFragmentTask(int page) {
            this.page = page;
        }

        @Override
        public void run() {
            // currentPage is updated when the task runs, not when it is posted, so onBackPressed
            // still sees the old page during the delay.
            currentPage = page;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Selecting the page already shown skips the transaction, so a fragment is never
                // replaced by itself. For example, the first run has previousPage -1, so page 0
                // commits; a later post for page 0 finds previousPage 0 and does nothing.
                if (currentPage != previousPage) {

                    switch (currentPage) {
                        case 0:
                            if (fragmentNews == null) {
                                fragmentNews = new FragmentNews();
                            }
                            // replace removes whatever fragment is in content_frame and adds this
                            // one. No back-stack entry is recorded, so the Back key never pops
                            // fragments and onBackPressed handles the return to page 0 itself.
                            transaction.replace(R.id.content_frame, fragmentNews);
                            break;
                        case 1:
                            if (fragmentStopSearch == null) {
                                fragmentStopSearch = new FragmentStopSearch();
                            }
                            transaction.replace(R.id.content_frame, fragmentStopSearch);
                            break;
                        case 2:
                            if (fragmentRoutes == null) {
                                fragmentRoutes = new FragmentRoutes();
                            }
                            transaction.replace(R.id.content_frame, fragmentRoutes);
                            break;
                        case 3:
                            if (fragmentP2PSearch == null) {
                                fragmentP2PSearch = new FragmentP2PSearch();
                            }
                            transaction.replace(R.id.content_frame, fragmentP2PSearch);
                            break;
                        case 4:
                            if (fragmentDestinations == null) {
                                fragmentDestinations = new FragmentDestinations();
                            }
                            transaction.replace(R.id.content_frame, fragmentDestinations);
                            break;
                        case 5:
                            if (fragmentPlace == null) {
                                fragmentPlace = new FragmentPlace();
                            }
                            transaction.replace(R.id.content_frame, fragmentPlace);
                            break;
                        case 6:
                            if (fragmentSettings == null) {
                                fragmentSettings = new FragmentSettings();
                            }
                            transaction.replace(R.id.content_frame, fragmentSettings);
                            break;
                    }
                    // A page outside 0 to 6 reaches commit with no operations in the transaction,
                    // and previousPage is still set to that value.
                    transaction.commit();
                }
                previousPage = currentPage;
            }
        }

    // create request to use location service
    protected void createLocationRequest() {
        // Configures high-accuracy updates at the interval from LocationUtils, at most one every
        // 5000 ms.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(LocationUtils.UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    protected void onStart() {
        // Connecting in onStart and disconnecting in onStop ties the location client to the time
        // the activity is visible; onConnected fires after each successful connect.
        googleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    // when android api connected, get the last known location
    @Override
    public void onConnected(Bundle connectionHint) {
        // When fine-location permission is missing, the permission request starts but
        // getLastLocation still runs at once. Without the permission, getLastLocation throws a
        // SecurityException that it catches itself, and onRequestPermissionsResult repeats the
        // lookup once the user grants access.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_FLAG);
        }
        getLastLocation();
        createLocationRequest();
    }

    private void getLastLocation() {
        try {
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            // The API returns null when no fix is known, and in that case the previously stored
            // position is left unchanged.
            if (mLastLocation != null) {
                pref.setUserLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_FLAG:
                // An empty result array means the request was interrupted, so it is treated the
                // same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLastLocation();
                    createLocationRequest();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the stored registration ID, or an empty string when the app's versionCode differs
     * from the version recorded with that ID, so a changed build counts as unregistered. If the
     * package lookup throws, the stored ID is returned unchanged.
     */
    private String getRegistrationId() {
        String registration_id = pref.getGCMRegistrationID();
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            int registered_version = pref.getGCMRegisteredVersion();
            int current_version = pinfo.versionCode;
            if (registered_version != current_version)
                registration_id = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return registration_id;
    }
}
