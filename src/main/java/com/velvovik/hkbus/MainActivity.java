/*
 * Runs the main screen: a content area with left and right sliding menus, where the content
 * fragment is swapped by page number, plus several startup side tasks. onCreate sets up ads,
 * menus, tracking events, launch-intent forwarding and reports of pending app installs. When Play
 * services is available, onCreate also registers for push messages and binds the in-app billing
 * service, whose connection may start a purchase check. The location client is built in onCreate,
 * connected in onStart and disconnected in onStop, and it stores each high-accuracy fix in
 * UserPreferences. Back handling and onResume read the shared page state in current_page and
 * previous_page.
 */
package com.velvovik.hkbus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.velvovik.hkbus.billing.CheckAdsPurchaseTask;
import com.velvovik.hkbus.utilities.AppAdTracker;
import com.velvovik.hkbus.utilities.GenericPostAsyncTask;
import com.velvovik.hkbus.utilities.Helper;
import com.velvovik.hkbus.utilities.LocationUtils;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements the Google API client callbacks and the location listener itself, so connection
 * results and location fixes are delivered to this activity.
 */
public class MainActivity extends SlidingFragmentActivity implements GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener, LocationListener {

	LinearLayout button_quicksearch;
	TextView title;
	MenuLeftFragment left_menu;
	MenuRightFragment right_menu;
	FragmentNews fragment_news;
	FragmentStopSearch fragment_stop_search;
	FragmentRoutes fragment_routes;
	FragmentP2PSearch fragment_p2p_search;
	FragmentDestinations fragment_destinations;
	FragmentSettings fragment_settings;
	LinearLayout ad_layout;
	private AdView adview;
	/**
	 * Set by service_connection when the billing service binds and reset to null on disconnect;
	 * onDestroy unbinds only while it is non-null.
	 */
	public IInAppBillingService billing_service;
	GoogleCloudMessaging gcm;
	String gcm_reg_id;
	/**
	 * Passed to GoogleCloudMessaging.register in GCMRegistrationTask.
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	GoogleApiClient gapi_client;
	LocationRequest location_request;
	/**
	 * Created first in onCreate because the billing callback, location updates and ad visibility
	 * all read or write it.
	 */
	UserPreferences pref;
    
	/**
	 * Both start at 0, matching the news fragment that onCreate commits, so switching to page 0
	 * before any other switch commits no transaction.
	 */
	int previous_page = 0;
	int current_page = 0;
	
	/**
	 * Billing connection callback; binding starts only in onCreate, and only when
	 * checkPlayServices passes.
	 */
	ServiceConnection service_connection = new ServiceConnection(){

		@Override
		public void onServiceDisconnected(ComponentName name) {
			billing_service = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billing_service = IInAppBillingService.Stub.asInterface(service);
			
			// Only a stored ads status of 100 starts the purchase check, which gets this activity
			// and the freshly bound service.
			if(pref.getAdsStatus() == 100){
				CheckAdsPurchaseTask task = new CheckAdsPurchaseTask(MainActivity.this, billing_service);
				task.execute();
			}
		}		
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
    	pref = new UserPreferences(this);
    	buildGoogleApiClient();
        
        // check whether it is opened by clicking notification
		try{
        	// A launch intent without extras makes getExtras return null, so getInt throws; the
        	// catch absorbs this and launch continues without the notification event.
        	Bundle extras = getIntent().getExtras();
        	int action = extras.getInt("ACTION", 0);
        	if(action == 100){
    			Tracker t = ((MainApplication) getApplicationContext()).getTracker();
    			t.send(new HitBuilders.EventBuilder()
    				.setCategory("Actions")
    				.setAction("Click on Notification")
    				.build());
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        // send event tracking
		Tracker t = ((MainApplication) getApplicationContext()).getTracker();
		// Sent on every onCreate, including when the activity is recreated.
		t.send(new HitBuilders.EventBuilder()
			.setCategory("Actions")
			.setAction("Launch HKBus")
			.build());
		
		ad_layout = (LinearLayout) findViewById(R.id.ad_layout);
        adview = new AdView(this);
        adview.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adview.setAdSize(AdSize.BANNER);
        ad_layout.addView(adview);
        
        AdRequest adRequest = new AdRequest.Builder().build();
        adview.loadAd(adRequest);
        
        // Shown here unconditionally; updateAdsVisibility at the end of onCreate may hide it again
        // based on the stored status.
        ad_layout.setVisibility(View.VISIBLE);
        
        title = (TextView) findViewById(R.id.title);
        title.setVisibility(View.GONE);
        
        button_quicksearch = (LinearLayout) findViewById(R.id.button_quicksearch);
        button_quicksearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, MainSearchActivity.class);
				startActivity(intent);
			}
		});
        
        //<--------------->Set content view for main layout
        // set layout intially
    	fragment_news = new FragmentNews();
		// Page 0 content, which agrees with the initial values of current_page and previous_page.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.content_frame, fragment_news).commit();
        
        ImageView button_left_menu = (ImageView) findViewById(R.id.button_left_menu);
        ImageView button_right_menu = (ImageView) findViewById(R.id.button_right_menu);
        button_left_menu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getSlidingMenu().showMenu();
			}
		});
        button_right_menu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getSlidingMenu().showSecondaryMenu();
			}
		});
        
        //<--------------->Set left menu layout
        //customize the SlidingMenu
        SlidingMenu menu = getSlidingMenu();
        // LEFT_RIGHT enables both menus: the behind view set below is the left menu and the
        // secondary menu is the right one.
        menu.setMode(SlidingMenu.LEFT_RIGHT);
        menu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
        menu.setShadowDrawable(R.drawable.menu_shadow_left);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        
        setBehindContentView(R.layout.sliding_menu_left);
        left_menu = new MenuLeftFragment();
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.menu_left_content, left_menu).commit();
        
        //<--------------->Set right menu layout
        menu.setSecondaryMenu(R.layout.sliding_menu_right);
        menu.setSecondaryShadowDrawable(R.drawable.menu_shadow_right);
		right_menu = new MenuRightFragment();
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.menu_right_content, right_menu).commit();
    	
    	// check whether some app is installed. req. submit to server
        checkAppInstalled();
        
        // On failure checkPlayServices has already shown a dialog or finished the activity, and
        // push registration and billing binding are skipped.
        if(checkPlayServices()){
            new GCMRegistrationTask().execute();
            
            // bind to Google In app billing service
            Intent service_intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");  
            service_intent.setPackage("com.android.vending");  
            
            bindService(service_intent, service_connection, Context.BIND_AUTO_CREATE);
        }
	    
	    // handle the intent launched
		Uri uri = getIntent().getData();
        // A data URI on the launch intent is forwarded to P2PSearchActivity, which opens on top of
        // this activity.
        if (uri != null) {
            Intent intent = new Intent(this, P2PSearchActivity.class);
            intent.setData(uri);
            startActivity(intent);
        }
        
        updateAdsVisibility();
        
	}

	public void updateAdsVisibility(){
		// Only status 101 hides the banner; any other value, including 100, keeps it visible.
		if(pref.getAdsStatus() == 101){
			ad_layout.setVisibility(View.GONE);
		}else{
			ad_layout.setVisibility(View.VISIBLE);
		}	
	}
	
	/**
	 * Builds the client without connecting it; onStart makes the connection.
	 */
	protected synchronized void buildGoogleApiClient() {
		gapi_client = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}
	
	private void checkAppInstalled(){
		// initiate App Ad Tracker
		AppAdTracker tracker = new AppAdTracker(this);
		// A null result means no flags are pending, so nothing is checked or reported.
		String flags[] = tracker.getFlags();
		String url;
		
		if(flags == null) return ;
		
		for(int i = 0; i < flags.length; i++){
			// each flag is "app_name@url"
			String kv[] = flags[i].split("@");
			// The flag is split at every "@"; only the first two parts are used, as app name and
			// URL.
			String app_name = kv[0];
			url = kv[1];
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse(url));
	        String package_name = "";
	        
	        // Four app names map to a package name; any other name leaves package_name empty, so
	        // only the URL check can match it.
	        if(app_name.compareTo("flytaxi") == 0) {
	        	package_name = "com.flytaxi.customer";
	        }
	        if(app_name.compareTo("easyvan") == 0){
	        	package_name = "hk.easyvan.app.client";
	        }
	        if(app_name.compareTo("foodpanda") == 0){
	        	package_name = "com.global.foodpanda.android";
	        }
	        if(app_name.compareTo("vcoin") == 0){
	        	package_name = "com.imusic.vcoinapp";
	        }
	        // The URL check comes first; the package check runs only when the URL cannot be
	        // handled. A match on either removes the flag and reports the app, so later launches
	        // do not report it again.
	        if (Helper.canHandleIntent(this, intent)) {
	        	tracker.removeFlag(app_name);
	        	reportAppInstalled(app_name);
	        }else{
	        	if(package_name.isEmpty() == false){
		        	if(Helper.isPackageInstalled(this, package_name)){
		        		tracker.removeFlag(app_name);
		        		reportAppInstalled(app_name);
		        	}
	        	}
	        }
		}
	}
	
	private void reportAppInstalled(String app_name){
		// The two lists are index-aligned: index 0 pairs "uuid" with the stored UUID and index 1
		// pairs "app" with the name.
		ArrayList<String> para_names = new ArrayList<String>();
		ArrayList<String> para_values = new ArrayList<String>();
		
		para_names.add("uuid");
		para_names.add("app");
		
		String uuid = pref.getUUID();
		
		para_values.add(uuid);
		para_values.add(app_name);
		
		GenericPostAsyncTask task = new GenericPostAsyncTask(this, 
				"http://api.hkbus.example/api/report/report_installed", para_names, para_values);
		// Runs without a progress bar, and both listener methods are empty, so the server response
		// is discarded.
		task.disableProgressBar();
		task.setOnFinishListener(new GenericPostAsyncTask.OnFinishListener() {
			@Override
			public void onSuccessful(String results) { }
			@Override
			public void onFailed(String results) {	}
		});
		task.execute();
	}
	
	private void setTitleBar(int page){
		// Page 0 shows the quick search button instead of a title; pages 1 to 4 and 7 show their
		// own title. Any other page leaves the bar unchanged.
		switch(page) {
		case 0:
			title.setVisibility(View.GONE);
			button_quicksearch.setVisibility(View.VISIBLE);
			break;
		case 1:
			title.setText(R.string.menu_stops);
			title.setVisibility(View.VISIBLE);
			button_quicksearch.setVisibility(View.GONE);
			break;
		case 2:
			title.setText(R.string.menu_routes);
			title.setVisibility(View.VISIBLE);
			button_quicksearch.setVisibility(View.GONE);
			break;
		case 3:
			title.setText(R.string.menu_p2p);
			title.setVisibility(View.VISIBLE);
			button_quicksearch.setVisibility(View.GONE);
			break;
		case 4:
			title.setText(R.string.menu_destinations);
			title.setVisibility(View.VISIBLE);
			button_quicksearch.setVisibility(View.GONE);
			break;
		case 7:
			title.setText(R.string.menu_settings);
			title.setVisibility(View.VISIBLE);
			button_quicksearch.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * The task runs on the calling thread, so the fragment is switched before the title is set and
	 * before showContent closes any open menu. Example: on page 2, choosing 3 replaces the
	 * fragment, shows the P2P title and slides the menu shut.
	 */
	public void switchFragment(int page){
		SwitchFragmentTask task = new SwitchFragmentTask();
		// Run here, on the UI thread: the page fields and the fragment transaction belong to it.
		task.doInBackground(page);
		
		setTitleBar(page);
		getSlidingMenu().showContent();
	}
	
	private class SwitchFragmentTask extends AsyncTask<Integer, Void, Void>{
		
		@Override
		protected Void doInBackground(Integer... params) {
			// Recorded before the comparison, so onBackPressed and onResume see the new page even
			// when no transaction is made.
			current_page = params[0];
			
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			
			// Example: previous 2 and requested 2 skip the transaction entirely, so the current
			// fragment and its state stay in place.
			if(current_page != previous_page){
				switch(current_page) {
				case 0:
					// Only the news fragment is reused; each other page gets a new instance, and
					// the field then points to the one on screen.
					if(fragment_news == null)
						fragment_news = new FragmentNews();
					trans.replace(R.id.content_frame, fragment_news);
					break;
				case 1:
					fragment_stop_search = new FragmentStopSearch();
					trans.replace(R.id.content_frame, fragment_stop_search);
					break;
				case 2:
					fragment_routes = new FragmentRoutes();
					trans.replace(R.id.content_frame, fragment_routes);
					break;
				case 3:
					fragment_p2p_search = new FragmentP2PSearch();
					trans.replace(R.id.content_frame, fragment_p2p_search);
					break;
				case 4:
					fragment_destinations = new FragmentDestinations();
					trans.replace(R.id.content_frame, fragment_destinations);
					break;
				case 7:
					fragment_settings = new FragmentSettings();
					trans.replace(R.id.content_frame, fragment_settings);
					break;
				}
				// A page number absent from the switch commits an empty transaction, yet it is
				// still stored as previous_page.
				trans.commit();
			}
			
			previous_page = current_page;
			
			return null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results arrive at the activity and are passed to the fragment that owns the request
		// code, and only if that fragment has been created by an earlier switch.
		if(requestCode == FragmentP2PSearch.SELECT_START_LOC){
			if(fragment_p2p_search != null)
				fragment_p2p_search.onActivityResult(requestCode, resultCode, data);
		}
		
		if(requestCode == FragmentP2PSearch.SELECT_END_LOC){
			if(fragment_p2p_search != null)
				fragment_p2p_search.onActivityResult(requestCode, resultCode, data);
		}
		
		if(requestCode == FragmentStopSearch.SELECT_LOCATION){
			if(fragment_stop_search != null)
				fragment_stop_search.onActivityResult(requestCode, resultCode, data);
		}
		
		// Request code 200 is routed to the settings fragment.
		if(requestCode == 200){
			if(fragment_settings != null)
				fragment_settings.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/* must handle the lifecycle of adview */
	@Override
	public void onPause() {
		// The ad is paused before the superclass call and resumed after it in onResume.
		if(adview != null){
			adview.pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onStart() {		
        // register Google API client
        super.onStart();
        // The null checks cover the case where the client was never built; a successful connect
        // leads to onConnected.
        if(gapi_client != null)
        	gapi_client.connect();
    }
	
	@Override
	protected void onStop() {
		// disconnect the Google API client
		if(gapi_client != null)
			gapi_client.disconnect();
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// The ad view's children are removed before it is destroyed.
		if(adview != null){
		    adview.removeAllViews();
		    adview.destroy();
		}
		
		// must UN-BIND the service to avoid leaking!
		if(billing_service != null){
			unbindService(service_connection);
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onResume(){	
		super.onResume();
		
		if(adview != null) adview.resume();
		
		// History and favourites are reloaded each time the activity returns to the foreground,
		// since they may have changed elsewhere.
		if(right_menu != null){
			right_menu.refreshHistory();
			right_menu.refreshFavourite();
		}		
		
		// Destinations are refreshed only while that page, number 4, is showing.
		if(current_page == 4 && fragment_destinations != null){
			fragment_destinations.refreshDestinations();
		}
	}
	
	/**
	 * Request code used both for Play services error dialogs and for connection resolution.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	 /* Show a dialog returned by Google Play services for the
     * connection error code.
     */
	private void showErrorDialog(int error_code) {
		// Get the error dialog from Google Play services
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(error_code, this, PLAY_SERVICES_RESOLUTION_REQUEST);
		
		// if Google Play services can provide an error dialog
		if(errorDialog != null){
			// Create a new DialogFragment in which to show error
			ErrorDialogFragment errorFragment = new ErrorDialogFragment();
			
			// set the dialog in the DialogFragment
			errorFragment.setDialog(errorDialog);
			
			// Show the error dialog in the DialogFragment
			errorFragment.show(getSupportFragmentManager(), "HKBus+");
		}
	}
	
	/**
	 * Wraps a Play services dialog so the fragment manager shows and dismisses it; onCreateDialog
	 * returns the dialog given to setDialog.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		// Global field to contain the error dialog
		private Dialog mDialog = null;
		
		public ErrorDialogFragment(){
			super();
			mDialog = null;
		}
		// set the dialog to display
		public void setDialog(Dialog d){
			mDialog =  d;
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){
			return mDialog;
		}
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A resolvable failure launches the resolution activity with
		// PLAY_SERVICES_RESOLUTION_REQUEST; otherwise the error code is shown in a dialog.
		if(result.hasResolution()){
			try {
				result.startResolutionForResult(this, PLAY_SERVICES_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}else{
			showErrorDialog(result.getErrorCode());
		}
	}

	@Override
	public void onConnected(Bundle arg0) {
		// Each connection builds a new high-accuracy request with its interval taken from
		// LocationUtils, and every fix is delivered to onLocationChanged.
		location_request = LocationRequest.create();
		location_request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		location_request.setInterval(LocationUtils.UPDATE_INTERVAL_IN_MILLISECONDS);
		
		LocationServices.FusedLocationApi.requestLocationUpdates(
				gapi_client, location_request, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only latitude and longitude are kept, overwriting the previous fix in preferences.
		pref.setUserLocation(location.getLatitude(), location.getLongitude());
	}
	
	@Override
	public void onBackPressed() {
		// Away from page 0, Back returns to the news page; on page 0 it asks before finishing.
		if(current_page != 0){
			switchFragment(0);
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirm_exit)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					MainActivity.this.finish();
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			Dialog dialog = builder.create();
			dialog.show();
		}
	}
	
	// for GCM set-up
	private boolean checkPlayServices() {
		// Returns false in every case except SUCCESS. A recoverable error shows the Play services
		// dialog, and any other error finishes the activity.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if(resultCode != ConnectionResult.SUCCESS){
		    if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		        GooglePlayServicesUtil.getErrorDialog(resultCode, this, 
		        								PLAY_SERVICES_RESOLUTION_REQUEST).show();
		    } else {
		        finish();
		    }
		    return false;
		}
		return true;
	}
	
	/**
	 * Returns "" to force a new registration when no ID is stored or the stored version differs
	 * from the current versionCode. Example: registered 5, current 6 gives "". If the package
	 * lookup throws, the stored ID is returned unchanged.
	 */
	private String getRegistrationId(){
		String id = pref.getGCMRegistrationID();
		if(id.isEmpty()) return "";
		
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int registered_version = pref.getGCMRegisteredVersion();
			// current app version
			int current_version = pinfo.versionCode;
			if(registered_version != current_version) return "";
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * Runs on a worker thread because registering and the HTTP post both block. Any exception is
	 * printed and the task ends quietly.
	 */
	private class GCMRegistrationTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				String id = getRegistrationId();
				if(id.isEmpty()){
					gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
					// The ID is saved before the server call, so a failed post still leaves it
					// stored for getRegistrationId.
					String gcm_id = gcm.register(SENDER_ID);
					
					// save the GCM
					pref.setGCMRegistrationID(gcm_id);
					
					// call my server and register this user in GCM
					HttpClient http_client = new DefaultHttpClient();
					// Sends the UUID, the new token and the platform as a UTF-8 form body.
					HttpPost post = new HttpPost("https://api.hkbus.example/api/user/update_device_token");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("uuid", pref.getUUID()));
					nameValuePairs.add(new BasicNameValuePair("device_token", gcm_id));
					nameValuePairs.add(new BasicNameValuePair("platform", "android"));
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
					// The response is neither read nor checked.
					http_client.execute(post);
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
		}
	}
	
	AtomicInteger msgId = new AtomicInteger();
	boolean request_update = true;
	
	@Override
	public void onConnectionSuspended(int arg) {
		
	}
	
}
