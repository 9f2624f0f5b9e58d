package com.velvovik.hkbus.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.velvovik.hkbus.MainApplication;
import com.velvovik.hkbus.R;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.MainContentActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onMessageReceived(RemoteMessage message) {

        UserPreferences pref = ((MainApplication)getApplicationContext()).sharedPref;

        String from = message.getFrom();
        Map<String, String> data = message.getData();

        String news_id = data.get("news_id");
        String msg = data.get("message");
        String title = data.get("title");

        String prev_id = pref.getPreviousPushNewsID();
        if (prev_id.compareTo(news_id) != 0) {
            //If the notification setting is not set to "None", need to make the notification.
            if (pref.getNotifyOption() != 3) {
                NotificationManager notification_manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setLights(0xFF0000FF, 1000, 300);

                //The code for launching the app when the notification is clicked.
                Intent resultIntent = new Intent(this, MainContentActivity.class);
                resultIntent.putExtra("ACTION", 100);
                // This ensures that navigating backward from the Activity leads out of
                // your application to the Home screen.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                // Adds the Intent that starts the Activity to the top of the stack
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
                builder.setContentIntent(resultPendingIntent);

                Notification notification = builder.build();
                int notify_choice = pref.getNotifyOption();
                switch (notify_choice) {
                    case 0: //Sound + Vibration
                        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                        break;
                    case 1: //Vibration only
                        notification.defaults = Notification.DEFAULT_VIBRATE;
                        break;
                    case 2: //No sound or vibration
                        notification.defaults = 0;
                        break;
                }
                notification_manager.notify(NOTIFICATION_ID, notification);

                //Save the push notification ID
                pref.setPreviousPushNewsID(news_id);
            }
        }
    }
}
