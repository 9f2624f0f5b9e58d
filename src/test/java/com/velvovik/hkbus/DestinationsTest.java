/*
 * Drives the destinations page through LauncherTest. It adds two destinations through
 * DestinationAddActivity, then checks what DestinationStore kept, what the server was sent, the
 * list drawn on a freshly launched page, the journey search that a tap starts, and the removal
 * that a long press asks for. The user location and the geocoder's answer are set first, so every
 * new destination gets the same point and address. Both add calls reuse one intent. Later
 * assertions depend on their order: the named destination is entry 0 and the blank-named one is
 * entry 1.
 */
package com.velvovik.hkbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velvovik.hkbus.object.Destination;
import com.velvovik.hkbus.utilities.DestinationStore;
import com.velvovik.hkbus.utilities.UserPreferences;
import com.velvovik.hkbus.view.DestinationAddActivity;
import com.velvovik.hkbus.view.home.FragmentDestinations;
import com.velvovik.hkbus.view.p2psearch.P2PSearchResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(AppTestRunner.class)
public class DestinationsTest {

    /**
     * Launches the home screen anew on each call and switches to the destinations fragment, so a
     * second call shows what was stored in the meantime.
     */
    static AppCompatActivity page() throws Exception {
        AppCompatActivity activity = LauncherTest.launch();
        LauncherTest.choose(activity, R.id.nav_destinations, FragmentDestinations.class);
        return activity;
    }

    /** Adds a destination at the map's centre, named as typed in the naming dialog. */
    static void add(Intent open, String typed) {
        final Activity add = Robolectric.buildActivity(DestinationAddActivity.class, open).setup().get();
        // Waits until the map reports the centre taken from the saved user location before
        // confirming it.
        AppHost.waitFor(() -> StopsNearTest.mapText(add).startsWith("Map at 22.3193"));
        add.findViewById(R.id.map_search_button).performClick();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.destination_name) != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.destination_name)).setText(typed);
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Waiting for the add screen to finish keeps the next add from starting while this one is
        // still open.
        AppHost.waitFor(add::isFinishing);
    }

    @Test
    public void destinationsAreAddedOpenedAndRemoved() throws Exception {
        // The same point as the geocoder's address, so each destination added at the map's centre
        // gets that address.
        new UserPreferences(RuntimeEnvironment.getApplication()).setUserLocation(22.3193, 114.1694);
        HostGeocoder.fromLocation = List.of(HostGeocoder.address("Nathan Road 700", 22.3193, 114.1694));
        AppCompatActivity activity = page();
        // Nothing is stored yet, so the guide is shown and the list is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.destination_guide).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.destination_list).getVisibility());

        activity.findViewById(R.id.button_add).performClick();
        Intent open = AppHost.nextStarted(activity);
        assertEquals(DestinationAddActivity.class.getName(), open.getComponent().getClassName());
        add(open, "Office");
        // A blank name takes the address.
        add(open, "   ");
        List<Destination> saved = new DestinationStore(activity).loadDestinations();
        assertEquals("Office", saved.get(0).name);
        // The trailing space is part of the name both as stored and as sent.
        assertEquals("Nathan Road 700 ", saved.get(1).name);
        // Each is stored under the id the server handed out for it.
        assertTrue(saved.get(0).id > 0 && saved.get(1).id > saved.get(0).id);
        assertEquals("Nathan Road 700 ", AppHost.lastRequest("/api/user/add_destination").get("name"));

        AppCompatActivity again = page();
        final ListView list = again.findViewById(R.id.destination_list);
        assertEquals(View.GONE, again.findViewById(R.id.destination_guide).getVisibility());
        // Four texts for two rows: each row shows its name and then its address, and the second
        // row's name is its address.
        assertEquals(List.of("Office", "Nathan Road 700 ", "Nathan Road 700 ", "Nathan Road 700 "), AppHost.texts(list));

        // A new position, set just before the tap, so the journey's start latitude shows that the
        // position is read when the row is tapped.
        new UserPreferences(again).setUserLocation(22.2838, 114.1582);
        list.performItemClick(null, 0, 0);
        Intent journey = AppHost.nextStarted(again);
        assertEquals(P2PSearchResultActivity.class.getName(), journey.getComponent().getClassName());
        assertEquals(22.2838, journey.getDoubleExtra("START_LAT", 0), 1e-9);
        assertEquals("Nathan Road 700 ", journey.getStringExtra("END"));
        assertEquals(22.3193, journey.getDoubleExtra("END_LAT", 0), 1e-9);

        // A long press on row 0, the Office entry; the confirmation shows its name in brackets.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertTrue(AppHost.dialogMessage().contains("(Office)"));
        AppHost.tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Removal from the store is checked at once. The server call is only waited for, and it is
        // matched by the removed entry's id.
        assertEquals(1, new DestinationStore(again).loadDestinations().size());
        AppHost.waitFor(() -> AppHost.lastRequest("/api/user/remove_destination") != null
                && String.valueOf(saved.get(0).id).equals(AppHost.lastRequest("/api/user/remove_destination").get("destination_id")));
    }
}
