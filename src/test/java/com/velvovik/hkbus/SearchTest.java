/*
 * Checks the main search screen. Typed text brings suggestions that open a route or the stops near
 * a place, and submitted text either opens a journey search or only joins the history. A journey
 * query is split around 到, or around a leading 去 when there is no start. search() builds a fresh
 * screen on each call, and the last test uses this to read the saved history back. suggest() types
 * without submitting and waits until the expected suggestion heads the list before tapping it.
 */
package com.velvovik.hkbus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SearchView;

import com.velvovik.hkbus.object.SearchSuggestion;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.p2psearch.P2PSearchResultActivity;
import com.velvovik.hkbus.view.route.RouteDetailsActivity;
import com.velvovik.hkbus.view.search.MainSearchActivity;
import com.velvovik.hkbus.view.stop.StopsSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;

@RunWith(AppTestRunner.class)
public class SearchTest {

    static MainSearchActivity search() {
        return Robolectric.buildActivity(MainSearchActivity.class).setup().get();
    }

    /** Types the query and taps the first suggestion once it is the one expected. */
    static void suggest(MainSearchActivity activity, String query, String first) {
        final ListView list = activity.findViewById(R.id.suggest_list);
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery(query, false);
        // Typing without submitting makes only the suggestions react; waiting for the exact first
        // row rather than any row keeps a stale suggestion from an earlier query from being
        // tapped.
        AppHost.waitFor(() -> list.getAdapter().getCount() > 0
                && ((SearchSuggestion) list.getAdapter().getItem(0)).suggestion.equals(first));
        list.performItemClick(null, 0, 0);
    }

    @Test
    public void searchFromTheNewsPageOpensARouteOrTheStopsNearAPlace() throws Exception {
        AppCompatActivity home = LauncherTest.launch();
        // The launcher's page must be up before the search menu item is clicked.
        AppHost.waitFor(() -> LauncherTest.page(home) != null);
        shadowOf(home).clickMenuItem(R.id.action_search);
        assertEquals(MainSearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        MainSearchActivity activity = search();
        // "1" brings route 1A first, and its details open with id 101 and the English company
        // name.
        suggest(activity, "1", "1A");
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteDetailsActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(101, route.getIntExtra("ROUTE_ID", 0));
        assertEquals("Kowloon Motor Bus", route.getStringExtra("COMPANY_NAME"));

        // A place suggestion opens the stops search with the place's name and its coordinates,
        // 22.3193, 114.1694.
        suggest(activity, "mong", "Mong Kok (Nathan Road)");
        Intent place = shadowOf(activity).getNextStartedActivity();
        assertEquals(StopsSearchActivity.class.getName(), place.getComponent().getClassName());
        assertEquals("Mong Kok (Nathan Road)", place.getStringExtra("LOCATION"));
        assertEquals(22.3193, place.getDoubleExtra("LAT", 0), 1e-9);
        assertEquals(114.1694, place.getDoubleExtra("LNG", 0), 1e-9);
    }

    @Test
    public void aToBQueriesOpenJourneysAndEverySubmittedQueryIsKept() {
        MainSearchActivity activity = search();
        SearchView box = activity.findViewById(R.id.search_view);

        // Submitting "Central到Sha Tin" gives start Central and end Sha Tin; START_LAT must come
        // back as 0.0 rather than the -1 default, so the extra is present.
        box.setQuery("Central到Sha Tin", true);
        Intent journey = shadowOf(activity).getNextStartedActivity();
        assertEquals(P2PSearchResultActivity.class.getName(), journey.getComponent().getClassName());
        assertEquals("Central", journey.getStringExtra("START"));
        assertEquals(0.0, journey.getDoubleExtra("START_LAT", -1), 0);
        assertEquals("Sha Tin", journey.getStringExtra("END"));

        // No start: from the stored location.
        new UserPreferences(activity).setUserLocation(22.30, 114.17);
        // A leading 去 with no start uses the current location label and the stored latitude 22.30
        // as the start.
        box.setQuery("去Mong Kok", true);
        journey = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.current_location), journey.getStringExtra("START"));
        assertEquals(22.30, journey.getDoubleExtra("START_LAT", 0), 1e-9);
        assertEquals("Mong Kok", journey.getStringExtra("END"));

        // Neither a route nor A to B: nothing opens, but the query joins the history.
        box.setQuery("hello", true);
        // Plain text that is neither a route nor an A to B query starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A new screen lists the submitted queries newest first: hello, then the 去 query, then the
        // 到 query.
        List<String> chips = AppHost.texts(search().findViewById(R.id.history_list));
        assertEquals(List.of("hello", "去Mong Kok", "Central到Sha Tin"), chips);
    }
}
