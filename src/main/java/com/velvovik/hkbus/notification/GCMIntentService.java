/*
 * Turns incoming cloud-messaging pushes into one status-bar notification, dropping repeats and
 * following the user's notification setting. onHandleIntent runs on the IntentService worker
 * thread. It reads news_id, message and title from the extras, and it skips the push when news_id
 * equals the last one shown or the option is 3. Only ordinary message-type pushes are posted; each
 * opens MainActivity and takes its sound and vibration defaults from the option. The wake lock
 * held by the broadcast receiver is released at the end whichever branch was taken.
 */
package com.velvovik.hkbus.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.velvovik.hkbus.MainActivity;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {
  /**
   * Fixed id, so each newly posted news notification replaces the previous one instead of
   * stacking.
   */
  public static final int NOTIFICATION_ID = 1;
  
  private NotificationManager notification_manager;
  NotificationCompat.Builder builder;
  
  UserPreferences pref;

  public GCMIntentService() {
    super("GCMIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    // The getMessageType() intent parameter must be the intent you received
    // in your BroadcastReceiver.
    String messageType = gcm.getMessageType(intent);
    
    // Preferences are built per intent from the application context.
    pref = new UserPreferences(getApplicationContext());
       
    String news_id = extras.getString("news_id");        
    String message = extras.getString("message");
    String title = extras.getString("title");
    
    String prev_id = pref.getPreviousPushNewsID();
    
    // equals, not compareTo: deleted-messages and send-error intents carry no news id.
    if (!prev_id.equals(news_id) && (pref.getNotifyOption() != 3)) {
        // Send-error and deleted types are excluded first, and then only MESSAGE_TYPE_MESSAGE is
        // posted, so any other type falls straight through to the wake-lock release.
        if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) &&
                !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) { 
                        notification_manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle(title)
                                .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message)) 
                                .setContentText(message)
                                .setAutoCancel(true)
                                .setLights(Color.BLUE, 1000, 300);
                        
                        Intent resultIntent = new Intent(this, MainActivity.class);
                        // The extra ACTION with value 100 travels to MainActivity inside the
                        // launch intent.
                        resultIntent.putExtra("ACTION", 100);
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                        stackBuilder.addNextIntent(resultIntent);
                        // Request code 0 with FLAG_ONE_SHOT gives a pending intent that can be
                        // sent only once.
                        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_ONE_SHOT);
                        builder.setContentIntent(resultPendingIntent);
                        
                        Notification notification = builder.build();
                        
                        int notify_choice = pref.getNotifyOption();
           
                        // Option 0 gives sound and vibration, 1 vibration only and 2 neither; any
                        // other value keeps the defaults the builder produced.
                        switch (notify_choice) {           
                            case 0:
                                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                                break;

                            case 1:
                                notification.defaults = Notification.DEFAULT_VIBRATE;
                                break;
                                
                            case 2:
                                notification.defaults = 0;
                                break;
                                
                            case 3:
                                break;
                        }    

                        notification_manager.notify(NOTIFICATION_ID, notification); 
                        
                        // Stored only after a notification is posted, so filtered or non-message
                        // pushes never change it, and the same news_id arriving later is skipped
                        // by the check above.
                        pref.setPreviousPushNewsID(news_id);
                    }
                }
    }

    // Release the wake lock provided by the WakefulBroadcastReceiver.
    GCMBroadcastReceiver.completeWakefulIntent(intent);
  }
}
