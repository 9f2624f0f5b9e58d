/*
 * Drives the app's older screens end to end under Robolectric, starting each screen from the
 * intent the previous one started so extras pass along as they would on a device. start builds an
 * activity through its full setup, loaded returns a list once its adapter holds enough rows, and
 * leftMenu and scan reach screens through the old home's menu and the scanner's result. Server
 * answers and recorded requests come through AppHost and stubserver.StubServer, and some tests
 * count requests before an action so that only the request it sends is read. Tests that pause
 * AsyncTask work swap in a PausedExecutorService and release it with runAll at a chosen moment.
 */
package com.velvovik.hkbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.hkbus.food.FoodRecommendationActivity;
import com.velvovik.hkbus.places.PlaceCategoriesActivity;
import com.velvovik.hkbus.places.PlaceDetailsActivity;
import com.velvovik.hkbus.places.PlaceListActivity;
import com.velvovik.hkbus.utilities.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;


import jim.h.common.android.zxinglib.integrator.IntentIntegrator;

@RunWith(AppTestRunner.class)
public class OldScreensTest {

    /**
     * Builds the activity with the given intent and takes it through Robolectric's setup, so it is
     * created, started and resumed before the test touches its views.
     */
    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Returns the list with the given id once it exists, has an adapter and holds at least count
     * rows; the && checks run in that order, so the adapter is never read on a missing view and
     * the count never on a missing adapter.
     */
    static ListView loaded(Activity activity, int id, int count) {
        AppHost.waitFor(() -> activity.findViewById(id) != null && ((ListView) activity.findViewById(id)).getAdapter() != null
                && ((ListView) activity.findViewById(id)).getAdapter().getCount() >= count);
        return activity.findViewById(id);
    }

    /** Taps a row of the old home's left menu and returns what it opened. */
    static Intent leftMenu(int position) {
        MainActivity home = OldHomeTest.open();
        home.findViewById(R.id.button_left_menu).performClick();
        ((ListView) home.findViewById(R.id.left_menu)).performItemClick(null, position, position);
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // gives the next started intent or null.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void routesAreBrowsedFromTheOldHome() {
        MainActivity home = OldHomeTest.open();
        // Page 2 of the old home holds the company list that is loaded next.
        home.switchFragment(2);
        ListView companies = loaded(home, R.id.company_list, 3);
        // The first company's row starts the route list; its intent is passed on unchanged so the
        // list gets the same extras.
        companies.performItemClick(null, 0, 0);
        RouteListActivity list = start(RouteListActivity.class, shadowOf(home).getNextStartedActivity());
        assertEquals("九龍巴士", ((TextView) list.findViewById(R.id.title)).getText());
        final ListView routes = loaded(list, R.id.route_list, 3);
        ((EditText) list.findViewById(R.id.filter_field)).setText("17");
        // Typing 17 into the filter leaves one route, so row 0 is that route.
        AppHost.waitFor(() -> routes.getAdapter().getCount() == 1);
        routes.performItemClick(null, 0, 0);

        Intent open = shadowOf(list).getNextStartedActivity();
        // The chosen route's intent carries id 103, which the details screen is then started with.
        assertEquals(103, open.getIntExtra("ROUTE_ID", 0));
        FragmentActivity details = start(RouteDetailsActivity.class, open);
        ListView back = null;
        // The details screen holds stop-list fragments; the loop keeps the one whose ROUTE_SEQ
        // argument is 2, the way back.
        for (Fragment f : details.getSupportFragmentManager().getFragments()) {
            if (f instanceof RouteDetailsStopsFragment && f.getArguments().getInt("ROUTE_SEQ") == 2) {
                back = f.getView().findViewById(R.id.stop_list);
            }
        }
        // way is a final copy because the lambda below may capture only an effectively final
        // variable, and back is reassigned inside the loop.
        final ListView way = back;
        AppHost.waitFor(() -> way.getAdapter().getCount() == 4);
        // Row 1, the second row of the way back, names Sha Tin Central.
        assertEquals("Sha Tin Central", AppHost.rows(way).get(1));

        // The old street view names the route's start for the way back too.
        Intent street = new Intent(details, RouteStopStreetView.class).putExtra("LAT", 22.3817).putExtra("LNG", 114.1887)
                .putExtra("ROUTE_NAME", "170").putExtra("ROUTE_SEQ", 2).putExtra("ROUTE_START", "Causeway Bay (Yee Wo Street)")
                .putExtra("ROUTE_END", "Sha Tin Central").putExtra("STOP_SEQ", 1).putExtra("STOP_NAME", "Sha Tin Central");
        // The street view is started directly with stop 1 of direction 2, without going through
        // the stops list.
        Activity view = start(RouteStopStreetView.class, street);
        // The expected text is formatted from the same string resource with the route name, start,
        // stop number and stop name, so the check follows the resource's wording rather than
        // fixing it.
        assertEquals(view.getString(R.string.route_stop_street_view_title, "170", "Causeway Bay (Yee Wo Street)", 1, "Sha Tin Central"),
                ((TextView) view.findViewById(R.id.stop_details)).getText().toString());
    }

    @Test
    public void oldResultsShowTheBannerWhoseClickIsReported() {
        // The results intent from P2PTest is given this screen's class again with setClass before
        // it is started.
        Intent intent = P2PTest.results("Central", 22.2838, 114.1582, "Sha Tin", 22.3817, 114.1887)
                .setClass(RuntimeEnvironment.getApplication(), P2PSearchResultActivity.class);
        Activity results = start(P2PSearchResultActivity.class, intent);
        // Two rows mean the search answer has arrived; the request record's _path key then
        // confirms which endpoint it went to.
        loaded(results, R.id.result_list, 2);
        assertEquals("/api/search2/p2p_search", AppHost.lastRequest("/api/search2/p2p_search").get("_path"));
        // The banner panel becomes visible after loading, so the test waits for VISIBLE before
        // clicking it.
        AppHost.waitFor(() -> results.findViewById(R.id.easyvan_ad_panel).getVisibility() == android.view.View.VISIBLE);

        results.findViewById(R.id.easyvan_ad_panel).performClick();
        // The click opens the advertised app's store page, read here as the started intent's data
        // string.
        assertEquals("https://play.google.com/store/apps/details?id=hk.easyvan.app.client",
                shadowOf(results).getNextStartedActivity().getDataString());
        // The click report is sent in the background; the null check comes first so get is never
        // called on a missing record, and the app field must match because an earlier report_click
        // request may already be recorded.
        AppHost.waitFor(() -> AppHost.lastRequest("/api/report/report_click") != null
                && "easyvan".equals(AppHost.lastRequest("/api/report/report_click").get("app")));
        // The same record's page field identifies the results screen as p2p.
        assertEquals("p2p", AppHost.lastRequest("/api/report/report_click").get("page"));
    }

    @Test
    public void oldResultsLeftWhileLoadingShowNothingOnTheClosedScreen() {
        // The search waits, so its loading is cancelled and the screen left before it ends.
        PausedExecutorService background = new PausedExecutorService();
        // From here on, AsyncTask work queues in background and runs only when runAll is called,
        // so the search is still pending when the screen closes.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Intent intent = P2PTest.results("Here", 22.5, 114.0, "There", 22.51, 114.01)
                .setClass(RuntimeEnvironment.getApplication(), P2PSearchResultActivity.class);
        Activity results = start(P2PSearchResultActivity.class, intent);
        // Right after setup the latest dialog is the loading dialog; cancelling it and pressing
        // back leaves the screen finishing while its search is still queued.
        android.app.AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        loading.cancel();
        results.onBackPressed();
        assertTrue(results.isFinishing());
        // runAll lets the queued search run, and idling the main looper delivers whatever it posts
        // back to the closed screen.
        background.runAll();
        ShadowLooper.idleMainLooper();
        // The loading dialog is still the latest one, so no result or error dialog was shown after
        // the screen finished.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == loading);
    }

    @Test
    public void anOldSearchFromHereOpensTheJourneyToThePlaceTyped() {
        // The stored user location becomes the journey's start.
        new UserPreferences(RuntimeEnvironment.getApplication()).setUserLocation(22.2940, 114.1690);
        // ACTION_SEARCH with a SearchManager.QUERY extra is how a system search hands over typed
        // text; this query has a leading character before the place name.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), MainSearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "去Mong Kok");
        Activity activity = start(MainSearchActivity.class, search);
        // The screen forwards the query at once to the results screen rather than showing a list
        // of its own.
        Intent journey = shadowOf(activity).getNextStartedActivity();
        assertEquals(P2PSearchResultActivity.class.getName(), journey.getComponent().getClassName());
        assertEquals(22.2940, journey.getDoubleExtra("START_LAT", 0), 1e-9);
        // END holds the place name without the leading character, so the prefix is stripped before
        // the search starts.
        assertEquals("Mong Kok", journey.getStringExtra("END"));
    }

    @Test
    public void aPointPickedOnTheMapIsReturnedThoughTheScreenTurnsWhileItsAddressIsFound() {
        // HostGeocoder.fromLocation is set to one address, which the picker's lookup is expected
        // to return.
        HostGeocoder.fromLocation = java.util.List.of(HostGeocoder.address("Nathan Road, Mong Kok", 22.3193, 114.1694));
        // Both MapSearchActivity classes, the one in this package and the one in view.route, go
        // through the same steps.
        for (Class<? extends Activity> screen : java.util.List.of(MapSearchActivity.class, com.velvovik.hkbus.view.route.MapSearchActivity.class)) {
            // The controller is kept, not just the activity, because configurationChange needs it
            // and because after a recreation picker.get() returns the new activity.
            ActivityController<? extends Activity> picker = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
            // Map text beginning with Map at marks the map as ready to be used.
            AppHost.waitFor(() -> StopsNearTest.mapText(picker.get()).startsWith("Map at"));
            // The lookup waits until the screen has turned.
            PausedExecutorService background = new PausedExecutorService();
            ShadowPausedAsyncTask.overrideExecutor(background);
            picker.get().findViewById(R.id.map_search_button).performClick();
            Configuration turned = new Configuration(picker.get().getResources().getConfiguration());
            // The orientation is flipped from the current one, so the change always differs:
            // landscape becomes portrait and anything else becomes landscape.
            turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
            // configurationChange recreates the activity unless it handles the change itself, so
            // the lookup started by the old instance ends after the new one is live.
            picker.configurationChange(turned);
            background.runAll();
            AppHost.waitFor(() -> picker.get().isFinishing());
            // The class name is the assertion message, telling which of the two screens failed;
            // the expected address ends with a space after the geocoded line.
            assertEquals(screen.getName(), "Nathan Road, Mong Kok ", shadowOf(picker.get()).getResultIntent().getStringExtra("ADDRESS"));
        }
    }

    @Test
    public void placesOpenFromTheLeftMenuThroughToAPlacesPage() {
        // Row 5 of the old home's left menu opens the place categories.
        Intent categories = leftMenu(5);
        assertEquals(PlaceCategoriesActivity.class.getName(), categories.getComponent().getClassName());
        Activity first = start(PlaceCategoriesActivity.class, categories);
        // Row 1 of the categories opens the museums list, whose title is checked next.
        loaded(first, R.id.category_list, 2).performItemClick(null, 1, 1);
        Activity list = start(PlaceListActivity.class, shadowOf(first).getNextStartedActivity());
        assertEquals("Museums", ((TextView) list.findViewById(R.id.title)).getText());
        ListView museums = loaded(list, R.id.place_list, 2);
        // The server names template 2 for museums.
        assertEquals(LinearLayout.VERTICAL, PlacesTest.rowOrientation(museums));
        // Tapping the first museum opens its details page.
        museums.performItemClick(null, 0, 0);
        Activity page = start(PlaceDetailsActivity.class, shadowOf(list).getNextStartedActivity());
        final android.webkit.WebView web = page.findViewById(R.id.web_view);
        // The page's HTML arrives through loadDataWithBaseURL, so the test waits for that call and
        // then checks the data opens with a heading.
        AppHost.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<h2>"));
    }

    @Test
    public void foodListsRestaurantsNearYouWithoutAHomeAndReportsATap() {
        // The stored location is the point the restaurants are measured from.
        new UserPreferences(RuntimeEnvironment.getApplication()).setUserLocation(22.2940, 114.1690);
        // Row 6 of the left menu opens the food screen.
        Intent food = leftMenu(6);
        assertEquals(FoodRecommendationActivity.class.getName(), food.getComponent().getClassName());
        Activity activity = start(FoodRecommendationActivity.class, food);
        ListView list = loaded(activity, R.id.list_view, 2);
        // The header text is compared with the resource for the nearby list.
        assertEquals(activity.getString(R.string.food_foodpanda_nearby), ((TextView) activity.findViewById(R.id.text_foodpanda)).getText());
        assertEquals("Harbour Noodles", AppHost.rows(list).get(0));
        // Sha Tin is further than the server's 3 km.
        assertEquals(3, list.getAdapter().getCount());
        // The _scheme field of the record shows the restaurant request went over https.
        assertEquals("https", AppHost.lastRequest("/api/food/get_foodpanda_restaurants").get("_scheme"));

        list.performItemClick(null, 0, 0);
        // A restaurant row opens its link, read as the started intent's data string.
        assertEquals("http://transit-app.example/food/1", shadowOf(activity).getNextStartedActivity().getDataString());
        // The report is waited for with the same null-first check as the banner test, here
        // matching the restaurant app's field.
        AppHost.waitFor(() -> AppHost.lastRequest("/api/report/report_click") != null
                && "foodpanda".equals(AppHost.lastRequest("/api/report/report_click").get("app")));
        assertEquals("food", AppHost.lastRequest("/api/report/report_click").get("page"));

        // Near home, with no home saved: the offer to set one.
        activity.findViewById(R.id.button_menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The message shown in place of a list carries the home-location resource text.
        assertEquals(activity.getString(R.string.food_home_location_msg), AppHost.dialogMessage());
    }

    /** Waits for the next request to the path and gives the scheme it came over. */
    static String schemeOfNext(String path, int before) {
        // before is the request count taken just before the action, so only a request sent after
        // it meets the condition and an older request to the same path is never read.
        AppHost.waitFor(() -> stubserver.StubServer.requests(path).size() > before);
        // _scheme is the scheme recorded for the newest request to that path.
        return AppHost.lastRequest(path).get("_scheme");
    }

    @Test
    public void theOlderScreensSendAHomeFeedbackAndAReportOverHttps() {
        // The home screen's map button reverse geocodes its centre to this address before sending
        // it.
        HostGeocoder.fromLocation = java.util.List.of(HostGeocoder.address("Sha Tin Centre Street", 22.3817, 114.1887));
        // Each count is read just before its action, so schemeOfNext waits for the request that
        // action sends.
        int homes = stubserver.StubServer.requests("/api/user/update_address").size();
        Activity home = start(HomeLocationActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeLocationActivity.class));
        home.findViewById(R.id.map_search_button).performClick();
        assertEquals("https", schemeOfNext("/api/user/update_address", homes));

        MainActivity old = OldHomeTest.open();
        // Page 7 of the old home is the settings page, and waitFor confirms it before its comments
        // button is used.
        old.switchFragment(7);
        AppHost.waitFor(() -> OldHomeTest.page(old) instanceof FragmentSettings);
        old.findViewById(R.id.settings_comments).performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.comment)).setText("More night buses");
        // The count is taken after the comment is typed but before the positive button sends it.
        int comments = stubserver.StubServer.requests("/api/user/submit_comment").size();
        AppHost.tapDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("https", schemeOfNext("/api/user/submit_comment", comments));

        // The route details screen is started directly with its extras, without going through the
        // route list.
        Activity details = start(RouteDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), RouteDetailsActivity.class)
                .putExtra("ROUTE_ID", 101).putExtra("ROUTE_NAME", "1A").putExtra("COMPANY_NAME", "九龍巴士")
                .putExtra("START", "Tsim Sha Tsui Star Ferry").putExtra("END", "Kowloon Tong"));
        // The report button opens a comment dialog like the settings one.
        details.findViewById(R.id.button_report).performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.comment)).setText("Late again");
        int reports = stubserver.StubServer.requests("/api/feedback/report_route_issue").size();
        AppHost.tapDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("https", schemeOfNext("/api/feedback/report_route_issue", reports));
    }

    /**
     * Starts the scanner screen, checks it asked for a scan with the integrator's ACTION_SCAN, and
     * answers that request with RESULT_OK and the contents under SCAN_RESULT, as a scan app would.
     */
    static Activity scan(String contents) {
        Intent qr = new Intent(RuntimeEnvironment.getApplication(), QRCodeScanningActivity.class);
        Activity scanner = start(QRCodeScanningActivity.class, qr);
        Intent asked = shadowOf(scanner).getNextStartedActivity();
        assertEquals(IntentIntegrator.ACTION_SCAN, asked.getAction());
        // receiveResult feeds the answer back through onActivityResult for the same intent the
        // scanner started.
        shadowOf(scanner).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        return scanner;
    }

    @Test
    public void aScannedShortLinkOpensTheFormFilledWithItsPlace() {
        MainActivity home = OldHomeTest.open();
        home.findViewById(R.id.button_left_menu).performClick();
        // The QR button sits in the left menu, which is opened first.
        home.findViewById(R.id.button_qrcode).performClick();
        assertEquals(QRCodeScanningActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The scanner finishes after handling the short link, so the test waits for that before
        // reading the intent it started.
        final Activity scanner = scan("http://bybus.hk/tst");
        AppHost.waitFor(scanner::isFinishing);
        Intent form = shadowOf(scanner).getNextStartedActivity();
        assertEquals(P2PSearchActivity.class.getName(), form.getComponent().getClassName());
        // The form is opened with a data URI whose loc1 query parameter holds the place name.
        assertEquals("Tsim Sha Tsui Star Ferry", form.getData().getQueryParameter("loc1"));

        FragmentActivity p2p = start(P2PSearchActivity.class, form);
        // The form then asks where the scanned place goes; item 1 puts it in the end field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppHost.waitFor(() -> "Tsim Sha Tsui Star Ferry".equals(((TextView) p2p.findViewById(R.id.p2p_end_text)).getText().toString()));
    }

    @Test
    public void aCodeThatIsNoLinkOfOursIsRefused() {
        // A link that is not one of the app's own gets the scan error message instead of a form.
        Activity scanner = scan("http://example.com/menu");
        assertEquals(scanner.getString(R.string.scan_qrcode_error), AppHost.dialogMessage());
    }
}
