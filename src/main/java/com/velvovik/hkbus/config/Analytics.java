/*
 * Holds fixed text labels as public constants, grouped by prefix into screen names, categories and
 * event names, so each label is written once and referred to by constant everywhere else. The
 * class has no state and no methods, and editing a value changes the label at every reference.
 * These are compile-time constants, so other classes inline the text and must be rebuilt when a
 * value changes.
 */
package com.velvovik.hkbus.config;

public class Analytics {
    /**
     * Screen names, one readable label per screen; every value in this group differs from the
     * others.
     */
    public static final String SCREEN_MAIN = "Main";
    public static final String SCREEN_SETTINGS = "Settings";
    public static final String SCREEN_ROUTE_MAP = "Route Map";
    public static final String SCREEN_ROUTE_LIST = "Route List";
    public static final String SCREEN_ROUTE_DETAILS = "Route Details";
    public static final String SCREEN_MAP = "Map";
    public static final String SCREEN_COMPANY_LIST = "Company List";
    public static final String SCREEN_STOP_SEARCH = "Stop Search";
    public static final String SCREEN_PLACE_CATEGORIES = "Place Categories";
    public static final String SCREEN_PLACE_LIST = "Place List";
    public static final String SCREEN_PLACE_DETAILS = "Place Details";
    public static final String SCREEN_DESTINATIONS = "Favourite Destinations";
    public static final String SCREEN_GAME_ADS = "Game Ads";
    public static final String SCREEN_PSP_SEARCH = "Point-to-point Search";
    public static final String SCREEN_P2P_RESULTS = "P2P Search Results";
    public static final String SCREEN_FOOD_RECOMMENDATIONS = "Food Recommendations";

    /**
     * Categories group the events below. CATEGORY_SETTINGS has the same text, "Settings", as
     * SCREEN_SETTINGS, so comparing by value cannot tell the two apart.
     */
    public static final String CATEGORY_ROUTES = "Routes";
    public static final String CATEGORY_ACTION = "Actions";
    public static final String CATEGORY_SETTINGS = "Settings";

    /**
     * Event names, each a short phrase describing one user action.
     */
    public static final String EVENT_APP_LAUNCH = "Launch HKBus";
    public static final String EVENT_URI_INTENT = "P2P Search by URI";
    public static final String EVENT_CLICK_NOTIFICATION = "Click on Notification";
    public static final String EVENT_GO_HOME = "Go Home";
    public static final String EVENT_SUBMIT_FEEDBACK = "Submit Feedback";
    public static final String EVENT_SHARE_APP = "Share App";
    public static final String EVENT_SHARE_ROUTE = "Share Route";
    public static final String EVENT_FACEBOOK = "Go to Facebook";
    public static final String EVENT_GOOGLE_PLAY = "Go to Google Play";
    public static final String EVENT_PRIVACY = "Click on Privacy Policies";
    public static final String EVENT_TERMS = "Click on Terms";
    public static final String EVENT_SCAN_QRCODE = "Scan QR Code";
    public static final String EVENT_BROWSE_ROUTE_DETAILS = "Browse Route";
    public static final String EVENT_BROWSER_ROUTE_LIST = "Browse Route List";
    /**
     * The two stop-browsing events differ only by the number in brackets, which matches the _1 and
     * _2 at the end of their names.
     */
    public static final String EVENT_BROWSE_ROUTE_SEQ_1 = "Browse Stops (1)";
    public static final String EVENT_BROWSE_ROUTE_SEQ_2 = "Browse Stops (2)";
    public static final String EVENT_SET_HOME_LOCATION = "Set Home Location";
    public static final String EVENT_ADD_FAVOURITE_LOCATION = "Add Favourite Location";
    public static final String EVENT_SET_NOTIFICATION = "Notification Setting";
    public static final String EVENT_CLEAR_HISTORY = "Clear Browse History";
    public static final String EVENT_FAVOURITE_ROUTE = "Save Route";

    /**
     * Game ad events come as a browse and click pair, in the same form as the Foodpanda pair that
     * follows.
     */
    public static final String EVENT_BROWSE_GAME_ADS = "Browse Game Ads";
    public static final String EVENT_CLICK_GAME_ADS = "Click on Game Ads";

    public static final String EVENT_BROWSE_FOODPANDA = "Browse Foodpanda Restaurants";
    public static final String EVENT_CLICK_FOODPANDA = "Click on Foodpanda Restaurants";

    public static final String EVENT_CLICK_NEWS = "Click on News";
}
