/*
 * Drives the nearby-stops screens through Robolectric. Each test gives a location, waits for the
 * stop list to fill and then checks its rows and the intents a tap starts.
 * HostGeocoder.fromLocation is set before the screen that looks up an address is built, so the
 * location label shows that address. AppHost.waitFor polls until the asynchronous loads land.
 * Robolectric only records started activities, so each next screen is built by hand from the
 * captured intent, and map screens are read back through the text that begins with "Map at".
 */
package com.velvovik.hkbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.velvovik.hkbus.object.HKBusNearByStopsItem;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.home.FragmentStopSearch;
import com.velvovik.hkbus.view.route.MapSearchActivity;
import com.velvovik.hkbus.view.route.RouteDetailsActivity;
import com.velvovik.hkbus.view.stop.StopsMapActivity;
import com.velvovik.hkbus.view.stop.StopsSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(AppTestRunner.class)
public class StopsNearTest {

    /** The launcher's page 1, from the given stored location. */
    static AppCompatActivity stopsPage(double lat, double lng) throws Exception {
        // Stored before the launcher starts, so the stops page, once chosen, searches around this
        // point and not around an earlier stored one.
        new UserPreferences(RuntimeEnvironment.getApplication()).setUserLocation(lat, lng);
        AppCompatActivity activity = LauncherTest.launch();
        // The same activity is returned after the switch, so callers look up the stop list and the
        // map button in its views.
        LauncherTest.choose(activity, R.id.nav_stops, FragmentStopSearch.class);
        return activity;
    }

    static HKBusNearByStopsItem item(ListView list, int position) {
        // Rows are the adapter's model objects, so tests check stop and route fields directly
        // rather than the drawn text.
        return (HKBusNearByStopsItem) list.getAdapter().getItem(position);
    }

    static String mapText(Activity activity) {
        // Scans every text in the window's view tree. An empty result only means the map text is
        // not there yet, which is why callers wait on contains or startsWith instead of asserting
        // once.
        for (String text : AppHost.texts(activity.getWindow().getDecorView())) {
            if (text.startsWith("Map at")) {
                return text;
            }
        }
        return "";
    }

    @Test
    public void stopsNearTheStoredLocationOpenTheirMapAndRoutes() throws Exception {
        // The address answer must be set before the page opens, or the label would never come to
        // start with Salisbury.
        HostGeocoder.fromLocation = List.of(HostGeocoder.address("Salisbury Road, Tsim Sha Tsui", 22.2940, 114.1690));
        AppCompatActivity activity = stopsPage(22.2940, 114.1690);
        final ListView list = activity.findViewById(R.id.stop_list);
        // The stop list and the location label load separately and either may arrive first, so
        // each gets its own wait.
        AppHost.waitFor(() -> list.getAdapter().getCount() > 0);
        AppHost.waitFor(() -> ((TextView) activity.findViewById(R.id.location_name)).getText().toString().startsWith("Salisbury"));

        // Row 0 is the nearest stop and row 1 the first route leaving it, 1A, the same order
        // StubServerTest checks for this point.
        assertEquals("Tsim Sha Tsui Star Ferry", item(list, 0).stop);
        assertEquals("1A", item(list, 1).route_name);
        // getView draws row 0 through the adapter, so this checks that the row layout shows the
        // stop name, not only the model.
        assertEquals("Tsim Sha Tsui Star Ferry", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.stop_name)).getText());

        // A stop row opens its map, while the route row below opens route details, so the click
        // handler must tell the two kinds apart.
        list.performItemClick(null, 0, 0);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(StopsMapActivity.class.getName(), map.getComponent().getClassName());
        // Building the map screen from the recorded intent proves its extras are enough to place
        // the camera and the markers.
        final Activity mapScreen = Robolectric.buildActivity(StopsMapActivity.class, map).setup().get();
        AppHost.waitFor(() -> mapText(mapScreen).contains("Tsim Sha Tsui Star Ferry"));
        // The searched point appears with the nearby_search_location text and its coordinates:
        // 22.2940 and 114.1690 show as 22.294 and 114.169.
        assertTrue(mapText(mapScreen).contains(activity.getString(R.string.nearby_search_location) + " (22.294, 114.169)"));
        assertTrue(mapText(mapScreen).startsWith("Map at 22.294, 114.169"));

        list.performItemClick(null, 1, 1);
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteDetailsActivity.class.getName(), route.getComponent().getClassName());
        // Defaulting to 0 makes a missing ROUTE_ID extra fail the check instead of passing by
        // chance.
        assertEquals(101, route.getIntExtra("ROUTE_ID", 0));
    }

    @Test
    public void aPointPickedOnTheMapComesBackAndIsSearched() throws Exception {
        AppCompatActivity activity = stopsPage(22.2940, 114.1690);
        activity.findViewById(R.id.show_map_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapSearchActivity.class.getName(), pick.getComponent().getClassName());

        // Set before the picker is built and its button pressed, so the address found for the
        // picked point is the Mong Kok one.
        HostGeocoder.fromLocation = List.of(HostGeocoder.address("Nathan Road, Mong Kok", 22.3193, 114.1694));
        final Activity picker = Robolectric.buildActivity(MapSearchActivity.class, pick).setup().get();
        final MapView map = picker.findViewById(R.id.map);
        // The picker's camera first shows the page's stored point, so the move below is a real
        // change of place.
        AppHost.waitFor(() -> mapText(picker).startsWith("Map at 22.294"));
        // The test relies on the search button taking the camera's target, here Mong Kok at zoom
        // 15, as the picked point.
        map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22.3193, 114.1694), 15));
        ((Button) picker.findViewById(R.id.map_search_button)).performClick();
        AppHost.waitFor(picker::isFinishing);

        // Robolectric does not pass results between activities, so the picker's result intent is
        // handed to the stops page as the answer to the pick request.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        final ListView list = activity.findViewById(R.id.stop_list);
        // The list may still hold the first point's stops for a moment, so the wait also needs row
        // 0 to be the Mong Kok stop.
        AppHost.waitFor(() -> list.getAdapter().getCount() > 0 && "Mong Kok (Nathan Road)".equals(item(list, 0).stop));
        // The exact label is checked, trailing space included.
        assertEquals("Nathan Road, Mong Kok ", ((TextView) activity.findViewById(R.id.location_name)).getText().toString());
    }

    @Test
    public void noStopsNearGivesTheNotFoundMessage() throws Exception {
        // 22.50, 114.00 is far from every stop, so the search answers an empty list, as
        // StubServerTest also checks for 22.5, 114.0.
        stopsPage(22.50, 114.00);
        // The not-found message comes as an alert dialog only after the asynchronous search, hence
        // the wait.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nearby_not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aSearchedPlaceShowsTheStopsNearIt() {
        // A place picked by name arrives as the LOCATION, LAT and LNG extras, and the label shows
        // the LOCATION text exactly as given.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopsSearchActivity.class)
                .putExtra("LOCATION", "Mong Kok (Nathan Road)").putExtra("LAT", 22.3193).putExtra("LNG", 114.1694);
        Activity activity = Robolectric.buildActivity(StopsSearchActivity.class, intent).setup().get();
        final ListView list = activity.findViewById(R.id.stop_list);
        AppHost.waitFor(() -> list != null && list.getAdapter().getCount() > 0);
        assertEquals("Mong Kok (Nathan Road)", ((TextView) activity.findViewById(R.id.location_name)).getText());
        assertEquals("Mong Kok (Nathan Road)", item(list, 0).stop);
    }
}
