/*
 * Covers the get-off reminder from end to end: picking a route and a stop in GetOffSetupActivity,
 * the foreground GetOffReminderService reacting to simulated GPS fixes, the map screen that ends
 * the reminder, and the intro dialog. Before each test, setUp grants location permissions, turns
 * on the GPS provider and saves a user location, so screens that need a position find one. Fixes
 * are fed in through moveTo, which first moves the main looper's clock forward. Server calls are
 * checked through the requests the test server recorded. Server errors and delays are brought in
 * with override and hold, each undone in a finally block, so later steps and tests get normal
 * answers.
 */
package com.velvovik.hkbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.hkbus.getoff.GetOffMapActivity;
import com.velvovik.hkbus.getoff.GetOffReminderRecord;
import com.velvovik.hkbus.getoff.GetOffReminderService;
import com.velvovik.hkbus.getoff.GetOffSetupActivity;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.MainContentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class GetOffTest {
    Application app;
    LocationManager locations;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new UserPreferences(app).setUserLocation(22.2940, 114.1690);
    }

    void moveTo(double lat, double lng) {
        // Later than the last fix by more than the service's 30 s interval.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
    }

    /**
     * String.valueOf turns a missing title into "null", so the startsWith checks fail instead of
     * throwing.
     */
    static String title(Notification notification) {
        return String.valueOf(shadowOf(notification).getContentTitle());
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aReminderIsSetForTheStopPickedFromARouteNearby() throws Exception {
        AppCompatActivity home = LauncherTest.launch();
        // The reminder button starts the setup screen, and the test builds that screen from the
        // recorded intent.
        home.findViewById(R.id.fab_reminder).performClick();
        Intent open = AppHost.nextStarted(home);
        assertEquals(GetOffSetupActivity.class.getName(), open.getComponent().getClassName());
        Activity setup = Robolectric.buildActivity(GetOffSetupActivity.class, open).setup().get();
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkbox)).setChecked(true);
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);

        ((EditText) setup.findViewById(R.id.query)).setText("1");
        final ListView routes = setup.findViewById(R.id.list_view);
        // The query "1" returns two routes from the server, and the first is drawn with the route
        // number followed by the operator.
        AppHost.waitFor(() -> routes.getAdapter().getCount() == 2);
        assertEquals("1A (Kowloon Motor Bus)", ((TextView) routes.getAdapter().getView(0, null, routes).findViewById(R.id.title)).getText());
        // Stops that fail to load are said to; the route picked again lists them.
        StubServer.override("/api/getoff/get_route_stops", 503, "Service unavailable");
        try {
            routes.performItemClick(null, 0, 0);
            AppHost.waitFor(() -> setup.getString(R.string.load_error).equals(ShadowToast.getTextOfLatestToast()));
            // After the failure the spinner must be hidden again, or the screen would look busy
            // forever.
            assertEquals(android.view.View.GONE, setup.findViewById(R.id.progress).getVisibility());
        } finally {
            // Reset in finally, so the retry below and any later test get the normal answer.
            StubServer.override("/api/getoff/get_route_stops", 0, null);
        }
        routes.performItemClick(null, 0, 0);

        final ListView stops = setup.findViewById(R.id.stop_list1);
        // Both directions' lists fill with six stops each.
        AppHost.waitFor(() -> stops.getAdapter().getCount() == 6);
        assertEquals(6, ((ListView) setup.findViewById(R.id.stop_list2)).getAdapter().getCount());
        // Position 3 is the fourth stop, and it is sent below as stop_seq 4; route_seq 1 belongs
        // to the first route.
        stops.performItemClick(null, 3, 3);
        assertEquals(setup.getString(R.string.getoff_confirm_msg, "Mong Kok (Nathan Road)"), AppHost.dialogMessage());
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(setup::isFinishing);

        GetOffReminderRecord record = new GetOffReminderRecord(app);
        assertTrue(record.isReminderActive());
        Map<String, String> sent = AppHost.lastRequest("/api/getoff/setup_reminder");
        // The recorded method shows that the set-up went out as a GET.
        assertEquals("GET", sent.get("_method"));
        assertEquals("1", sent.get("route_seq"));
        assertEquals("4", sent.get("stop_seq"));
        // The service is started with the record id and the stop's position as extras; 22.3193 is
        // the latitude of the Mong Kok stop used throughout.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GetOffReminderService.class.getName(), service.getComponent().getClassName());
        assertEquals(record.getRecordID(), service.getIntExtra("RECORD_ID", -1));
        assertEquals(22.3193, service.getDoubleExtra("STOP_LAT", 0), 1e-9);
    }

    @Test
    public void theServiceAlertsNearTheStopOnlyAndEndsFromTheMapScreen() {
        // The record is filled by hand, as the setup screen would leave it, so the service can be
        // started directly without the setup flow.
        GetOffReminderRecord record = new GetOffReminderRecord(app);
        record.setStopName("Mong Kok (Nathan Road)");
        record.setStopLatLng(22.3193, 114.1694);
        record.setRecordID(77);
        record.setReminderActive(true);
        new UserPreferences(app).setUserLocation(22.3000, 114.1700);
        Intent start = new Intent(app, GetOffReminderService.class).putExtra("RECORD_ID", 77)
                .putExtra("STOP_NAME", "Mong Kok (Nathan Road)").putExtra("STOP_LAT", 22.3193).putExtra("STOP_LNG", 114.1694);
        // startCommand(0, 1) means no flags and start id 1; the restart below uses start id 2.
        ServiceController<GetOffReminderService> controller = Robolectric.buildService(GetOffReminderService.class, start).create().startCommand(0, 1);
        GetOffReminderService service = controller.get();
        assertTrue(title(shadowOf(service).getLastForegroundNotification()).startsWith("Get-off reminder"));
        // The service's own loop reports the saved position with no fix yet.
        AppHost.waitFor(() -> logged("22.3"));
        // Started again, as a redelivered intent is: the first wake lock is let go.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        controller.startCommand(0, 2);
        // Only the newest wake lock stays held, so repeated starts do not pile up locks.
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // 2.8 km away: still the running reminder, and the position reaches the server without
        // holding up the main thread while the server is slow.
        StubServer.hold("/api/getoff/log");
        try {
            long moved = System.currentTimeMillis();
            moveTo(22.2940, 114.1690);
            ShadowLooper.idleMainLooper();
            // The fix was handled while the log request was still held, so returning within 5 s
            // shows that sending it did not block the main thread.
            assertTrue(System.currentTimeMillis() - moved < 5000);
        } finally {
            StubServer.release("/api/getoff/log");
        }
        AppHost.waitFor(() -> logged("22.294"));
        // The distance is shown to one decimal place: from (22.2940, 114.1690) to (22.3193,
        // 114.1694) is about 0.0253 degrees of latitude, roughly 2.8 km. Notification 121 is the
        // one the service keeps updating.
        assertEquals(app.getString(R.string.getoff_notification_title, "2.8"), title(shadowOf(notifications()).getNotification(121)));

        // Within 0.5 km: the alert.
        moveTo(22.3180, 114.1690);
        // This fix is about 0.0013 degrees, roughly 0.15 km, from the stop, so the same
        // notification id switches to the alert.
        AppHost.waitFor(() -> title(shadowOf(notifications()).getNotification(121)).startsWith("Get off soon"));
        Notification alert = shadowOf(notifications()).getNotification(121);
        assertEquals(app.getString(R.string.getoff_alert_title, "Mong Kok (Nathan Road)"), title(alert));
        // The alert opens a stack of two screens: the main screen under the map screen.
        Intent[] opens = shadowOf(alert.contentIntent).getSavedIntents();
        assertEquals(MainContentActivity.class.getName(), opens[0].getComponent().getClassName());
        assertEquals(GetOffMapActivity.class.getName(), opens[1].getComponent().getClassName());

        // The map screen shows the stop and the user, and ends the reminder.
        final Activity map = Robolectric.buildActivity(GetOffMapActivity.class, opens[1]).setup().get();
        AppHost.waitFor(() -> StopsNearTest.mapText(map).contains("Mong Kok (Nathan Road) (22.3193, 114.1694)"));
        assertTrue(StopsNearTest.mapText(map).contains(app.getString(R.string.route_my_location)));
        map.findViewById(R.id.button_cancel).performClick();
        // The local broadcast is delivered on the main looper, so the looper is run before the
        // service's state is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(record.isReminderActive());
        // The service leaving the foreground and notification 121 being gone show that it received
        // the cancel action.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications()).getNotification(121));
        AppHost.waitFor(() -> AppHost.lastRequest("/api/getoff/cancel_reminder") != null
                && "77".equals(AppHost.lastRequest("/api/getoff/cancel_reminder").get("record_id")));
    }

    /**
     * True once any recorded log request has a lat starting with the given prefix; for example,
     * "22.3" matches the saved 22.3000 before any fix arrives.
     */
    static boolean logged(String lat) {
        for (Map<String, String> log : StubServer.requests("/api/getoff/log")) {
            if (log.get("lat").startsWith(lat)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theIntroShowsOnceAndLocationOffIsSaid() {
        // Built with no intent; the intro dialog is the latest dialog shown.
        Activity first = Robolectric.buildActivity(GetOffSetupActivity.class).setup().get();
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(intro.findViewById(R.id.checkbox) != null);
        ((CheckBox) intro.findViewById(R.id.checkbox)).setChecked(true);
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Ticking the box before OK turns the intro off for later starts.
        assertFalse(new UserPreferences(app).shouldShowGetOffIntro());

        // With GPS off, the second setup screen shows the location dialog instead of the intro,
        // and that dialog has no checkbox.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(GetOffSetupActivity.class).setup().get();
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(next != intro && next.findViewById(R.id.checkbox) == null);
        assertEquals(first.getString(R.string.getoff_gps_disabled), AppHost.dialogMessage());
    }
}
