/*
 * Checks the news wall on the launch page: paging through the server's news, ads placed among the
 * items and under the page, and what tapping a news item or an app ad opens and reports. items()
 * collects the HKBusNewsItem entries from the list's adapter, and newsCount() keeps those with
 * item_type 0, the plain news, out of those entries. The tests wait for all seven news, then read
 * StubServer's recorded requests for the offsets asked and AppHost.lastRequest for the click
 * report.
 */
package com.velvovik.hkbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvovik.hkbus.object.HKBusNewsItem;
import com.velvovik.hkbus.utilities.AppAdTracker;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class NewsTest {

    static List<HKBusNewsItem> items(ListView wall) {
        List<HKBusNewsItem> items = new ArrayList<>();
        ListAdapter adapter = wall.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows of other classes are skipped, so the list stays in adapter order with only news
            // and ad entries.
            if (adapter.getItem(i) instanceof HKBusNewsItem) {
                items.add((HKBusNewsItem) adapter.getItem(i));
            }
        }
        return items;
    }

    static int newsCount(ListView wall) {
        int count = 0;
        for (HKBusNewsItem item : items(wall)) {
            // Ad cards have item_type 1 and are left out, so the count is seven even with an ad
            // placed among the news.
            count += item.item_type == 0 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void newsPageListsEveryPageOfTheServersNewsWithItsAds() throws Exception {
        AppCompatActivity activity = LauncherTest.launch();
        final ListView wall = activity.findViewById(R.id.news_wall);
        // Seven items in pages of five: the end of the first page asks for the next one.
        AppHost.waitFor(() -> wall != null && newsCount(wall) == 7);
        List<Map<String, String>> asked = StubServer.requests("/api/home/get_news_with_ads");
        // The last request asked from offset 5, the item after the first page of five.
        assertEquals("5", asked.get(asked.size() - 1).get("offset"));

        List<HKBusNewsItem> items = items(wall);
        assertEquals("Route 1A runs every 8 minutes", items.get(0).title);
        // The server allows ads: a native ad card at position 2 and the banner below the page.
        assertEquals(1, items.get(2).item_type);
        // One child in the ad layout is the banner below the page.
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.ad_layout)).getChildCount());

        // A text item shows its HTML content; an image item shows its image instead.
        View text = wall.getAdapter().getView(0, null, wall);
        assertEquals(View.VISIBLE, text.findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, text.findViewById(R.id.image).getVisibility());
        View image = wall.getAdapter().getView(1, null, wall);
        assertEquals(View.GONE, image.findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, image.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void tappingNewsOpensItsUrlAndAnAppAdIsReportedAndTracked() throws Exception {
        AppCompatActivity activity = LauncherTest.launch();
        final ListView wall = activity.findViewById(R.id.news_wall);
        AppHost.waitFor(() -> wall != null && newsCount(wall) == 7);

        // Position 0 is the first news item, whose URL opens in a view intent; no row view is
        // passed.
        wall.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://hkbus.example/news/1", opened.getDataString());

        List<HKBusNewsItem> items = items(wall);
        int ad = 0;
        // Walks to the first app ad in the list; with none listed it runs past the end and throws.
        while (!items.get(ad).is_app_ad) {
            ad++;
        }
        wall.performItemClick(null, ad, ad);
        // No app takes the link and the app is not installed: its store page opens.
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.flytaxi", opened.getDataString());
        // The flag stays under the app's name after the tap, so a later install of that app can be
        // recognised.
        assertTrue(new AppAdTracker(activity).isFlagSet("FlyTaxi"));
        // lastRequest is read twice because it is null until the report arrives, and only a report
        // for the news page ends the wait.
        AppHost.waitFor(() -> AppHost.lastRequest("/api/report/report_click") != null
                && "news".equals(AppHost.lastRequest("/api/report/report_click").get("page")));
        Map<String, String> report = AppHost.lastRequest("/api/report/report_click");
        assertEquals("FlyTaxi", report.get("app"));
        // "0" because no package for the app was installed in this test.
        assertEquals("0", report.get("installed"));
        assertEquals("news", report.get("page"));
        assertNotNull(report.get("uuid"));
    }
}
