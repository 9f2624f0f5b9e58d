/*
 * Drives the older home activity, MainActivity, whose left and right menus slide out, and checks
 * page switching, news paging, favourites, back presses and ads. open() builds MainActivity and
 * waits until the news lists its first answer; page() reads the fragment in the content frame, as
 * the launcher tests do. storeApp() binds a billing service under the Play Store's billing
 * component, and PaidStore answers purchases with the ads-free item, so the last test can see the
 * ads status change with the store's answer. Preferences, flags and favourites are set before
 * open() where the home reads them on start.
 */
package com.velvovik.hkbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingService;
import com.velvovik.hkbus.objects.HKBusNewsItem;
import com.velvovik.hkbus.object.Destination;
import com.velvovik.hkbus.utilities.AppAdTracker;
import com.velvovik.hkbus.utilities.DestinationStore;
import com.velvovik.hkbus.utilities.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class OldHomeTest {

    /** The Play Store's billing service as a test sets it: the ads-free item bought. */
    static class PaidStore extends PlayStoreBillingService {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
            // One purchased item, the ads-free one, under the key Play billing uses for owned item
            // ids.
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(List.of("hkbus_ads_free")));
            return answer;
        }
    }

    /**
     * Binds to the Play Store's billing component reach the given service; calling it again
     * replaces the service for activities opened afterwards, as the ads test does.
     */
    static void storeApp(PlayStoreBillingService service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
    }

    static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        listedNews(activity);
        return activity;
    }

    /** The news page's list once its first answer is listed. */
    static ListView listedNews(MainActivity activity) {
        final ListView news = activity.findViewById(R.id.news_wall);
        // More than one row is needed because a lone row can be the loading footer, not news.
        AppHost.waitFor(() -> news.getAdapter() != null && news.getAdapter().getCount() > 1);
        return news;
    }

    static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void theOldHomeSlidesOutItsMenusAndSwitchesPages() {
        Application app = RuntimeEnvironment.getApplication();
        // An ad app tapped earlier and installed since is reported once the home opens.
        new AppAdTracker(app).setFlag("flytaxi", "http://transit-app.example/app/flytaxi");
        PackageInfo flytaxi = new PackageInfo();
        flytaxi.packageName = "com.flytaxi.customer";
        shadowOf(app.getPackageManager()).installPackage(flytaxi);

        final MainActivity activity = open();
        View left = activity.findViewById(R.id.menu_left_content);
        View right = activity.findViewById(R.id.menu_right_content);
        assertEquals(View.GONE, left.getVisibility());

        activity.findViewById(R.id.button_left_menu).performClick();
        assertEquals(View.VISIBLE, left.getVisibility());
        ListView sections = activity.findViewById(R.id.left_menu);
        // Row 2 of the left menu is the routes section; tapping it also closes the menu.
        assertEquals(app.getString(R.string.menu_routes), AppHost.rows(sections).get(2));
        sections.performItemClick(null, 2, 2);
        AppHost.waitFor(() -> page(activity) instanceof FragmentRoutes);
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(app.getString(R.string.menu_routes), ((TextView) activity.findViewById(R.id.title)).getText());
        final ListView companies = activity.findViewById(R.id.company_list);
        // Three companies listed shows the routes page got its server answer.
        AppHost.waitFor(() -> companies.getAdapter().getCount() == 3);

        activity.findViewById(R.id.button_right_menu).performClick();
        assertEquals(View.VISIBLE, right.getVisibility());

        // GCM registration sent the id the stand-in handed out; the installed ad app was reported.
        AppHost.waitFor(() -> AppHost.lastRequest("/api/report/report_installed") != null);
        assertEquals("flytaxi", AppHost.lastRequest("/api/report/report_installed").get("app"));
        assertTrue(AppHost.lastRequest("/api/user/update_device_token").get("device_token").startsWith("gcm-"));
        // The registration request went over https.
        assertEquals("https", AppHost.lastRequest("/api/user/update_device_token").get("_scheme"));
        // No flags are left after the installed app was reported.
        assertEquals(null, new AppAdTracker(app).getFlags());
    }

    @Test
    public void theOldHomesNewsShowsTheNextPageWhenScrolledToTheEndAndTheFirstWhenShownAgain() {
        final MainActivity activity = open();
        final ListView news = listedNews(activity);
        // A tap on the loading footer opens nothing.
        news.performItemClick(null, news.getAdapter().getCount() - 1, 0);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Selecting the last row, the loading footer, makes the list ask for its next page.
        news.setSelection(news.getAdapter().getCount() - 1);
        // Seven news and the loading footer.
        AppHost.waitFor(() -> news.getAdapter().getCount() == 8);
        assertEquals("Route 1A runs every 8 minutes", ((HKBusNewsItem) news.getAdapter().getItem(0)).title);
        assertEquals("Fare update", ((HKBusNewsItem) news.getAdapter().getItem(6)).title);
        // The second page was asked from offset 5, after the first five news.
        assertEquals("5", AppHost.lastRequest("/api/home/get_news_with_ads").get("offset"));

        // Settings, then back: the news page lists from its first row again.
        ((ListView) activity.findViewById(R.id.left_menu)).performItemClick(null, 7, 7);
        AppHost.waitFor(() -> page(activity) instanceof FragmentSettings);
        // Taken before back so index asked points at the first news request made after back.
        int asked = stubserver.StubServer.requests("/api/home/get_news_with_ads").size();
        activity.onBackPressed();
        AppHost.waitFor(() -> page(activity) instanceof FragmentNews);
        ListView shown = listedNews(activity);
        assertEquals("Route 1A runs every 8 minutes", ((HKBusNewsItem) shown.getAdapter().getItem(0)).title);
        // The list asks for its next page once the first is in, so the first request after back is checked.
        assertEquals("0", stubserver.StubServer.requests("/api/home/get_news_with_ads").get(asked).get("offset"));
    }

    @Test
    public void theRightMenuListsAFavouriteLikedInTheProgramAndALongPressRemovesIt() {
        // The favourite is liked through the route details before the home opens, so the right
        // menu lists it on start.
        RoutesTest.liked(RoutesTest.details(103, "170", "Causeway Bay (Yee Wo Street)", "Sha Tin Central"));

        MainActivity activity = open();
        activity.findViewById(R.id.button_right_menu).performClick();
        ListView favourites = activity.findViewById(R.id.favourite_list);
        assertEquals(View.VISIBLE, favourites.getVisibility());
        // A favourite row shows the route number, then its two ends.
        assertEquals(List.of("170", "Causeway Bay (Yee Wo Street)", "Sha Tin Central"), AppHost.rows(favourites));
        assertEquals("170", AppHost.rows(activity.findViewById(R.id.record_list)).get(0));

        // The long press is consumed, so it does not also open the route.
        assertTrue(favourites.getOnItemLongClickListener().onItemLongClick(favourites, null, 0, 0));
        // Confirms the removal in the dialog the long press opened; the list then hides and the
        // empty message shows.
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, favourites.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.favourite_empty_message).getVisibility());
        // Waits for the removal sent to the server for route 103, not for an earlier request.
        AppHost.waitFor(() -> AppHost.lastRequest("/api/user/remove_favourite_route") != null
                && "103".equals(AppHost.lastRequest("/api/user/remove_favourite_route").get("route_id")));

        // So is a destination's, on the destinations page.
        Destination office = new Destination();
        office.name = "Office";
        office.address = "Nathan Road 700";
        new DestinationStore(activity).addDestination(office);
        // Index 4 opens the destinations page, which lists the destination just stored.
        activity.switchFragment(4);
        AppHost.waitFor(() -> page(activity) instanceof FragmentDestinations);
        ListView destinations = activity.findViewById(R.id.destination_list);
        assertTrue(destinations.getOnItemLongClickListener().onItemLongClick(destinations, null, 0, 0));
    }

    @Test
    public void backRightAfterAPageIsChosenGoesBackToTheNews() {
        // No stops are near here, so the stops page left at once would answer with its dialog.
        new UserPreferences(RuntimeEnvironment.getApplication()).setUserLocation(22.50, 114.00);
        final MainActivity activity = open();
        // Background work waits, so only what runs on the UI thread has run when back is pressed.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        activity.findViewById(R.id.button_left_menu).performClick();
        ((ListView) activity.findViewById(R.id.left_menu)).performItemClick(null, 1, 1);
        // Runs only the UI-thread part of choosing the page, then back is pressed at once, before
        // any background result.
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        // Runs the held background work after the page was left, then idles the main looper so its
        // results reach the UI thread.
        background.runAll();
        ShadowLooper.idleMainLooper();
        assertTrue(page(activity) instanceof FragmentNews);
        // No not-found dialog appeared from the stops page that was left.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void adsShowWhileUnpaidAndGoOnceTheStoreSaysTheyWereBought() {
        storeApp(new PlayStoreBillingService());
        final MainActivity unpaid = open();
        final UserPreferences pref = new UserPreferences(unpaid);
        // The unpaid store leads the preferences to status 102, and the ad layout is shown.
        AppHost.waitFor(() -> pref.getAdsStatus() == 102);
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.ad_layout).getVisibility());
        // Index 7 is the settings page, as in the left menu.
        unpaid.switchFragment(7);
        AppHost.waitFor(() -> page(unpaid) instanceof FragmentSettings);
        assertEquals(unpaid.getString(R.string.settings_ads_free), ((TextView) unpaid.findViewById(R.id.settings_ads_free)).getText());

        // Reset before the second open so the wait for 101 reflects the paid store's answer, not
        // the value left from the unpaid one.
        pref.setAdsStatus(100);
        storeApp(new PaidStore());
        final MainActivity paid = open();
        AppHost.waitFor(() -> pref.getAdsStatus() == 101);
        assertEquals(View.GONE, paid.findViewById(R.id.ad_layout).getVisibility());
        paid.switchFragment(7);
        AppHost.waitFor(() -> page(paid) instanceof FragmentSettings);
        // With the purchase found, settings show the paid text and the ad layout is gone.
        assertEquals(paid.getString(R.string.settings_ads_free_paid), ((TextView) paid.findViewById(R.id.settings_ads_free)).getText());
    }
}
