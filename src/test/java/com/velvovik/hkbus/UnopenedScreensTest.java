/*
 * Opens a set of screens one by one and checks each against the data it loads: discussion threads
 * and replies, favourite routes, profile pictures, game ads, the testing screen's ad view and push
 * messages. Fragments are shown inside the older home activity through host, and the list helpers
 * of OldScreensTest and AppHost wait for asynchronous pages. Server answers are changed for one
 * test with StubServer.override, which the discussion test resets in a finally block so later
 * tests see normal replies. Robolectric only records started activities and services, so each next
 * component is built from the captured intent.
 */
package com.velvovik.hkbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.elmefen.AdControl;
import com.velvovik.hkbus.applift.GameAdsActivity;
import com.velvovik.hkbus.discussion.DiscussionThreadActivity;
import com.velvovik.hkbus.discussion.DiscussionWriteActivity;
import com.velvovik.hkbus.notification.GCMIntentService;
import com.velvovik.hkbus.utilities.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class UnopenedScreensTest {

    /** Shows the fragment as a page of the older version's home. */
    static MainActivity host(Fragment fragment) {
        // commitNow swaps the fragment in synchronously, so its views can be looked up as soon as
        // host returns.
        MainActivity home = OldHomeTest.open();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
        return home;
    }

    @Test
    public void discussionListsThreadsAndATreadsRepliesPageByPage() {
        MainActivity home = host(new FragmentDiscussion());
        ListView threads = OldScreensTest.loaded(home, R.id.thread_list, 2);
        // A tap on the loading footer opens nothing.
        threads.performItemClick(null, threads.getAdapter().getCount() - 1, 0);
        // null shows that nothing was started by the footer tap.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        // Index 0 is the first text of the first row.
        assertEquals("Chan", AppHost.rows(threads).get(0));
        assertTrue(AppHost.rows(threads).contains("Best seat on the 170?"));
        // Scrolled to the end, the next page's thread comes below the first page's.
        threads.setSelection(threads.getAdapter().getCount() - 1);
        // Selecting the last row counts as reaching the end and asks for the next page; the wait
        // ends when that page's text appears.
        AppHost.waitFor(() -> AppHost.rows(threads).contains("N170 was crowded tonight."));
        // Still Chan at index 0: the new page was added after the first instead of replacing it.
        assertEquals("Chan", AppHost.rows(threads).get(0));

        // Building the compose screen from the captured intent checks that it can start from what
        // the button sends.
        home.findViewById(R.id.button_write).performClick();
        Intent write = shadowOf(home).getNextStartedActivity();
        assertEquals(DiscussionWriteActivity.class.getName(), write.getComponent().getClassName());
        Robolectric.buildActivity(DiscussionWriteActivity.class, write).setup();

        // Row 0 is the first thread, and its intent must carry enough for the thread screen to
        // load the thread and its replies.
        threads.performItemClick(null, 0, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        Activity thread = Robolectric.buildActivity(DiscussionThreadActivity.class, open).setup().get();
        // The thread as a header, then its three replies, two to a page.
        ListView replies = OldScreensTest.loaded(thread, R.id.reply_list, 1 + 3 + 1);
        assertTrue(AppHost.rows(replies).contains("Is 1A still running on the holiday?"));
        assertTrue(AppHost.rows(replies).contains("Thanks!"));
        // With two replies to a page, the second request asks from offset 2, so the third reply
        // came from a later page.
        assertEquals("2", AppHost.lastRequest("/api/discussion/get_thread_replies").get("offset"));

        // Replies that fail to load end the list: its loading footer goes.
        stubserver.StubServer.override("/api/discussion/get_thread_replies", 503, "Service unavailable");
        try {
            Activity failed = Robolectric.buildActivity(DiscussionThreadActivity.class, open).setup().get();
            final ListView none = failed.findViewById(R.id.reply_list);
            // The footer is the adapter's last row. The test keeps its view and waits for it to be
            // GONE while the list itself stays visible.
            final View footer = none.getAdapter().getView(none.getAdapter().getCount() - 1, null, none);
            AppHost.waitFor(() -> none.getVisibility() == View.VISIBLE && footer.getVisibility() == View.GONE);
        } finally {
            // Without this reset, later tests in the same run would get 503 for replies.
            stubserver.StubServer.override("/api/discussion/get_thread_replies", 0, null);
        }
    }

    @Test
    public void favouriteRoutesListWhatTheProgramSaved() {
        // Saved before the fragment is created, so the list finds route 201 when it starts.
        RoutesTest.liked(RoutesTest.details(201, "5B", "Central (Exchange Square)", "North Point Ferry Pier"));

        MainActivity home = host(new FragmentFavouriteRoutes());
        ListView list = home.findViewById(R.id.favourite_list);
        // The one saved route gives exactly its name, origin and destination as the row texts, in
        // that order.
        assertEquals(java.util.List.of("5B", "Central (Exchange Square)", "North Point Ferry Pier"), AppHost.rows(list));
        // With a route in the list, the empty message stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.favourite_empty_message).getVisibility());
        list.performItemClick(null, 0, 0);
        assertEquals(201, shadowOf(home).getNextStartedActivity().getIntExtra("ROUTE_ID", 0));
        // A long press only asks to remove it: it is consumed, so the route does not open too.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
    }

    @Test
    public void aProfilePictureChosenFromTheServersIsKept() {
        Activity pictures = Robolectric.buildActivity(ProfilePictureActivity.class).setup().get();
        final GridView grid = pictures.findViewById(R.id.grid_view);
        // The pictures load asynchronously, so the wait covers both the adapter being set and its
        // three items.
        AppHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // Position 1 is the second picture. Picking it saves its name and URL and closes the
        // screen.
        grid.performItemClick(null, 1, 1);
        UserPreferences pref = new UserPreferences(pictures);
        assertEquals("Ferry", pref.getUserProfilePicName());
        assertEquals("http://api.example/images/avatar-ferry.png", pref.getUserProfilePicURL());
        assertTrue(pictures.isFinishing());
    }

    @Test
    public void gameAdsListTheNetworksPromotions() {
        Activity games = Robolectric.buildActivity(GameAdsActivity.class).setup().get();
        ListView list = OldScreensTest.loaded(games, R.id.game_list, 2);
        assertEquals("Bus Driver HK", AppHost.rows(list).get(0));
        // The second text of the first row is the games_desc format filled with the install count
        // and the rating.
        assertEquals(games.getString(R.string.games_desc, "100,000+", "4.5"), AppHost.rows(list).get(1));
        list.performItemClick(null, 0, 0);
        assertEquals("http://api.applift.com/click/1", shadowOf(games).getNextStartedActivity().getDataString());
    }

    @Test
    public void theTestingScreenHoldsTheAdViewWhichShowsNoAd() {
        Activity testing = Robolectric.buildActivity(TestingActivity.class).setup().get();
        AdControl ad = testing.findViewById(R.id.AdControl);
        // CommonXMLHandler.update answers null, so no slot gets an ad; the view stays hidden and
        // adds no child.
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(0, ad.getChildCount());
    }

    @Test
    public void aGcmMessageBecomesANotificationThatOpensTheOldHome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("news_id", "9").putExtra("title", "Typhoon signal 3").putExtra("message", "Some routes are suspended");
        // GCM's ordered broadcast reaches the receiver the manifest declares.
        app.sendOrderedBroadcast(message, null);
        // Broadcasts are delivered on the main looper, which must run until idle before the
        // service the receiver started can be read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent handed = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), handed.getComponent().getClassName());

        // Start id 1 for this first command. The notification is posted after the command returns,
        // hence the wait.
        Robolectric.buildService(GCMIntentService.class, handed).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.waitFor(() -> shadowOf(notifications).getNotification(GCMIntentService.NOTIFICATION_ID) != null);
        Notification shown = shadowOf(notifications).getNotification(GCMIntentService.NOTIFICATION_ID);
        assertEquals("Typhoon signal 3", shadowOf(shown).getContentTitle());
        // The PendingIntent's saved intent shows where a tap on the notification leads without
        // sending it.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntents()[0];
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(100, opens.getIntExtra("ACTION", 0));

        // A deleted-messages intent carries no news id: it is handled and the wake lock let go.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages"), null);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The latest wake lock is the one taken while the deleted-messages intent was handed over,
        // and it must still be held before the service runs.
        android.os.PowerManager.WakeLock lock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // This captured intent is the deleted-messages one just sent; start id 2 follows the first
        // command.
        Robolectric.buildService(GCMIntentService.class, shadowOf((android.app.Application) app).getNextStartedService()).create().startCommand(0, 2);
        // The service works on its own thread; the lock's own 60 s timeout must not come into it.
        for (long end = System.currentTimeMillis() + 5000; lock.isHeld() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertFalse(lock.isHeld());
    }
}
