/*
 * Persists one get-off reminder in a private SharedPreferences file named by PREF_NAME: whether it
 * is active and since when, plus the stop's coordinates, the stop's name and two ids. Each setter
 * writes its keys and commits synchronously before returning. Each getter reads with a default, so
 * an unset record reads as inactive, at 0,0, with an empty name and ids of 0.
 */
package com.velvovik.hkbus.getoff;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

public class GetOffReminderRecord {
    public static final String PREF_NAME = "HKBusGetOffReminder";

    Context context;
    private SharedPreferences pref;
    // isReminderActive
    public static final String IS_ACTIVE = "IS_ACTIVE";
    public static final String START_TIME = "START_TIME";

    // for cancel use
    // stop's coordination
    public static final String STOP_LAT = "STOP_LAT";
    public static final String STOP_LNG = "STOP_LNG";
    // name of the reminded stop
    public static final String STOP_NAME = "STOP_NAME";
    // route_stp_id
    public static final String RECORD_ID = "RECORD_ID";
    // route_id
    public static final String ROUTE_ID = "ROUTE_ID";

    public GetOffReminderRecord(Context c) {
        this.context = c;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * START_TIME is stamped again on every call, including when deactivating, so elapsed time
     * counts from the last state change.
     */
    public void setReminderActive(boolean active) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(IS_ACTIVE, active);
        editor.putLong(START_TIME, System.currentTimeMillis());

        // Commit the edits!
        editor.commit();
    }

    public boolean isReminderActive() {
        return pref.getBoolean(IS_ACTIVE, false);
    }

    /**
     * The latitude and longitude of the stop where to get off.
     */
    public void setStopLatLng(double lat, double lng) {
        // SharedPreferences has no double type, so the coordinates are stored as text;
        // Double.toString keeps enough digits for parseDouble to give back the same value.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(STOP_LAT, Double.toString(lat));
        editor.putString(STOP_LNG, Double.toString(lng));

        // Commit the edits!
        editor.commit();
    }

    public LatLng getStopLatLng() {
        double lat = Double.parseDouble(pref.getString(STOP_LAT, "0"));
        double lng = Double.parseDouble(pref.getString(STOP_LNG, "0"));
        return new LatLng(lat, lng);
    }

    /**
     * time since start in seconds
     */
    public long getTimeSinceStart() {
        // Returns -1 if no state was ever set; otherwise it returns whole seconds elapsed, rounded
        // down, so a start 90,500 ms ago gives 90.
        long start = pref.getLong(START_TIME, -1);
        if (start >= 0) {
            long now = System.currentTimeMillis();
            start = ( now - start ) / 1000;
        }
        return start;
    }

    public void setRecordID(int record_id) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(RECORD_ID, record_id);

        // Commit the edits!
        editor.commit();
    }

    public int getRecordID() {
        return pref.getInt(RECORD_ID, 0);
    }

    public void setRouteID(int route_id) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(ROUTE_ID, route_id);

        // Commit the edits!
        editor.commit();
    }

    public int getRouteID() {
        return pref.getInt(ROUTE_ID, 0);
    }

    public void setStopName(String name) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(STOP_NAME, name);

        // Commit the edits!
        editor.commit();
    }

    public String getStopName() {
        return pref.getString(STOP_NAME, "");
    }
}
