/*
 * Drives the app's messaging services directly under Robolectric and checks what they leave
 * behind. A token refresh must reach the stub server and the stored preferences, and a push must
 * post a notification that opens the main screen. A repeated news id, or notify option 3, must
 * post nothing. push() builds the intent the listener service is started with, notifications()
 * returns the manager whose shadow records every post, and tokens() narrows the stub server's
 * recorded token updates to one token, so the counts ignore posts of any other token.
 */
package com.velvovik.hkbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velvovik.hkbus.notification.MyFcmListenerService;
import com.velvovik.hkbus.notification.MyInstanceIDListenerService;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.MainContentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class PushTest {

    static void push(String newsId, String title) {
        Intent message = new Intent(RuntimeEnvironment.getApplication(), MyFcmListenerService.class)
                .putExtra("from", "sender").putExtra("news_id", newsId)
                .putExtra("title", title).putExtra("message", "Details of " + title);
        // Creating and then starting the service hands it the message; callers read the
        // notification manager right after this returns, so they expect the handling to have
        // finished by then.
        Robolectric.buildService(MyFcmListenerService.class, message).create().startCommand(0, 1);
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static List<Map<String, String>> tokens(String token) {
        List<Map<String, String>> sent = StubServer.requests("/api/user/update_device_token");
        // Drops each recorded request whose device_token differs from the given token, so size()
        // counts only posts of this token.
        sent.removeIf(request -> !token.equals(request.get("device_token")));
        return sent;
    }

    @Test
    public void refreshedTokenIsStoredAndSentAndAPushOpensTheLauncher() throws Exception {
        final String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        // The refresh service posts the token once; the launcher started below adds the second
        // post, which is why the next wait expects 2.
        AppHost.waitFor(() -> tokens(token).size() == 1);
        UserPreferences pref = new UserPreferences(RuntimeEnvironment.getApplication());
        assertEquals(token, pref.getGCMRegistrationID());

        // The launcher posts the stored token on start.
        LauncherTest.launch();
        AppHost.waitFor(() -> tokens(token).size() == 2);
        // Both posts, the one from the refresh and the one from the launcher, must have gone out
        // over https according to the stub's _scheme field.
        assertEquals("https", tokens(token).get(0).get("_scheme"));
        assertEquals("https", tokens(token).get(1).get("_scheme"));

        push("42", "Typhoon signal 8");
        // The notification is looked up by the service's fixed NOTIFICATION_ID, so this finds the
        // latest post made under that id.
        Notification shown = shadowOf(notifications()).getNotification(MyFcmListenerService.NOTIFICATION_ID);
        assertEquals("Typhoon signal 8", shadowOf(shown).getContentTitle());
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        // When a pending intent holds several intents, the last saved one is the activity that
        // ends up on top, so the main screen must sit at the end of the array.
        assertEquals(MainContentActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }

    @Test
    public void aPushIsShownOnceAndNotAtAllWithNotificationsOff() {
        push("7", "Route change");
        // Cancelling the first notification makes the next check meaningful, because only a fresh
        // post of the repeated id 7 could bring one back.
        notifications().cancelAll();
        push("7", "Route change");
        assertNull(shadowOf(notifications()).getNotification(MyFcmListenerService.NOTIFICATION_ID));

        // Option 3 is the choice the settings page shows as disabled; with it, even the new id 8
        // posts no notification.
        new UserPreferences(RuntimeEnvironment.getApplication()).setNotifyOption(3);
        push("8", "Fare update");
        assertNull(shadowOf(notifications()).getNotification(MyFcmListenerService.NOTIFICATION_ID));
    }
}
