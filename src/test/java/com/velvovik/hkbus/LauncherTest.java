/*
 * Launches the app through the manifest's launcher intent and checks what the navigation drawer
 * shows and how pages behave when their server requests fail or answer late. launch() looks up the
 * launcher activity and builds it with Robolectric, page() reads the fragment in the content
 * frame, and choose() picks a drawer item and polls until that page's class is there. StubServer
 * shapes the answers: override makes an endpoint answer an error, and hold and release delay an
 * answer. Each test undoes what it set in a finally block, so the next test starts from normal
 * answers.
 */
package com.velvovik.hkbus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.velvovik.hkbus.view.home.FragmentNews;
import com.velvovik.hkbus.view.home.FragmentRoutes;
import com.velvovik.hkbus.view.home.FragmentStopSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class LauncherTest {

    /** The activity that the manifest's launcher intent starts. */
    static AppCompatActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the launch intent's component, so the test follows whichever
        // activity the manifest marks as launcher; asSubclass throws if that class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (AppCompatActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * Gives null while no fragment is in the content frame; callers test it with instanceof or
     * isInstance, which are false for null, so their waits keep polling.
     */
    static Fragment page(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Chooses a drawer page and waits until it is shown. */
    static void choose(AppCompatActivity activity, int item, Class<? extends Fragment> page) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // isInstance also accepts a subclass of the requested page.
        AppHost.waitFor(() -> page.isInstance(page(activity)));
    }

    @Test
    public void launcherShowsNewsThenTheDrawerPageChosen() throws Exception {
        final AppCompatActivity activity = launch();
        // News is the page the launcher opens on; the floating menu is visible there and gone on
        // the routes page.
        AppHost.waitFor(() -> page(activity) instanceof FragmentNews);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floating_action_menu).getVisibility());

        choose(activity, R.id.nav_routes, FragmentRoutes.class);
        assertEquals(View.GONE, activity.findViewById(R.id.floating_action_menu).getVisibility());

        // News chosen again lists the news again, from the first page.
        choose(activity, R.id.nav_main, FragmentNews.class);
        final ListView wall = activity.findViewById(R.id.news_wall);
        // At least one item with item_type 0 must be listed, so a list holding only ads does not
        // end the wait.
        AppHost.waitFor(() -> wall != null && NewsTest.newsCount(wall) > 0);
        assertEquals("Route 1A runs every 8 minutes", NewsTest.items(wall).get(0).title);
    }

    @Test
    public void aPageWhoseRequestFailsStopsLoadingAndSaysSo() throws Exception {
        // LinkedHashMap keeps the drawer pages in this order, and each path is also the assertion
        // message, so a failure names the page.
        Map<Integer, String> pages = new LinkedHashMap<>();
        pages.put(R.id.nav_main, "/api/home/get_news_with_ads");
        pages.put(R.id.nav_stops, "/api/search/stops");
        pages.put(R.id.nav_routes, "/api/route/get_companies");
        pages.put(R.id.nav_places, "/api/place/get_categories");
        for (Map.Entry<Integer, String> page : pages.entrySet()) {
            // Only this page's endpoint answers 503; for the news page the launch itself already
            // asks the failing endpoint.
            StubServer.override(page.getValue(), 503, "Service unavailable");
            try {
                // Counted before the launch so the wait needs a toast shown after it, not one left
                // from the previous page.
                int shown = ShadowToast.shownToastCount();
                AppCompatActivity activity = launch();
                ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(page.getKey(), 0);
                AppHost.waitFor(() -> ShadowToast.shownToastCount() > shown
                        && activity.getString(R.string.load_error).equals(ShadowToast.getTextOfLatestToast()));
                // A hidden progress bar shows that loading stopped after the failure.
                assertEquals(page.getValue(), View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
            } finally {
                // Reset in finally, so it is undone even when the wait or the assertion throws.
                StubServer.override(page.getValue(), 0, null);
            }
        }
    }

    @Test
    public void pagesLeftBeforeTheirAnswersOrLookupsEndDoNotFail() throws Exception {
        // No stops are near here, so the stops page's answer would give its not-found dialog.
        new com.velvovik.hkbus.utilities.UserPreferences(RuntimeEnvironment.getApplication()).setUserLocation(22.50, 114.00);
        // AsyncTask work is queued here and runs only at runAll, so the background lookups end
        // only after the pages were left.
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        // Both answers wait until released; releasing them only after the routes page is shown
        // makes them arrive after their pages were left.
        StubServer.hold("/api/home/get_news_with_ads");
        StubServer.hold("/api/search/stops");
        AppCompatActivity activity;
        try {
            activity = launch();
            choose(activity, R.id.nav_stops, FragmentStopSearch.class);
            choose(activity, R.id.nav_routes, FragmentRoutes.class);
        } finally {
            StubServer.release("/api/home/get_news_with_ads");
            StubServer.release("/api/search/stops");
        }
        // The news and stops answers and the stops page's address lookup end after their pages were left.
        lookups.runAll();
        final ListView companies = activity.findViewById(R.id.company_list);
        // The routes page still lists its three companies while the late answers are handled.
        AppHost.waitFor(() -> companies.getAdapter().getCount() == 3);
        // The test asserts nothing about the late answers; it passes as long as handling them
        // throws nothing.
        AppHost.settle(activity.getWindow().getDecorView());
    }
}
