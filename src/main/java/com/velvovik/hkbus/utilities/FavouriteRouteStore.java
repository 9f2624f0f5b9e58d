/*
 * Keeps the user's favourite routes in private preferences under MY_ROUTES and also reports each
 * change to the server. Each route is six ";"-joined fields and routes are joined by "##", newest
 * first. addMyRoute and deleteMyRoutes first send the change through updateServer and then rewrite
 * the local string, while loadMyRoutes parses the string back into HKBusRoute objects.
 */
package com.velvovik.hkbus.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvovik.hkbus.object.HKBusRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FavouriteRouteStore {

    public static final int ACTION_ADD = 1;
    public static final int ACTION_REMOVE = 2;

    public static final String PREF_NAME = "HKBusMyRoutes";
    SharedPreferences pref;

    Context context;

    public FavouriteRouteStore(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void addMyRoute(HKBusRoute route) {
        // The server request is started before the local write, and since no listener is set, its
        // outcome does not affect that write.
        updateServer(ACTION_ADD, route.route_id);

        SharedPreferences.Editor editor = pref.edit();
        String routes_string = pref.getString("MY_ROUTES", "");

        String new_string = "";
        // Drops any existing record with this route_id, so re-adding a favourite moves it to the
        // front instead of duplicating it; for example, stored ids 4, 8 plus route 8 give 8, 4.
        if (routes_string.compareTo("") != 0) {
            String[] items = routes_string.split("##");
            for (String item : items) {
                String[] parts = item.split(";");
                if (Integer.parseInt(parts[0]) != route.route_id) {
                    if (new_string.compareTo("") == 0) {
                        new_string = item;
                    } else {
                        new_string += "##" + item;
                    }
                }
            }
        }

        String item = "";
        item += route.route_id + ";";
        item += route.route_name + ";";
        item += route.company_name + ";";
        item += route.company_code + ";";
        item += route.start + ";";
        item += route.end;

        // With no other favourites this is "item##", and split drops the trailing empty string
        // when loading. Unlike the browse history, there is no cap on the count.
        routes_string = item + "##" + new_string;
        editor.putString("MY_ROUTES", routes_string);
        editor.apply();
    }

    public ArrayList<HKBusRoute> loadMyRoutes() {
        ArrayList<HKBusRoute> routes = new ArrayList<>();
        String routes_string = pref.getString("MY_ROUTES", "");

        if (routes_string.compareTo("") != 0) {
            String[] items = routes_string.split("##");
            for (String entry : items) {
                // The limit keeps empty trailing fields, so a record with an empty end still
                // splits into six parts.
                String[] parts = entry.split(";", -1);
                HKBusRoute r = new HKBusRoute();
                r.route_id = Integer.parseInt(parts[0]);
                r.route_name = parts[1];
                r.company_name = parts[2];
                r.company_code = parts[3];
                r.start = parts[4];
                r.end = parts[5];
                routes.add(r);
            }
        }
        return routes;
    }

    public void deleteMyRoutes(int route_id) {
        // Sends the removal to the server even when the id is not stored locally.
        updateServer(ACTION_REMOVE, route_id);

        SharedPreferences.Editor editor = pref.edit();
        String routes_string = pref.getString("MY_ROUTES", "");

        String new_string = "";
        if (routes_string.compareTo("") != 0) {
            String[] items = routes_string.split("##");
            for (String item : items) {
                String[] parts = item.split(";");
                // Matches on route_id only; the other fields of stored records are not compared.
                if (Integer.parseInt(parts[0]) != route_id) {
                    if (new_string.compareTo("") == 0) {
                        new_string = item;
                    } else {
                        new_string += "##" + item;
                    }
                }
            }
        }

        editor.putString("MY_ROUTES", new_string);
        // Writing "" when the last favourite goes makes loadMyRoutes return an empty list.
        editor.apply();
    }

    /**
     * Maps ACTION_ADD to the add endpoint and any other action to the remove endpoint, then sends
     * route_id without a progress bar.
     */
    private void updateServer(int action, int route_id) {
        Map<String, String> params = new HashMap<>();
        params.put("route_id", Integer.toString(route_id));

        String url;
        if (action == ACTION_ADD) {
            url = "http://api.transit.example/api/user/add_favourite_route";
        } else {
            url = "http://api.transit.example/api/user/remove_favourite_route";
        }

        HttpGetRequest task = new HttpGetRequest(context, url, params);
        task.disableProgressBar();
        task.execute();
    }
}
