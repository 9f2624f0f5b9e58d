/*
 * Exercises the route screens against the stub server: the company list, the route list and its
 * number filter, route details with both stop directions, the stop map and street view, liking,
 * reporting, get-off reminders, and the failure paths. details() builds the extras route details
 * reads, and liked() and popup() replay user taps. stops() returns one direction's stop list once
 * it has rows, and find() walks a view tree for a widget of a given type. The one test that
 * overrides stub endpoints undoes each override in a finally block, so the following tests still
 * get the normal answers even when an assertion fails.
 */
package com.velvovik.hkbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velvovik.hkbus.getoff.GetOffReminderRecord;
import com.velvovik.hkbus.getoff.GetOffReminderService;
import com.velvovik.hkbus.object.HKBusCompany;
import com.velvovik.hkbus.object.HKBusRoute;
import com.velvovik.hkbus.object.HKBusStop;
import com.velvovik.hkbus.utilities.BrowseHistory;
import com.velvovik.hkbus.utilities.FavouriteRouteStore;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.home.FragmentRoutes;
import com.velvovik.hkbus.view.route.RouteDetailsActivity;
import com.velvovik.hkbus.view.route.RouteDetailsStopsFragment;
import com.velvovik.hkbus.view.route.RouteListActivity;
import com.velvovik.hkbus.view.route.RouteMapActivity;
import com.velvovik.hkbus.view.route.RouteStopStreetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class RoutesTest {

    /**
     * The company name is fixed to the English one here, while the route list passes the Chinese
     * name on, as the first test checks.
     */
    static Intent details(int routeId, String name, String start, String end) {
        return new Intent(RuntimeEnvironment.getApplication(), RouteDetailsActivity.class)
                .putExtra("ROUTE_ID", routeId).putExtra("ROUTE_NAME", name).putExtra("COMPANY_NAME", "Kowloon Motor Bus")
                .putExtra("START", start).putExtra("END", end);
    }

    /** Opens the route's details and likes it, as a user does: the like button, then yes. */
    static FragmentActivity liked(Intent details) {
        // setup() takes the activity through create, start and resume, so the like button is laid
        // out and clickable before the click.
        FragmentActivity activity = Robolectric.buildActivity(RouteDetailsActivity.class, details).setup().get();
        activity.findViewById(R.id.button_like).performClick();
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    /** The stop list of direction 1 or 2 of an open route details screen, once loaded. */
    static ListView stops(FragmentActivity activity, int seq) {
        // Each direction is its own RouteDetailsStopsFragment, told apart only by the ROUTE_SEQ
        // argument, so the first fragment whose argument equals seq is used.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RouteDetailsStopsFragment && f.getArguments().getInt("ROUTE_SEQ") == seq) {
                final ListView list = f.getView().findViewById(R.id.stop_list);
                // The stop rows come in after the fragment is shown; returning before the adapter
                // has a row would let callers index an empty list.
                AppHost.waitFor(() -> list.getAdapter().getCount() > 0);
                return list;
            }
        }
        // Reached when no fragment carries that ROUTE_SEQ, for example seq 3; this fails the test
        // instead of handing back null.
        throw new AssertionError("No stops of direction " + seq);
    }

    static HKBusStop stop(ListView list, int position) {
        return (HKBusStop) list.getAdapter().getItem(position);
    }

    /**
     * Depth-first, pre-order search: the root itself counts first, then each child subtree in
     * order, so the first match in layout order wins, and null comes back when no view of that
     * type exists.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps an item of the overflow popup of a stop row. */
    static void popup(ListView list, int position, int item) {
        // Asks the adapter for a fresh row view (no recycled view is passed) and clicks its
        // overflow button, which shows the popup that the shadow then reports as the latest.
        list.getAdapter().getView(position, null, list).findViewById(R.id.button_overflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem menuItem = popup.getMenu().findItem(item);
        // Calls the popup's click listener directly with the found item, which is the same call a
        // tap on that menu row makes.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menuItem);
    }

    @Test
    public void companiesOpenTheirRoutesFilteredByNumber() throws Exception {
        AppCompatActivity home = LauncherTest.launch();
        LauncherTest.choose(home, R.id.nav_routes, FragmentRoutes.class);
        final ListView companies = home.findViewById(R.id.company_list);
        // The stub answers with three companies; KMB comes first and carries its Chinese name.
        AppHost.waitFor(() -> companies.getAdapter().getCount() == 3);
        assertEquals("九龍巴士", ((HKBusCompany) companies.getAdapter().getItem(0)).company_name_tc);

        // Position 0 is KMB, so the route list that is started must be for company code KMB.
        companies.performItemClick(null, 0, 0);
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(RouteListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("KMB", list.getStringExtra("COMPANY_CODE"));

        // Robolectric only records started activities, so the route list is built by hand from the
        // captured intent.
        AppCompatActivity routes = (AppCompatActivity) Robolectric.buildActivity(RouteListActivity.class, list).setup().get();
        final ListView routeList = routes.findViewById(R.id.route_list);
        AppHost.waitFor(() -> routeList.getAdapter().getCount() == 3);
        // The search box is found by its type, starting from the decor view.
        SearchView search = find(routes.getWindow().getDecorView(), SearchView.class);
        // Submitting "1" keeps 1A and 170 and drops 2, which leaves two of the three rows.
        search.setQuery("1", true);
        AppHost.waitFor(() -> routeList.getAdapter().getCount() == 2);
        List<String> shown = AppHost.texts(routeList);
        assertTrue(shown.contains("1A") && shown.contains("170") && !shown.contains("2"));

        // Position 1 of the two filtered rows leads to route id 103, and the company name handed
        // on is the Chinese one.
        routeList.performItemClick(null, 1, 1);
        Intent route = shadowOf(routes).getNextStartedActivity();
        assertEquals(103, route.getIntExtra("ROUTE_ID", 0));
        assertEquals("九龍巴士", route.getStringExtra("COMPANY_NAME"));
    }

    @Test
    public void cachedCompaniesShowFirstAndTheAnswerReplacesThem() throws Exception {
        HKBusCompany old = new HKBusCompany();
        old.company_code = "OLD";
        old.company_name_tc = "Old";
        old.company_name_en = "Old";
        old.company_name_sc = "Old";
        // One cached company with a code the stub never returns, so seeing OLD proves that the
        // screen drew its rows from the cache.
        ArrayList<HKBusCompany> cache = new ArrayList<>(List.of(old));
        new UserPreferences(RuntimeEnvironment.getApplication()).setCompanyListCache(cache);

        AppCompatActivity home = LauncherTest.launch();
        // What the page shows as its view is made, before any answer can come in.
        final List<String> first = new ArrayList<>();
        // Registered before the page is chosen, so it fires for the first view of FragmentRoutes;
        // false limits it to fragments of this manager and leaves nested ones out.
        home.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle saved) {
                if (f instanceof FragmentRoutes) {
                    ListView list = v.findViewById(R.id.company_list);
                    first.add(((HKBusCompany) list.getAdapter().getItem(0)).company_code + " of " + list.getAdapter().getCount());
                    // Records "true" when the spinner is already gone while the cached rows show.
                    first.add(String.valueOf(v.findViewById(R.id.progress_bar).getVisibility() == View.GONE));
                }
            }
        }, false);
        LauncherTest.choose(home, R.id.nav_routes, FragmentRoutes.class);
        // The snapshot must be the cached company as the only row, with no spinner showing.
        assertEquals(List.of("OLD of 1", "true"), first);
        final ListView companies = home.findViewById(R.id.company_list);

        // The stub's three companies then replace the cache completely, and KMB, not OLD, becomes
        // the first row.
        AppHost.waitFor(() -> companies.getAdapter().getCount() == 3);
        assertEquals("KMB", ((HKBusCompany) companies.getAdapter().getItem(0)).company_code);
    }

    @Test
    public void detailsRecordTheRouteAndShowItsPageAndBothDirectionsWithFares() {
        FragmentActivity activity = Robolectric.buildActivity(RouteDetailsActivity.class,
                details(101, "1A", "Tsim Sha Tsui Star Ferry", "Kowloon Tong")).setup().get();
        // Opening details is enough to put route 101 at the head of the browse history.
        assertEquals(101, new BrowseHistory(activity).loadBrowseHistory().get(0).route_id);

        WebView page = find(activity.getWindow().getDecorView(), WebView.class);
        // The page URL carries a uuid value that begins with U, so the checks pin both ends of the
        // URL and leave its middle free.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://transit.example/api/route/get_route_details?uuid=U"));
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("&route_id=101"));

        // Direction 1 starts at the route's start and lists six stops, with fares falling from
        // $6.8 at the first stop to $3.4 at the fifth (position 4).
        ListView there = stops(activity, 1);
        assertEquals(6, there.getAdapter().getCount());
        assertEquals("Tsim Sha Tsui Star Ferry", stop(there, 0).stop_name);
        assertEquals("$6.8", stop(there, 0).fare);
        assertEquals("$3.4", stop(there, 4).fare);
        // Direction 2 is the reverse trip: it begins at the route's end, and its sixth stop
        // (position 5) is the route's start.
        ListView back = stops(activity, 2);
        assertEquals("Kowloon Tong", stop(back, 0).stop_name);
        assertEquals("Tsim Sha Tsui Star Ferry", stop(back, 5).stop_name);
    }

    @Test
    public void aStopOpensTheMapOfAllStopsWithTheUserAndItsStreetView() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting both location permissions and setting a last known network fix lets the map
        // place the user right away, before any live fix comes in.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(22.3000);
        here.setLongitude(114.1700);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        FragmentActivity activity = Robolectric.buildActivity(RouteDetailsActivity.class,
                details(101, "1A", "Tsim Sha Tsui Star Ferry", "Kowloon Tong")).setup().get();
        ListView back = stops(activity, 2);
        // Tapping the third stop of the return direction starts the map, which is then built from
        // the recorded intent.
        back.performItemClick(null, 2, 2);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteMapActivity.class.getName(), map.getComponent().getClassName());
        final Activity mapScreen = Robolectric.buildActivity(RouteMapActivity.class, map).setup().get();
        // The marker prints the coordinates as doubles, so 22.3000 and 114.1700 show as 22.3 and
        // 114.17.
        AppHost.waitFor(() -> StopsNearTest.mapText(mapScreen).contains("My location (22.3, 114.17)"));
        String shown = StopsNearTest.mapText(mapScreen);
        // The map centres on the tapped stop, so its text must begin with that stop's latitude.
        assertTrue(shown.startsWith("Map at " + stop(back, 2).lat));
        // Every one of the six stops of the direction must appear on the map.
        for (int i = 0; i < 6; i++) {
            assertTrue(shown.contains(stop(back, i).stop_name));
        }
        // The user's marker follows the fixes that come in.
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(22.3100);
        moved.setLongitude(114.1710);
        // The shadow passes the GPS fix to the registered listeners; the marker must move to
        // 22.31, 114.171, and the next assertion checks that the old 22.3, 114.17 text is gone.
        shadowOf(manager).simulateLocation(moved);
        AppHost.waitFor(() -> StopsNearTest.mapText(mapScreen).contains("My location (22.31, 114.171)"));
        assertTrue(!StopsNearTest.mapText(mapScreen).contains("(22.3, 114.17)"));

        // Street view of a stop on the way back names the route's start as its destination.
        popup(back, 2, R.id.street_view);
        // The street view item of the popup started this intent, and the activity is built from
        // it.
        Intent street = shadowOf(activity).getNextStartedActivity();
        Activity streetView = Robolectric.buildActivity(RouteStopStreetView.class, street).setup().get();
        // The street view opens at the tapped stop's coordinates, 22.3193, 114.1694.
        AppHost.waitFor(() -> AppHost.texts(streetView.getWindow().getDecorView()).contains("Street view at 22.3193, 114.1694"));
        // Title arguments are route 1A, the route's start as the destination of the return trip,
        // stop number 3 (position 2 plus one) and the stop's name.
        assertEquals(app.getString(R.string.route_stop_street_view_title, "1A", "Tsim Sha Tsui Star Ferry", 3, "Mong Kok (Nathan Road)"),
                ((TextView) streetView.findViewById(R.id.stop_details)).getText().toString());
    }

    @Test
    public void likeSavesTheRouteAsAFavouriteHereAndOnTheServer() {
        // The route is saved on the device as soon as yes is tapped, so it can be read back right
        // after liked() returns.
        FragmentActivity activity = liked(details(102, "2", "Tsim Sha Tsui Star Ferry", "Sham Shui Po"));
        HKBusRoute saved = new FavouriteRouteStore(activity).loadMyRoutes().get(0);
        assertEquals(102, saved.route_id);
        assertEquals("Sham Shui Po", saved.end);
        // The server post may come in later, so the wait needs an add_favourite_route request to
        // exist and to name route 102.
        AppHost.waitFor(() -> AppHost.lastRequest("/api/user/add_favourite_route") != null
                && "102".equals(AppHost.lastRequest("/api/user/add_favourite_route").get("route_id")));

        // A route whose end is blank is kept and read back too.
        liked(details(104, "N8", "Central", ""));
        // Index 0 now gives route 104, which shows that the newest like goes to the front of the
        // stored list.
        HKBusRoute blank = new FavouriteRouteStore(activity).loadMyRoutes().get(0);
        assertEquals(104, blank.route_id);
        assertEquals("", blank.end);
    }

    @Test
    public void companiesRoutesOrStopsThatFailToLoadStopTheSpinner() throws Exception {
        // One row of the answer lacks its names: the rows before it show.
        StubServer.override("/api/route/get_companies", 200, "{\"data\":[{\"id\":1,\"company_code\":\"KMB\",\"name_tc\":\"九龍巴士\","
                + "\"name_sc\":\"九龙巴士\",\"name_en\":\"KMB\"},{\"id\":2,\"company_code\":\"CTB\"}]}");
        // The company answer has a second row without names; the rows before it must still show.
        try {
            AppCompatActivity home = LauncherTest.launch();
            LauncherTest.choose(home, R.id.nav_routes, FragmentRoutes.class);
            final ListView companies = home.findViewById(R.id.company_list);
            // The spinner must hide once the bad answer is handled, leaving only KMB, the row
            // before the incomplete CTB.
            AppHost.waitFor(() -> home.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
            assertEquals(1, companies.getCount());
        } finally {
            // Status 0 with a null body is how each override is undone here; the finally block
            // runs it even after a failed assertion.
            StubServer.override("/api/route/get_companies", 0, null);
        }

        // A 503 for the route list must produce the load_error toast and a hidden spinner.
        StubServer.override("/api/route/get_routes", 503, "Service unavailable");
        try {
            Intent kmb = new Intent(RuntimeEnvironment.getApplication(), RouteListActivity.class)
                    .putExtra("COMPANY_CODE", "KMB").putExtra("COMPANY_NAME", "九龍巴士");
            AppCompatActivity routes = (AppCompatActivity) Robolectric.buildActivity(RouteListActivity.class, kmb).setup().get();
            AppHost.waitFor(() -> routes.getString(R.string.load_error).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, routes.findViewById(R.id.progress_bar).getVisibility());
        } finally {
            StubServer.override("/api/route/get_routes", 0, null);
        }

        // Clears the route list's load_error toast, which would otherwise already satisfy the same
        // wait for the stops below.
        ShadowToast.reset();
        StubServer.override("/api/route/get_route_stops", 503, "Service unavailable");
        try {
            FragmentActivity activity = Robolectric.buildActivity(RouteDetailsActivity.class,
                    details(101, "1A", "Tsim Sha Tsui Star Ferry", "Kowloon Tong")).setup().get();
            AppHost.waitFor(() -> activity.getString(R.string.load_error).equals(ShadowToast.getTextOfLatestToast()));
            // Both direction fragments load from the stops endpoint, so each fragment's spinner
            // must hide.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof RouteDetailsStopsFragment) {
                    AppHost.waitFor(() -> f.getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
                }
            }
        } finally {
            StubServer.override("/api/route/get_route_stops", 0, null);
        }
    }

    @Test
    public void reportSendsTheTypedIssueAndNothingWhenBlank() {
        // Counts the reports already recorded, so the one new report can be found at index before.
        int before = StubServer.requests("/api/feedback/report_route_issue").size();
        FragmentActivity activity = Robolectric.buildActivity(RouteDetailsActivity.class,
                details(101, "1A", "Tsim Sha Tsui Star Ferry", "Kowloon Tong")).setup().get();
        activity.findViewById(R.id.button_report).performClick();
        // The first report is confirmed with the comment left empty; nothing may be sent for it,
        // which the count of before + 1 checks.
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.button_report).performClick();
        EditText comment = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.comment);
        // The surrounding spaces show that the issue is trimmed before it is sent.
        comment.setText("  The bus skipped Jordan Road  ");
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);

        // The requests are counted only once the finish message is shown.
        AppHost.waitFor(() -> AppHost.dialogMessage().equals(activity.getString(R.string.route_report_errors_finish)));
        List<Map<String, String>> sent = StubServer.requests("/api/feedback/report_route_issue");
        assertEquals(before + 1, sent.size());
        assertEquals("The bus skipped Jordan Road", sent.get(before).get("issue"));
        assertEquals("101", sent.get(before).get("route_id"));
        // The stub's _scheme field for the report must read https.
        assertEquals("https", sent.get(before).get("_scheme"));
    }

    @Test
    public void aStopsReminderIsSetOnTheServerAndStartsTheService() {
        FragmentActivity activity = Robolectric.buildActivity(RouteDetailsActivity.class,
                details(101, "1A", "Tsim Sha Tsui Star Ferry", "Kowloon Tong")).setup().get();
        ListView there = stops(activity, 1);
        // Position 3 of direction 1 is Mong Kok (Nathan Road), and the get-off item asks for
        // confirmation naming that stop.
        popup(there, 3, R.id.getoff);
        assertEquals(activity.getString(R.string.getoff_confirm_msg, "Mong Kok (Nathan Road)"), AppHost.dialogMessage());
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);

        final GetOffReminderRecord record = new GetOffReminderRecord(activity);
        // The record turns active only after the reminder is set up, and the request and service
        // checks come after this wait.
        AppHost.waitFor(record::isReminderActive);
        Map<String, String> sent = AppHost.lastRequest("/api/getoff/setup_reminder");
        assertEquals("POST", sent.get("_method"));
        // stop_seq is counted from 1, so position 3 is sent as 4.
        assertEquals("4", sent.get("stop_seq"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GetOffReminderService.class.getName(), service.getComponent().getClassName());
        assertEquals("Mong Kok (Nathan Road)", service.getStringExtra("STOP_NAME"));
        // The service must receive the same record id that the stored reminder record holds.
        assertEquals(record.getRecordID(), service.getIntExtra("RECORD_ID", 0));
        record.setReminderActive(false);
    }
}
