/*
 * Persists saved destinations in private preferences under DESTINATIONS, each as five fields
 * joined by ";;", with destinations joined by "##". addDestination appends to the end,
 * loadDestinations parses the string back into Destination objects in stored order, and
 * removeDestination drops every entry with a matching id locally and then asks the server to
 * remove it.
 */
package com.velvovik.hkbus.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvovik.hkbus.object.Destination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DestinationStore {
    public static final String PREF_NAME = "HKBusDestinations";
    public static final String DESTINATIONS = "DESTINATIONS";

    public static final String EXTERNAL_SEPARATOR = "##";
    public static final String INTERNAL_SEPARATOR = ";;";

    public static final int ACTION_ADD = 1;
    public static final int ACTION_REMOVE = 2;

    Context context;
    SharedPreferences pref;

    public DestinationStore(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void addDestination(Destination dest) {
        String item = "";
        // Builds the stored record; for example, id 3, name Home, address "1 Road", lat 22.3 and
        // lng 114.1 give "3;;Home;;1 Road;;22.3;;114.1".
        item += Integer.toString(dest.id) + INTERNAL_SEPARATOR;
        item += dest.name + INTERNAL_SEPARATOR;
        item += dest.address + INTERNAL_SEPARATOR;
        item += Double.toString(dest.lat) + INTERNAL_SEPARATOR;
        item += Double.toString(dest.lng);

        //Save to local
        SharedPreferences.Editor editor = pref.edit();
        String routes_string = pref.getString(DESTINATIONS, "");
        String new_string;
        // There is no check for an existing id, so adding the same destination twice stores two
        // records and loading returns both.
        if (routes_string.compareTo("") != 0) {
            new_string = routes_string + EXTERNAL_SEPARATOR + item;
        } else {
            new_string = item;
        }

        editor.putString(DESTINATIONS, new_string);
        editor.commit();
    }

    public ArrayList<Destination> loadDestinations() {
        ArrayList<Destination> dests = new ArrayList<>();
        String routes_string = pref.getString(DESTINATIONS, "");

        if (routes_string.compareTo("") != 0) {
            // Neither separator contains regex metacharacters, so String.split matches them
            // literally.
            String[] items = routes_string.split(EXTERNAL_SEPARATOR);
            for (String entry : items) {
                String[] parts = entry.split(INTERNAL_SEPARATOR);
                Destination d = new Destination();
                d.id = Integer.parseInt(parts[0]);
                d.name = parts[1];
                d.address = parts[2];
                d.lat = Double.parseDouble(parts[3]);
                d.lng = Double.parseDouble(parts[4]);
                dests.add(d);
            }
        }

        return dests;
    }

    public void removeDestination(Destination dest) {
        SharedPreferences.Editor editor = pref.edit();
        String routes_string = pref.getString(DESTINATIONS, "");
        String new_string = "";

        if (routes_string.compareTo("") != 0) {
            String[] items = routes_string.split(EXTERNAL_SEPARATOR);
            for (String item : items) {
                String[] parts = item.split(INTERNAL_SEPARATOR);
                // Every record with this id is left out, so all duplicates from repeated adds are
                // removed.
                if (Integer.parseInt(parts[0]) != dest.id) {
                    if (new_string.compareTo("") == 0) {
                        new_string = item;
                    } else {
                        new_string += EXTERNAL_SEPARATOR + item;
                    }
                }
            }
        }

        editor.putString(DESTINATIONS, new_string);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // unlike the commit used by addDestination.
        editor.apply();

        //Remote update
        Map<String, String> params = new HashMap<>();
        // The local removal above happens whether or not this request later succeeds.
        params.put("destination_id", Integer.toString(dest.id));

        HttpGetRequest task = new HttpGetRequest(context, "http://api.transit.example/api/user/remove_destination", params);
        task.execute();
    }
}
