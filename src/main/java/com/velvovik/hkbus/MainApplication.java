/*
 * Application subclass that builds app-wide shared objects when the process starts: a
 * UserPreferences instance and a Picasso loader whose downloads go through an OkHttp disk cache.
 * Both sit in public fields that adapters reach through getApplicationContext(). Flurry is set up
 * with logging off, and getTracker makes the analytics Tracker only when first asked for.
 */
package com.velvovik.hkbus;

import android.app.Application;

import com.velvovik.hkbus.config.ConfigFile;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

public class MainApplication extends Application {

	public Picasso picasso;
	public UserPreferences sharedPref;
	Tracker gaTracker;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		sharedPref = new UserPreferences(this);
		
		// The disk cache for downloaded images is capped at 20 MB.
		picasso = new Picasso.Builder( this )
		.downloader( new OkHttpDownloader( this, ConfigFile.MAX_CACHE_SIZE ) )
		.build();
		
		initFlurry();
	}
	
	private void initFlurry(){
		FlurryAgent.setLogEnabled( false ); 
		FlurryAgent.init( this, "YOUR_FLURRY_API_KEY" );
	}
	
	/**
	 * Synchronized so that racing first calls build just one Tracker, which later calls return.
	 */
	public synchronized Tracker getTracker() {
        if ( gaTracker == null ){
            gaTracker = GoogleAnalytics.getInstance( this ).newTracker( "YOUR_GA_TRACKING_ID" );
        }
        
        return gaTracker;
    }
	
}
