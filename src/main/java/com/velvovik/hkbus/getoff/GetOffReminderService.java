/*
 * Tracks the device's position toward a chosen bus stop while the user rides, posts each position
 * to a server log and keeps an ongoing notification showing the distance left, switching to a
 * sounding alert once close. onCreate seeds the position from the stored user location, starts
 * UpdateThread, connects the Google API client and registers the cancel receiver; onStartCommand
 * then reads the stop from the intent, goes foreground and takes a wake lock. Fused location
 * callbacks and the thread's timed loop both call reportLocaton and then message update_handler,
 * which rebuilds the notification from the shared position and stop fields. A cancel broadcast
 * clears active, after which the thread removes the notification and stops the service.
 */
package com.velvovik.hkbus.getoff;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.velvovik.hkbus.R;
import com.velvovik.hkbus.config.ConfigFile;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.MainContentActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetOffReminderService extends Service implements
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{

	private Context context;
	/**
	 * Partial wake lock that keeps the CPU running with the screen off, so UpdateThread's sleeps
	 * and posts continue; onStartCommand acquires it and onDestroy releases it.
	 */
	PowerManager.WakeLock wake_lock;
	LocationRequest location_request;
	GoogleApiClient gapi_client;
	UserPreferences pref;
	GetOffReminderRecord getoff;
	
	/**
	 * Position fields are written by location callbacks on the main thread and read by
	 * UpdateThread and update_handler; the stop fields come from the start intent.
	 */
	private double lat, lng, acc, stop_lat, stop_lng;
	private String stop_name;
	/**
	 * alert_times counts alert notifications posted; once it is above zero the thread sleeps
	 * INTERVAL_ARRIVED instead of INTERVAL, and nothing here resets it.
	 */
	private int record_id, alert_times = 0;
	/**
	 * Loop flag for UpdateThread, cleared only by the cancel broadcast.
	 */
	private boolean active = true;
	/**
	 * Pattern "#0.0" keeps one integer digit and one decimal, so 0.3 km prints as "0.3" rather
	 * than ".3".
	 */
	private NumberFormat formatter = new DecimalFormat("#0.0");
	
	private void removeNotification(){
		NotificationManager nmanager = 
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		nmanager.cancel(ConfigFile.NOTIFICATION_CODE);
	}
	
	private Notification createNotification() {
		
		// Distance is the sum of the latitude and longitude degree gaps scaled by 110, e.g. gaps
		// 0.01 and 0.02 give 0.03 × 110 = 3.3, shown as "3.3".
		double diff = Math.abs(this.lat - this.stop_lat) + Math.abs(this.lng - this.stop_lng);
		diff = diff * 110; // approximate km
		String title = context.getResources().getString(R.string.getoff_notification_title, formatter.format(diff));
		String message = context.getResources().getString(R.string.getoff_notification_subtitle, stop_name);
						
		NotificationManager nmanager = 
		       (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
		Notification notification;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(title)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		.setContentText(message)
		.setAutoCancel(false)
		.setOngoing(true);
		
		Intent main_intent = new Intent(context, MainContentActivity.class);
	    Intent map_intent = new Intent(context, GetOffMapActivity.class);

	    // Main screen is stacked under the map screen, so Back from the map opened by the
	    // notification returns to the main screen instead of leaving the app.
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	    stackBuilder.addNextIntent(main_intent);
	    stackBuilder.addNextIntent(map_intent);
	    PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
		builder.setContentIntent(resultPendingIntent);
		
		notification = builder.build();
		// Reposting the same id replaces the foreground notification in place instead of adding a
		// second one.
		nmanager.notify(ConfigFile.NOTIFICATION_CODE, notification);
		
		return notification;
	}
	
	/**
	 * Alert version of the notification: posted under the same id, so it replaces the ongoing one,
	 * and adds sound, vibration and lights; it returns nothing because the service is already in
	 * the foreground by then.
	 */
	private void createAlertNotification() {		
		
		double diff = Math.abs(this.lat - this.stop_lat) + Math.abs(this.lng - this.stop_lng);
		diff = diff * 110; // approximate km		
		String title = context.getResources().getString(R.string.getoff_alert_title, stop_name);
		String message = context.getResources().getString(R.string.getoff_alert_subtitle, formatter.format(diff));
						
		NotificationManager nmanager = 
		       (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(title)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		.setContentText(message)
		.setAutoCancel(false)
		.setLights(0xff0000ff, 500, 200)
		.setOngoing(true);
				
		Intent main_intent = new Intent(context, MainContentActivity.class);
	    Intent map_intent = new Intent(context, GetOffMapActivity.class);
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	    stackBuilder.addNextIntent(main_intent);
	    stackBuilder.addNextIntent(map_intent);
	    PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
		builder.setContentIntent(resultPendingIntent);
		
		Notification notification = builder.build();	
		notification.defaults = Notification.DEFAULT_SOUND;
		// Vibration pattern is a 0 ms delay, then three 200 ms pulses separated by 70 ms pauses.
		notification.vibrate = new long[]{ 0, 200, 70, 200, 70, 200 };		
		nmanager.notify(ConfigFile.NOTIFICATION_CODE, notification);
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there; it ignores the message code and
	 * recomputes the distance from the current fields each time.
	 */
	private Handler update_handler = new Handler() {
		public void handleMessage(Message message) {
			double diff = Math.abs(lat - stop_lat) + Math.abs(lng - stop_lng);
			diff = diff * 110; // approximate km
			
			// 500m reached
			if(diff < ConfigFile.ALERT_DISTANCE)
			{
				createAlertNotification();
				alert_times++;
			}
			else
			{				
				createNotification();
			}
		}
	};
	
	/**
	 * Reports the position every cycle and sleeps between, which is why it lives on its own thread.
	 * It exits only after active turns false and the current sleep ends, so stopping can lag by up
	 * to 30 s.
	 */
	private class UpdateThread extends Thread {
		
		public void run() {
			
			while(active)
			{
				reportLocaton();
				Message m = update_handler.obtainMessage(ConfigFile.ACTION_UPDATE);
				m.sendToTarget();
				
				try
				{
					// After the first alert the loop switches to the arrived interval between
					// reports.
					if(alert_times > 0)
						SystemClock.sleep(ConfigFile.INTERVAL_ARRIVED);
					else
						SystemClock.sleep(ConfigFile.INTERVAL);
					
					// only stop action can stop the thread
				} catch(Exception e) { e.printStackTrace(); }
			}
			
			// Reached only after a cancel; the notification is removed and the service stops from
			// this thread.
			removeNotification();
			stopSelf();
		}
	}
	
	/**
	 * Posts record_id, position and accuracy to the server log; record_id comes from the start
	 * intent and links the positions to the reminder registered by the setup screen.
	 */
	private void reportLocaton() {
		Map<String, String> hashmap = new HashMap<String, String>();
		hashmap.put("record_id", Integer.toString(record_id));
		hashmap.put("lat", Double.toString(lat));
		hashmap.put("lng", Double.toString(lng));
		hashmap.put("acc", Double.toString(acc));
		// Location callbacks come on the main thread, so the post must not block it; UpdateThread
		// has no Looper for an async answer and posts blocking. The response is ignored either way.
		AsyncHttpClient client = Looper.myLooper() == null ? new SyncHttpClient() : new AsyncHttpClient();		
		RequestParams params = new RequestParams();
		
		for(Map.Entry<String, String> entry : hashmap.entrySet())
			params.put(entry.getKey(), entry.getValue());
		
		client.post("https://service.example/api/getoff/log", params, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}			
		});
		
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
	    @Override
	    public void onReceive(Context c, Intent i) {
	    	
	        // compareTo returning 0 means the action string equals ACTION_CANCEL_REMINDER.
	        if(i.getAction().compareTo(ConfigFile.ACTION_CANCEL_REMINDER) == 0) {
	        	active = false;
	        	// Drops foreground state and removes its notification at once; the service itself
	        	// keeps running until UpdateThread finishes its current sleep.
	        	stopForeground(true);
	        }
	    }
	};
	
	@Override
	public void onCreate() {		
		
		// Application context is used for resources, notifications and preferences so they do not
		// depend on this service instance.
		this.context = getApplicationContext();
		this.pref = new UserPreferences(context);
		this.getoff = new GetOffReminderRecord(context);
		
		// Seeding from the last stored user location gives the loop and notification a position
		// before the first fix arrives.
		LatLng last_loc = pref.getUserLocation();		
		lat = last_loc.latitude;
		lng = last_loc.longitude;

		// Thread starts before the API client connects, so its first reports use the seeded
		// position.
		UpdateThread thread = new UpdateThread();
		thread.start();
	    
		buildGoogleApiClient();
		IntentFilter filter = new IntentFilter();
	    filter.addAction(ConfigFile.ACTION_CANCEL_REMINDER);
		// Local broadcasts reach this receiver only from within the app's own process.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}
	
	protected synchronized void buildGoogleApiClient() {
		gapi_client = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();

		gapi_client.connect();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Keys RECORD_ID, STOP_NAME, STOP_LAT and STOP_LNG match the extras put by
		// GetOffSetupActivity.setupReminder.
		Bundle data = intent.getExtras();
		record_id = data.getInt("RECORD_ID");
		stop_name = data.getString ("STOP_NAME");
		stop_lat = data.getDouble ("STOP_LAT");
		stop_lng = data.getDouble ("STOP_LNG");
		
		// The id matches the later notify calls, so updates replace this notification.
		startForeground(ConfigFile.NOTIFICATION_CODE, createNotification());

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A second start, for a new reminder or a redelivered intent, replaces the lock it held.
		if(wake_lock != null)
			wake_lock.release();
		wake_lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GetOffWakeLock");
		wake_lock.acquire();	        

	    // If the system kills the service, it restarts it and delivers this same intent again, so
	    // the stop data is read again.
	    return START_REDELIVER_INTENT;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		// Disconnecting the client stops fused updates before the receiver, notification and wake
		// lock are released.
		if(gapi_client != null)
			gapi_client.disconnect();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		removeNotification();
		if(wake_lock != null)
			wake_lock.release();
				
		super.onDestroy();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {}

	@Override
	public void onConnected(Bundle arg0) {
		
		// High-accuracy updates every INTERVAL, no faster than INTERVAL_FASTEST, and only after
		// moving at least SMALLEST_DISTANCE.
		location_request = LocationRequest.create();
		location_request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		location_request.setInterval(ConfigFile.INTERVAL);
		location_request.setFastestInterval(ConfigFile.INTERVAL_FASTEST);
		location_request.setSmallestDisplacement(ConfigFile.SMALLEST_DISTANCE);
		
		// Without location permission both calls throw SecurityException, which is caught; the
		// loop then keeps reporting the seeded position.
		try
		{				
			LocationServices.FusedLocationApi.requestLocationUpdates(gapi_client, location_request, this);
			
			// Last known fix is used at once, so the notification updates without waiting for the
			// first requested update.
			Location location = LocationServices.FusedLocationApi.getLastLocation(gapi_client);
			if (location != null)
			{
				lat = location.getLatitude();
				lng = location.getLongitude();
				acc = location.getAccuracy();
				
				reportLocaton();
				Message m = update_handler.obtainMessage(ConfigFile.ACTION_UPDATE);
				m.sendToTarget();
			}
		}
		catch(SecurityException e) { e.printStackTrace(); }
	}

	@Override
	public void onConnectionSuspended(int arg0) {}

	@Override
	public void onLocationChanged(Location location) {

		// Each fix is reported right away as well as on the thread's timed cycle.
		lat = location.getLatitude();
		lng = location.getLongitude();
		acc = location.getAccuracy();
		
		reportLocaton();
		Message m = update_handler.obtainMessage(ConfigFile.ACTION_UPDATE);
		m.sendToTarget();
	}
}
