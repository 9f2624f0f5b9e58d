/*
 * Exercises the point-to-point search form and its results screen, from typed names through
 * geocoding to the intent that opens the results, and from server results to the rows, legs, taxi
 * fare and share text shown. Geocoding answers come from the static HostGeocoder.places and
 * HostGeocoder.fromLocation fields, which tests set before acting and which stay set for later
 * tests. form opens the launcher on its search page, results builds the six extras the results
 * screen reads, and searchStarted gives the next activity the form started once there is one. The
 * last test follows the go-home button from asking for a home to the journey that uses it.
 */
package com.velvovik.hkbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.hkbus.object.HomeLocation;
import com.velvovik.hkbus.object.P2PSearchResult;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.home.FragmentP2PSearch;
import com.velvovik.hkbus.view.p2psearch.P2PSearchActivity;
import com.velvovik.hkbus.view.p2psearch.P2PSearchResultActivity;
import com.velvovik.hkbus.view.route.MapSearchActivity;
import com.velvovik.hkbus.view.route.RouteDetailsActivity;
import com.velvovik.hkbus.view.setting.HomeLocationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;


@RunWith(AppTestRunner.class)
public class P2PTest {

    /**
     * Launches the main screen and switches its navigation to the search page, returning the host
     * activity whose views the tests then use.
     */
    static AppCompatActivity form() throws Exception {
        AppCompatActivity activity = LauncherTest.launch();
        LauncherTest.choose(activity, R.id.nav_p2p, FragmentP2PSearch.class);
        return activity;
    }

    /**
     * Both ends go in as START, START_LAT, START_LNG, END, END_LAT and END_LNG, the same keys
     * checked on the intents the form sends.
     */
    static Intent results(String start, double startLat, double startLng, String end, double endLat, double endLng) {
        return new Intent(RuntimeEnvironment.getApplication(), P2PSearchResultActivity.class)
                .putExtra("START", start).putExtra("START_LAT", startLat).putExtra("START_LNG", startLng)
                .putExtra("END", end).putExtra("END_LAT", endLat).putExtra("END_LNG", endLng);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The search the form started, once its places are found; the launcher's permission request is passed over. */
    static Intent searchStarted(Activity activity) {
        // A one-slot array lets the lambda keep the intent it found, since a lambda cannot assign
        // a local variable; the condition both fetches and tests it.
        Intent[] search = new Intent[1];
        AppHost.waitFor(() -> (search[0] = AppHost.nextStarted(activity)) != null);
        return search[0];
    }

    @Test
    public void theFormSuggestsPlacesGeocodesThemAndOpensTheResults() throws Exception {
        // Suggestions and lookups on the form are answered from these two addresses.
        HostGeocoder.places = List.of(HostGeocoder.address("Harbour Mall", 22.2950, 114.1680),
                HostGeocoder.address("Mong Kok (Nathan Road)", 22.3193, 114.1694));
        AppCompatActivity activity = form();
        final AutoCompleteTextView start = activity.findViewById(R.id.p2p_start_text);
        // A partial name gives one suggestion, Harbour Mall, and the full names are then typed in
        // both fields.
        start.setText("Harbour M");
        AppHost.waitFor(() -> start.getAdapter().getCount() == 1);
        assertEquals("Harbour Mall", start.getAdapter().getItem(0));
        start.setText("Harbour Mall");
        ((TextView) activity.findViewById(R.id.p2p_end_text)).setText("Mong Kok (Nathan Road)");

        activity.findViewById(R.id.p2p_search_button).performClick();
        // The started search carries each name with the coordinates geocoded for it: the start
        // latitude from Harbour Mall and the end longitude from Mong Kok.
        Intent search = searchStarted(activity);
        assertEquals(P2PSearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Harbour Mall", search.getStringExtra("START"));
        assertEquals(22.2950, search.getDoubleExtra("START_LAT", 0), 1e-9);
        assertEquals(114.1694, search.getDoubleExtra("END_LNG", 0), 1e-9);

        // Swapping exchanges the names and the places found for them.
        activity.findViewById(R.id.p2p_exchange_button).performClick();
        assertEquals("Mong Kok (Nathan Road)", text(activity, R.id.p2p_start_text));
        assertEquals("Harbour Mall", text(activity, R.id.p2p_end_text));
        activity.findViewById(R.id.p2p_search_button).performClick();
        // After the swap the end latitude is Harbour Mall's 22.2950.
        assertEquals(22.2950, searchStarted(activity).getDoubleExtra("END_LAT", 0), 1e-9);
    }

    @Test
    public void hereAndTheMapFillTheFields() throws Exception {
        // The stored location is what the here button uses, and fromLocation names it.
        new UserPreferences(RuntimeEnvironment.getApplication()).setUserLocation(22.2940, 114.1690);
        HostGeocoder.fromLocation = List.of(HostGeocoder.address("Salisbury Road", 22.2940, 114.1690));
        AppCompatActivity activity = form();
        activity.findViewById(R.id.p2p_start_here_button).performClick();
        // The start field gets the geocoded line followed by a space.
        AppHost.waitFor(() -> text(activity, R.id.p2p_start_text).equals("Salisbury Road "));

        activity.findViewById(R.id.p2p_end_map_button).performClick();
        // The map button asks MapSearchActivity for a place, and receiveResult answers as if the
        // user picked Kowloon Tong.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapSearchActivity.class.getName(), pick.getComponent().getClassName());
        Intent picked = new Intent().putExtra("ADDRESS", "Kowloon Tong").putExtra("LAT", 22.3370).putExtra("LNG", 114.1760);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        assertEquals("Kowloon Tong", text(activity, R.id.p2p_end_text));

        // Both places are known, so no name needs the geocoder.
        HostGeocoder.places = List.of();
        activity.findViewById(R.id.p2p_search_button).performClick();
        Intent search = searchStarted(activity);
        // The start latitude is the stored location and the end latitude the one returned by the
        // map.
        assertEquals(22.2940, search.getDoubleExtra("START_LAT", 0), 1e-9);
        assertEquals(22.3370, search.getDoubleExtra("END_LAT", 0), 1e-9);
    }

    @Test
    public void anEmptyFieldOrAPlaceOutsideHongKongIsNotSearched() throws Exception {
        // Macau Ferry, at longitude 113.5439, is the out-of-area start; Sha Tin Central is a valid
        // end.
        HostGeocoder.places = List.of(HostGeocoder.address("Macau Ferry", 22.1987, 113.5439),
                HostGeocoder.address("Sha Tin Central", 22.3817, 114.1887));
        AppCompatActivity activity = form();
        ((TextView) activity.findViewById(R.id.p2p_end_text)).setText("Sha Tin Central");
        // With only the end filled, the search shows the p2p_search_alert message.
        activity.findViewById(R.id.p2p_search_button).performClick();
        assertEquals(activity.getString(R.string.p2p_search_alert), AppHost.dialogMessage());

        ((TextView) activity.findViewById(R.id.p2p_start_text)).setText("Macau Ferry");
        // With Macau Ferry as start, the name geocodes but the place is rejected, so the error
        // message shows and nothing is started.
        activity.findViewById(R.id.p2p_search_button).performClick();
        AppHost.waitFor(() -> AppHost.dialogMessage().equals(activity.getString(R.string.p2p_search_error)));
        assertNull(AppHost.nextStarted(activity));

        // A geocoder with no backend gives null: the same message.
        HostGeocoder.places = null;
        try {
            // The dialog already showing carries the same error text, so it is kept to make the
            // wait require a newer dialog.
            final android.app.AlertDialog shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            ((TextView) activity.findViewById(R.id.p2p_start_text)).setText("Harbour Mall");
            activity.findViewById(R.id.p2p_search_button).performClick();
            AppHost.waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != shown
                    && AppHost.dialogMessage().equals(activity.getString(R.string.p2p_search_error)));
        } finally {
            // places is static, so it is set back to an empty list even when the wait fails,
            // keeping null away from later tests.
            HostGeocoder.places = new java.util.ArrayList<>();
        }
    }

    @Test
    public void resultsListEachOptionsLegsWithTheTaxiFareAndShareAndOpenRoutes() {
        Activity activity = Robolectric.buildActivity(P2PSearchResultActivity.class,
                results("Central", 22.2838, 114.1582, "Sha Tin", 22.3817, 114.1887)).setup().get();
        final ListView list = activity.findViewById(R.id.result_list);
        // More than one row is needed because the first option is read from index 1.
        AppHost.waitFor(() -> list.getAdapter().getCount() > 1);
        P2PSearchResult first = (P2PSearchResult) list.getAdapter().getItem(1);
        assertEquals("5B", first.legs.get(0).route);
        // The first leg's drop-off stop equals the second leg's boarding stop, the transfer point.
        assertEquals(first.legs.get(0).get_off_stop, first.legs.get(1).get_on_stop);

        // The row is drawn directly from the adapter with no recycled view.
        android.view.View row = list.getAdapter().getView(1, null, list);
        // The row title is the transit string formatted with 1, the first option.
        assertEquals(activity.getString(R.string.p2p_transit, "1"), ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertTrue(AppHost.texts(row).contains("Central (Exchange Square)"));
        String taxi = text(activity, R.id.p2p_taxi_text);
        // The taxi line begins with the fare and taxi type; the assertion message shows the whole
        // line if it differs.
        assertTrue(taxi, taxi.startsWith("Taxi fare about $148.6 (Urban taxi)"));

        // A leg opens its route.
        ((android.view.ViewGroup) row.findViewById(R.id.content_panel)).getChildAt(1).performClick();
        // Child 1 of the content panel belongs to the second leg, since the route it opens has
        // that leg's route_id.
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteDetailsActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(first.legs.get(1).route_id, route.getIntExtra("ROUTE_ID", 0));

        // Share asks the server for the text and offers it to a chooser.
        row.findViewById(R.id.button_share).performClick();
        // peekNextStartedActivity looks without removing, so the wait does not consume the chooser
        // that the next line takes.
        AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and the shared text sits in that
        // inner intent's EXTRA_TEXT.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Central to Sha Tin:\nCitybus 5B: Central (Exchange Square) to Causeway Bay"));
        Map<String, String> sent = AppHost.lastRequest("/api/user/generate_share_link");
        // The share request sends the leg count as the string 2.
        assertEquals("2", sent.get("num_legs"));
    }

    @Test
    public void noRouteFoundSaysSoAndCloses() {
        // These coordinates match no route in the server's answers, so the not-found dialog is
        // expected.
        Activity activity = Robolectric.buildActivity(P2PSearchResultActivity.class,
                results("Here", 22.5, 114.0, "There", 22.51, 114.01)).setup().get();
        AppHost.waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.p2p_not_found), AppHost.dialogMessage());
        // The positive button on the not-found dialog closes the results screen.
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFormScreenTakesItsEndFromTheCaller() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), P2PSearchActivity.class)
                .putExtra("END", "Museum of History").putExtra("END_LAT", 22.3017).putExtra("END_LNG", 114.1774);
        Activity activity = Robolectric.buildActivity(P2PSearchActivity.class, intent).setup().get();
        // The end field comes from the intent's END extra while the start stays empty.
        assertEquals("Museum of History", text(activity, R.id.p2p_end_text));
        assertEquals("", text(activity, R.id.p2p_start_text));
    }

    @Test
    public void goHomeAsksForAHomeFirstThenSearchesToIt() throws Exception {
        AppCompatActivity activity = LauncherTest.launch();
        // With no home saved, the go-home button asks first; its positive button leads to setting
        // one.
        activity.findViewById(R.id.fab_go_home).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, after which the start of
        // HomeLocationActivity is recorded.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent setHome = AppHost.nextStarted(activity);
        assertEquals(HomeLocationActivity.class.getName(), setHome.getComponent().getClassName());

        // The home is the map's centre, named by the geocoder, kept here and on the server.
        new UserPreferences(activity).setUserLocation(22.3817, 114.1887);
        HostGeocoder.fromLocation = List.of(HostGeocoder.address("Sha Tin Centre Street", 22.3817, 114.1887));
        final Activity home = Robolectric.buildActivity(HomeLocationActivity.class, setHome).setup().get();
        AppHost.waitFor(() -> StopsNearTest.mapText(home).startsWith("Map at 22.3817"));
        home.findViewById(R.id.map_search_button).performClick();
        // The success message is formatted with the geocoded address and its trailing space.
        AppHost.waitFor(() -> home.getString(R.string.set_home_location_successful, "Sha Tin Centre Street ").equals(AppHost.dialogMessage()));
        // The same address is saved in preferences and sent to the server.
        HomeLocation saved = new UserPreferences(activity).getHomeLocation();
        assertEquals("Sha Tin Centre Street ", saved.address);
        assertEquals("Sha Tin Centre Street ", AppHost.lastRequest("/api/user/update_address").get("address"));
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());

        // The user is then moved to Central so the journey's start differs from the home.
        new UserPreferences(activity).setUserLocation(22.2838, 114.1582);
        activity.findViewById(R.id.fab_go_home).performClick();
        // With a home saved, the button starts the results screen directly, from the current
        // location to the home.
        Intent journey = AppHost.nextStarted(activity);
        assertEquals(P2PSearchResultActivity.class.getName(), journey.getComponent().getClassName());
        assertEquals(22.2838, journey.getDoubleExtra("START_LAT", 0), 1e-9);
        assertEquals("Sha Tin Centre Street ", journey.getStringExtra("END"));
        assertEquals(22.3817, journey.getDoubleExtra("END_LAT", 0), 1e-9);
    }
}
