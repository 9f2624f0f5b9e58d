/*
 * Keeps the app's persisted settings and small caches in one private SharedPreferences file named
 * by PREF_NAME. Each setter opens an editor, writes one or a few keys and commits before
 * returning. Each getter supplies its own default when the key is absent. Values without a native
 * preference type are stored as text: timestamps as formatted strings, coordinates via
 * Double.toString, and the home location and company list as fields joined by "##". Several
 * instances opening the same file name see the same stored values.
 */
package com.velvovik.hkbus.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvovik.hkbus.object.HKBusCompany;
import com.velvovik.hkbus.object.HomeLocation;
import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class UserPreferences {

    Context context;
    /**
     * Opened once in the constructor; every read and write in this class goes through it.
     */
    private SharedPreferences pref;

    // fallback / default position
    String default_lat = "22.297728";
    /**
     * Held as strings so they can serve directly as getString defaults in getUserLocation, which
     * then parses them like stored values.
     */
    String default_lng = "114.171973";

    public static final String PREF_NAME = "HKBusPreference";
    public static final String NICKNAME = "NICKNAME";

    public static final String GETOFF_INTRO_MSG = "GETOFF_INTRO_MSG";

    public UserPreferences(Context context){
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

    }

    /**
     * Until this runs the key is absent and shouldShowGetOffIntro gets its default of true, so the
     * intro shows until it is turned off once.
     */
    public void turnOffGetOffIntro(){
        SharedPreferences.Editor writer = pref.edit();
        writer.putBoolean(GETOFF_INTRO_MSG, false);
        // commit writes synchronously and blocks until the file is saved, as the other setters
        // here do.
        writer.commit();
    }

    public boolean shouldShowGetOffIntro(){
        return pref.getBoolean(GETOFF_INTRO_MSG, true);
    }

    public static final String STREET_VIEW_NOTICE = "STREET_VIEW_NOTICE";
    public void setStreetViewNoticeViewed(){
        SharedPreferences.Editor writer = pref.edit();
        writer.putBoolean(STREET_VIEW_NOTICE, true);
        writer.commit();
    }
    public boolean getStreetViewNoticeViewed(){
        // Defaults to false, so the notice counts as unseen until setStreetViewNoticeViewed has
        // run.
        return pref.getBoolean(STREET_VIEW_NOTICE, false);
    }


    public static final String PUSH_NEWS_ID_CACHE = "PUSH_NEWS_ID_CACHE";

    public void setPreviousPushNewsID(String id){
        SharedPreferences.Editor writer = pref.edit();
        writer.putString(PUSH_NEWS_ID_CACHE, id);
        writer.commit();
    }

    public String getPreviousPushNewsID(){
        // Returns an empty string when no id has been stored yet.
        return pref.getString(PUSH_NEWS_ID_CACHE, "");
    }

    // ---------------------------------------------
    // Notification Option
    public static final String NOTIFICATION_OPTION = "NOTIFICATION_OPTION";
    public void setNotifyOption(int choice){
        SharedPreferences.Editor writer = pref.edit();
        writer.putInt(NOTIFICATION_OPTION, choice);
        writer.commit();
    }
    public int getNotifyOption(){
        // Returns 0 when no choice has been saved; the meaning of each int is left to callers.
        return pref.getInt(NOTIFICATION_OPTION, 0);
    }
    // ---------------------------------------------


    // ---------------------------------------------
    // News update time
    public static final String LAST_NEWS_DATETIME = "LAST_NEWS_DATETIME";
    public void setNewsLastUpdatedTime(){
        // Uses the same pattern that shouldUpdateNews parses with; if the two differ, parsing
        // fails there and news is always refreshed.
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now = new Date();

        SharedPreferences.Editor writer = pref.edit();
        writer.putString(LAST_NEWS_DATETIME, date_format.format(now));
        writer.commit();
    }

    /**
     * True unless a stored timestamp exists, parses, and is under 2 whole minutes old. Example:
     * stored 10:00:00 and now 10:01:59 gives 119000 ms / 60000 = 1 after integer division, so
     * false; at 10:02:00 it is 2, so true. A parse error is swallowed and leaves the result true;
     * a stored time later than now gives a negative difference, so false.
     */
    public boolean shouldUpdateNews(){
        boolean should_update = true;

        String last_updated = pref.getString(LAST_NEWS_DATETIME, "");
        if (last_updated.length() == 0) return should_update;

        try {
            SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = date_format.parse(last_updated);
            Date now = new Date();
            int diff_mins = (int) ((now.getTime() - date.getTime()) / (60 * 1000L));
            if (diff_mins < 2) should_update = false;
        } catch (Exception e){}

        return should_update;
    }
    // ---------------------------------------------

    // ---------------------------------------------
    // for GCM registration information
    public static final String GCM_REG_VERSION = "GCM_REG_VERSION";
    public static final String GCM_ID = "GCM_ID";
    public void setGCMRegistrationID(String gcm_id){
        SharedPreferences.Editor writer = pref.edit();
        writer.putString(GCM_ID, gcm_id);
        writer.commit();
    }
    public String getGCMRegistrationID(){
        return pref.getString(GCM_ID, "");
    }

    public void setGCMRegisteredVersion(int version){
        SharedPreferences.Editor writer = pref.edit();
        writer.putInt(GCM_REG_VERSION, version);
        writer.commit();
    }
    public int getGCMRegisteredVersion(){
        // Returns 0 when no version has been saved.
        return pref.getInt(GCM_REG_VERSION, 0);
    }
    // ---------------------------------------------


    // ---------------------------------------------
    // to keep a reference on the users UNIQUE ID
    public static final String UUID = "USER_ID";
    /**
     * On the first call, builds an id of "U" plus the current time to the millisecond
     * (yyyyMMddHHmmssSSS, 17 digits) and saves it; later calls return that stored id, so the value
     * stays fixed per install of this preferences file.
     */
    public String getUUID(){

        String user_id;
        // check if user_id is initalised
        boolean initialised = pref.getBoolean("INITIALISED", false);
        if (!initialised) {
            // if haven't been initialised
            // generate a timestamp based id here
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());

            Date date = new Date();
            user_id = "U" + dateFormat.format(date);

            SharedPreferences.Editor writer = pref.edit();
            // The flag and the id go into the same commit, so they are written together.
            writer.putBoolean("INITIALISED", true);
            writer.putString(UUID, user_id);
            writer.commit();
       }
        else user_id = pref.getString(UUID, "");

        return user_id;
    }

    // ---------------------------------------------
    // for user profile name and picture
    public static final String PROFILE_PICS = "PROFILE_PICS";
    /**
     * Stores the JSON text unchanged; getProfilePicList returns it as is, or an empty string if
     * never saved.
     */
    public void saveProfilePicList(String json){
        SharedPreferences.Editor writer = pref.edit();
        writer.putString(PROFILE_PICS, json);
        writer.commit();
    }
    public String getProfilePicList(){
        String json = pref.getString(PROFILE_PICS, "");
        return json;
    }


    public static final String PROFILE_PIC_NAME = "PROFILE_PIC_NAME";
    public static final String PROFILE_PIC_URL = "PROFILE_PIC_URL";
    /**
     * Name and URL are committed together and read back separately by getUserProfilePicName and
     * getUserProfilePicURL.
     */
    public void setUserProfilePic(String name, String url){
        SharedPreferences.Editor writer = pref.edit();
        writer.putString(PROFILE_PIC_NAME, name);
        writer.putString(PROFILE_PIC_URL, url);
        writer.commit();
    }
    public static final String PROFILE_NAME = "PROFILE_NAME";
    public String getUserProfileName(){
        return pref.getString(PROFILE_NAME, "");
    }
    public void setUserProfileName(String name){
        SharedPreferences.Editor writer = pref.edit();
        writer.putString(PROFILE_NAME, name);
        writer.commit();
    }

    public String getUserProfilePicURL(){
        return pref.getString(PROFILE_PIC_URL, "");
    }

    public String getUserProfilePicName(){
        return pref.getString(PROFILE_PIC_NAME, "");
    }
    // ---------------------------------------------

    // ---------------------------------------------
    // functions to set and get Home Location

    public static final String HOME_LOCATION = "HOME_LOCATION";

    /**
     * Returns null when nothing is stored; otherwise splits the "address##lat##lng" text written
     * by setHomeLocation. Example: "Central##22.28##114.16" gives address "Central", lat 22.28,
     * lng 114.16.
     */
    public HomeLocation getHomeLocation(){
        String str = pref.getString(HOME_LOCATION, "");
        if (str.length() == 0) return null;

        String[] parts = str.split("##");
        HomeLocation home = new HomeLocation();
        home.address = parts[0];
        home.lat = Double.parseDouble(parts[1]);
        home.lng = Double.parseDouble(parts[2]);

        return home;
    }

    public void setHomeLocation(String address, double lat, double lng){
        SharedPreferences.Editor writer = pref.edit();

        // Field order and the "##" separator must match the indexes getHomeLocation reads.
        String str = address + "##" + Double.toString(lat) + "##" + Double.toString(lng);
        writer.putString(HOME_LOCATION, str);
        writer.commit();
    }
    // ---------------------------------------------


    // ---------------------------------------------
    // function to cache the company list

    public static final String COMPANY_LIST = "COMPANY_LIST";
    /**
     * Joins each company's toString() with "##" between items, so two companies give "a##b" and an
     * empty list stores an empty string. getCompanyList passes each piece to
     * HKBusCompany.fromString, so the two text forms must agree.
     */
    public void setCompanyListCache(ArrayList<HKBusCompany> companies){
        SharedPreferences.Editor writer = pref.edit();
        String str = "";
        for (int i=0; i<companies.size(); i++){
            String cstr = companies.get(i).toString();
            if (i > 0) str += "##";
            str += cstr;
        }

        writer.putString(COMPANY_LIST, str);
        writer.commit();

    }

    /**
     * Returns an empty list, not null, when no cache has been stored.
     */
    public ArrayList<HKBusCompany> getCompanyList(){
        ArrayList<HKBusCompany> companies = new ArrayList<>();
        String cstr = pref.getString(COMPANY_LIST, "");
        if (cstr.length() == 0) return companies;

        String[] parts = cstr.split("##");
        for (int i=0; i<parts.length; i++){
            HKBusCompany c = HKBusCompany.fromString(parts[i]);
            companies.add(c);
        }

        return companies;
    }
    // ---------------------------------------------


    // ---------------------------------------------
    // user's last known position

    public static final String USER_LAT = "USER_LAT";
    public static final String USER_LNG = "USER_LNG";

    public void setUserLocation(double lat, double lng){
        SharedPreferences.Editor writer = pref.edit();
        // Stored as text and turned back into doubles with Double.parseDouble in getUserLocation.
        writer.putString(USER_LAT, Double.toString(lat));
        writer.putString(USER_LNG, Double.toString(lng));
        writer.commit();
    }

    /**
     * Never null: with no saved position both coordinates fall back to default_lat and
     * default_lng.
     */
    public LatLng getUserLocation(){
        String lat = pref.getString(USER_LAT, default_lat);
        String lng = pref.getString(USER_LNG, default_lng);
        LatLng loc = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

        return loc;
    }
    // ---------------------------------------------

    public void cacheProfilePicList(String json){
        pref.edit();
    }


    // ---------------------------------------------
    // Ads status

    public static final String ADS_STATUS = "ADS_STATUS";
    public void setAdsStatus(int status){
        SharedPreferences.Editor writer = pref.edit();
        writer.putInt(ADS_STATUS, status);
        writer.commit();
    }
    public int getAdsStatus(){
        // Returns 100 when no status has been saved.
        return pref.getInt(ADS_STATUS, 100);
    }

}
