/*
 * Keeps a most-recent-first list of viewed routes in private preferences under the HISTORY key,
 * with each route stored as six ";"-joined fields and routes joined by "##". addBrowseHistory
 * moves the given route to the front and trims the list, loadBrowseHistory parses the string back
 * into HKBusRoute objects, and clearHistory empties it.
 */
package com.velvovik.hkbus.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvovik.hkbus.object.HKBusRoute;

import java.util.ArrayList;

public class BrowseHistory {
    public static final String PREF_NAME = "HKBusBrowseHistory";

    Context context;

    public BrowseHistory(Context context) {
        this.context = context;
    }

    public void addBrowseHistory(HKBusRoute route) {
        SharedPreferences user_pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user_pref.edit();
        String history_string = user_pref.getString("HISTORY", "");
        String new_string = "";

        // Copies the older entries and skips any with the same route_id, so the new entry replaces
        // it; for example, stored ids 5, 7, 9 plus route 7 give 7, 5, 9.
        if (history_string.compareTo("") != 0) {
            String[] items = history_string.split("##");
            int cnt = 0;

            for (int i=0; i<items.length; i++) {
                String[] parts = items[i].split(";");
                if (Integer.parseInt(parts[0]) != route.route_id) {
                    if (new_string.compareTo("") == 0) {
                        new_string = items[i];
                    } else {
                        new_string += "##" + items[i];
                    }

                    cnt++;

                    if (cnt == 9) { //Keep at most 9 previous entries
                        break;
                    }
                }
            }
        }

        String item = "";
        item += Integer.toString(route.route_id) + ";";
        item += route.route_name + ";";
        item += route.company_name + ";";
        item += route.company_code + ";";
        item += route.start + ";";
        item += route.end;

        // With no older entries this stores "item##", and String.split drops the trailing empty
        // string, so loading still yields one route. At most ten routes are kept: the new one plus
        // nine copied ones.
        history_string = item + "##" + new_string;
        editor.putString("HISTORY", history_string);
        editor.commit();
    }

    public ArrayList<HKBusRoute> loadBrowseHistory() {
        ArrayList<HKBusRoute> routes = new ArrayList<>();
        SharedPreferences user_pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String history_string = user_pref.getString("HISTORY", "");

        if (history_string.compareTo("") != 0) {
            String[] items = history_string.split("##");
            for (int i=0; i<items.length; i++) {
                String[] parts = items[i].split(";");

                // split without a limit drops trailing empty fields, so a record whose end is
                // empty yields five parts and is skipped here.
                if (parts.length >= 6) {
                    HKBusRoute route = new HKBusRoute();
                    route.route_id = Integer.parseInt(parts[0]);
                    route.route_name = parts[1];
                    route.company_name = parts[2];
                    route.company_code = parts[3];
                    route.start = parts[4];
                    route.end = parts[5];
                    routes.add(route);
                }
            }
        }
        return routes;
    }

    /**
     * Stores an empty string rather than removing the key; loadBrowseHistory treats both the same
     * because its default is "".
     */
    public void clearHistory() {
        SharedPreferences user_pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user_pref.edit();
        editor.putString("HISTORY", "");
        editor.commit();
    }
}
