/*
 * Remembers one url per app name in a private preferences file, as a single string of "app@url"
 * entries joined by ";" under the TRACK key. setFlag appends an entry only when that app has none,
 * isFlagSet reports whether one exists, removeFlag rewrites the string without that app's entries,
 * and getFlags returns the raw entries. Every method rereads the stored string, so nothing is
 * cached beyond the preferences object.
 */
package com.velvovik.hkbus.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class AppAdTracker {
    private SharedPreferences pref;
    public static final String PREF_NAME = "HKBusTracker";
    public static final String TRACK = "TRACK";

    Context context;

    public AppAdTracker(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String[] getFlags() {
        // Returns null rather than an empty array when nothing is stored, and each element keeps
        // the "app@url" form; for example, "a@u1;b@u2" gives ["a@u1", "b@u2"].
        String flag = pref.getString(TRACK, "");
        if (flag.length() > 0) {
            return flag.split(";");
        } else {
            return null;
        }
    }

    public void setFlag(String app_name, String url) {
        String flag = pref.getString(TRACK, "");

        if (flag.length() > 0) {
            String[] tags = flag.split(";");
            for (int i=0; i<tags.length; i++) {
                // An entry counts as this app when it starts with app_name and "@". The entry
                // already stored is kept and the new url is not saved.
                if (tags[i].startsWith(app_name + "@")) {
                    return;
                }
            }
        }

        // Appends after a ";" unless the store is empty, so "a@u1" followed by setFlag("b", "u2")
        // becomes "a@u1;b@u2".
        if (flag.length() == 0) {
            flag = app_name + "@" + url;
        } else {
            flag += ";" + app_name + "@" + url;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(TRACK, flag);
        // commit blocks until the write is on disk and returns whether it succeeded; that result
        // is ignored here.
        editor.commit();
    }

    public boolean isFlagSet(String app_name) {
        String flag = pref.getString(TRACK, "");

        if (flag.length() > 0) {
            String[] tags = flag.split(";");
            for (int i=0; i<tags.length; i++) {
                if (tags[i].startsWith(app_name + "@")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps every entry not starting with app_name and "@". If none remain, the key becomes "" and
     * getFlags then returns null.
     */
    public void removeFlag(String app_name) {
        String new_str = "";
        String flag = pref.getString(TRACK, "");

        if (flag.length() > 0) {
            String[] tags = flag.split(";");
            for (int i=0; i<tags.length; i++) {
                if (!tags[i].startsWith(app_name + "@")) {
                    if (new_str.length() == 0) {
                        new_str += tags[i];
                    } else {
                        new_str += ";" + tags[i];
                    }

                }
            }
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(TRACK, new_str);
        editor.commit();
    }
}
