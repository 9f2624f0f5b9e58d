/*
 * Checks the places screens: categories from the launcher's places page, the place list for a
 * category, the details page rendered into a WebView, and the route choices offered from that
 * page. Server answers come from stubserver.StubServer, whose per-path overrides one test sets to
 * failures and resets in a finally block. routesTo and details supply the details screen used by
 * the route-choice test, and rowOrientation tells which row template a list used.
 */
package com.velvovik.hkbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.hkbus.object.Place;
import com.velvovik.hkbus.object.PlaceCategory;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.home.FragmentPlace;
import com.velvovik.hkbus.view.p2psearch.P2PSearchActivity;
import com.velvovik.hkbus.view.p2psearch.P2PSearchResultActivity;
import com.velvovik.hkbus.view.place.PlaceDetailsActivity;
import com.velvovik.hkbus.view.place.PlaceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class PlacesTest {

    /** Opens the place's details, lets its page finish loading and taps the routes button's choice. */
    static Activity routesTo(Intent details, int choice) {
        // The screen is built afresh on every call, so each choice starts from a newly loaded
        // page.
        final Activity activity = Robolectric.buildActivity(PlaceDetailsActivity.class, details).setup().get();
        final WebView page = activity.findViewById(R.id.web_view);
        AppHost.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        // The host's WebView reports the page as loaded.
        shadowOf(page).getWebViewClient().onPageFinished(page, "");
        // The routes button must be visible once the page has finished, before it is clicked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_routes).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_routes).getVisibility());
        activity.findViewById(R.id.button_routes).performClick();
        // The choice is the item index in the routes dialog: the route-choice test uses 0 for
        // here, 1 for home and 2 for the form.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        return activity;
    }

    static Intent details() {
        // Item u1 in category 2 is the museum whose coordinates and title the route-choice test
        // expects.
        return new Intent(RuntimeEnvironment.getApplication(), PlaceDetailsActivity.class)
                .putExtra("ITEM_ID", "u1").putExtra("TITLE", "Museum of History").putExtra("CATEGORY_ID", 2);
    }

    /** The orientation of a row's root: template 1 is a horizontal row, template 2 a vertical card. */
    static int rowOrientation(ListView list) {
        // Row 0 is drawn with no recycled view, and its root is cast to LinearLayout to read the
        // orientation.
        return ((LinearLayout) list.getAdapter().getView(0, null, list)).getOrientation();
    }

    @Test
    public void categoriesListTheirPlacesNearestFirstAndAPlaceShowsItsPage() throws Exception {
        // The stored location is the point the places are ordered from.
        new UserPreferences(RuntimeEnvironment.getApplication()).setUserLocation(22.2800, 114.1840);
        AppCompatActivity home = LauncherTest.launch();
        LauncherTest.choose(home, R.id.nav_places, FragmentPlace.class);
        final ListView categories = home.findViewById(R.id.place_list);
        // Two categories arrive, and the first has an http image URL.
        AppHost.waitFor(() -> categories.getAdapter().getCount() == 2);
        assertTrue(((PlaceCategory) categories.getAdapter().getItem(0)).image.startsWith("http://"));
        categories.performItemClick(null, 0, 0);
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(PlaceListActivity.class.getName(), list.getComponent().getClassName());
        // Tapping the first category opens the list with CATEGORY_ID 1.
        assertEquals(1, list.getIntExtra("CATEGORY_ID", 0));

        Activity places = Robolectric.buildActivity(PlaceListActivity.class, list).setup().get();
        assertEquals("Shopping malls", ((TextView) places.findViewById(R.id.title)).getText());
        final ListView items = places.findViewById(R.id.place_list);
        AppHost.waitFor(() -> items.getAdapter().getCount() == 2);
        // The nearest place comes first and the rows use the horizontal template.
        assertEquals("Causeway Plaza", ((Place) items.getAdapter().getItem(0)).title);
        assertEquals(LinearLayout.HORIZONTAL, rowOrientation(items));
        // The second place's row opens details for item m1.
        items.performItemClick(null, 1, 1);
        Intent details = shadowOf(places).getNextStartedActivity();
        assertEquals("m1", details.getStringExtra("ITEM_ID"));

        Activity page = Robolectric.buildActivity(PlaceDetailsActivity.class, details).setup().get();
        final WebView web = page.findViewById(R.id.web_view);
        AppHost.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // The details HTML includes the place name as a heading.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Harbour Mall</h2>"));
    }

    @Test
    public void aPlacesListOrPageThatFailsToLoadStopsTheSpinnerAndSaysSo() throws Exception {
        // Both place endpoints answer 503 for this test, so the list and the details page each
        // fail to load.
        stubserver.StubServer.override("/api/place/get_category_items", 503, "Service unavailable");
        stubserver.StubServer.override("/api/place/get_item_details", 503, "Service unavailable");
        try {
            Intent museums = new Intent(RuntimeEnvironment.getApplication(), PlaceListActivity.class)
                    .putExtra("TITLE", "Museums").putExtra("CATEGORY_ID", 2);
            for (Intent screen : new Intent[]{museums, details()}) {
                // Toasts are reset so the load error from the previous screen is not counted.
                org.robolectric.shadows.ShadowToast.reset();
                // The activity class is taken from the intent's component, letting one loop build
                // both screen types.
                Activity page = Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup().get();
                AppHost.waitFor(() -> page.getString(R.string.load_error).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
                // After the failure the progress bar is gone, not left spinning.
                assertEquals(View.GONE, page.findViewById(R.id.progress_bar).getVisibility());
            }
        } finally {
            // The finally block runs even if an assertion fails, so the overrides are replaced
            // before other tests.
            stubserver.StubServer.override("/api/place/get_category_items", 0, null);
            stubserver.StubServer.override("/api/place/get_item_details", 0, null);
        }
    }

    @Test
    public void aCategoryWhoseAnswerNamesTemplateTwoDrawsItsRowsWithIt() {
        Intent museums = new Intent(RuntimeEnvironment.getApplication(), PlaceListActivity.class)
                .putExtra("TITLE", "Museums").putExtra("CATEGORY_ID", 2);
        Activity places = Robolectric.buildActivity(PlaceListActivity.class, museums).setup().get();
        final ListView items = places.findViewById(R.id.place_list);
        AppHost.waitFor(() -> items.getAdapter().getCount() == 2);
        // Category 2 answers with template 2, so its rows are vertical cards.
        assertEquals(LinearLayout.VERTICAL, rowOrientation(items));
    }

    @Test
    public void routesToAPlaceStartHereAtHomeOrOnTheForm() {
        UserPreferences pref = new UserPreferences(RuntimeEnvironment.getApplication());
        pref.setUserLocation(22.3193, 114.1694);
        // With a stored location, choice 0 starts the journey from here.
        Activity here = routesTo(details(), 0);
        Intent journey = shadowOf(here).getNextStartedActivity();
        assertEquals(P2PSearchResultActivity.class.getName(), journey.getComponent().getClassName());
        assertEquals(22.3193, journey.getDoubleExtra("START_LAT", 0), 1e-9);
        assertEquals("Museum of History", journey.getStringExtra("END"));
        // The end comes from the place: its title as the name and its coordinates.
        assertEquals(22.3017, journey.getDoubleExtra("END_LAT", 0), 1e-9);

        // No home saved: the code's message, and no search.
        Activity noHome = routesTo(details(), 1);
        assertEquals(noHome.getString(R.string.place_no_home_location_error), AppHost.dialogMessage());
        assertEquals(null, shadowOf(noHome).getNextStartedActivity());

        // Once a home is saved, choice 1 starts from it.
        pref.setHomeLocation("Sha Tin", 22.3817, 114.1887);
        Activity home = routesTo(details(), 1);
        assertEquals(22.3817, shadowOf(home).getNextStartedActivity().getDoubleExtra("START_LAT", 0), 1e-9);

        // Choice 2 opens the form with the place's name and coordinates as its end.
        Activity other = routesTo(details(), 2);
        Intent form = shadowOf(other).getNextStartedActivity();
        assertEquals(P2PSearchActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("Museum of History", form.getStringExtra("END"));
        assertEquals(114.1774, form.getDoubleExtra("END_LNG", 0), 1e-9);
    }
}
