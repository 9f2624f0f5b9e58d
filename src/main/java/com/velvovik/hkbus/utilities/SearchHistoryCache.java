/*
 * Keeps up to five recent search queries, newest first, as one preferences string whose items are
 * joined by the literal text SEPARATOR.
 */
package com.velvovik.hkbus.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class SearchHistoryCache {
    private static final String PREF_NAME = "HKBus.SearchHistory";

    private static final String HISTORY = "HISTORY";
    private static final String SEPARATOR = "SEPARATOR";
    private static final int MAX_ITEM = 5;

    private SharedPreferences pref;

    public SearchHistoryCache(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void addSearchHistory(String query) {
        ArrayList<String> items = getSearchHistory();
        // A repeated query is moved to the front rather than stored twice.
        if (items.contains(query)) {
            items.remove(query);
        }
        items.add(0, query);

        SharedPreferences.Editor editor = pref.edit();

        String temp = "";
        // Writes at most MAX_ITEM items and drops the oldest; for example, a, b, c, d, e plus "f"
        // gives f, a, b, c, d.
        for (int i=0; i<items.size() && i<MAX_ITEM; i++) {
            if (i > 0) {
                temp += SEPARATOR;
            }
            temp += items.get(i);
        }

        editor.putString(HISTORY, temp);
        editor.apply();
    }

    public ArrayList<String> getSearchHistory() {
        ArrayList<String> items = new ArrayList<>();

        String temp = pref.getString(HISTORY, "");
        // An empty stored string yields an empty list, never null.
        if (!temp.isEmpty()) {
            String[] parts = temp.split(SEPARATOR);

            for (String part : parts) {
                items.add(part);
            }
        }

        return items;
    }

}
