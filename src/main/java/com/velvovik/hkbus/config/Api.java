/*
 * Builds each server endpoint address by appending a fixed path to BASE_URL, so changing BASE_URL
 * moves all of them together. The paths are grouped by their second segment (home, search, route,
 * place, user, report, getoff, feedback, edge), and each constant holds a complete absolute URL.
 */
package com.velvovik.hkbus.config;

public class Api {
    public static final String BASE_URL = "http://busapp.example";

    /**
     * All of these are built only from constants, so the compiler joins the strings and other
     * classes inline the final text; a change to BASE_URL needs those classes rebuilt too.
     */
    public static final String GET_NEWS = BASE_URL + "/api/home/get_news_with_ads";
    public static final String SHARE_APP = BASE_URL + "/api/home/share";
    public static final String PRIVACY_URL = BASE_URL + "/api/home/privacy";
    public static final String TERMS_URL = BASE_URL + "/api/home/terms";

    public static final String QUERY_SUGGESTION = BASE_URL + "/api/search/suggestions";

    public static final String NEARBY_STOPS = BASE_URL + "/api/search/stops";

    public static final String GET_COMPANIES = BASE_URL + "/api/route/get_companies";
    public static final String GET_ROUTES = BASE_URL + "/api/route/get_routes";
    public static final String ROUTE_DETAILS = BASE_URL + "/api/route/get_route_details";
    public static final String ROUTE_STOPS = BASE_URL + "/api/route/get_route_stops";

    public static final String GET_PLACE_CATEGORIES = BASE_URL + "/api/place/get_categories";
    public static final String GET_PLACE_ITEMS = BASE_URL + "/api/place/get_category_items";
    public static final String GET_PLACE_DETAILS = BASE_URL + "/api/place/get_item_details";

    /**
     * UPDATE_DEVICE_TOKEN sits under /api/user while the two report paths sit under /api/report,
     * so constants that are next to each other here can use different segments.
     */
    public static final String UPDATE_DEVICE_TOKEN = BASE_URL + "/api/user/update_device_token";
    public static final String REPORT_INSTALLED = BASE_URL + "/api/report/report_installed";
    public static final String REPORT_CLICK = BASE_URL + "/api/report/report_click";

    public static final String UPDATE_ADDRESS = BASE_URL + "/api/user/update_address";
    public static final String ADD_FAVOURITE = BASE_URL + "/api/user/add_favourite_route";
    public static final String REMOVE_FAVOURITE = BASE_URL + "/api/user/remove_favourite_route";
    public static final String GENERATE_SHARE_LINK = BASE_URL + "/api/user/generate_share_link";
    public static final String SUBMIT_COMMENT = BASE_URL + "/api/user/submit_comment";
    public static final String SUBMIT_PURCHASE_RECORD = BASE_URL + "/api/user/submit_purchase_record";
    public static final String ADD_DESTINATION = BASE_URL + "/api/user/add_destination";
    public static final String REMOVE_DESTINATION = BASE_URL + "/api/user/remove_destination";

    /**
     * The getoff group has its own get_route_stops path, separate from ROUTE_STOPS under
     * /api/route, so the two constants are not interchangeable.
     */
    public static final String GET_ROUTE_SUGGESTIONS = BASE_URL + "/api/getoff/get_route_suggestions";
    public static final String GETOFF_LOG = BASE_URL + "/api/getoff/log";
    public static final String SETUP_REMINDER = BASE_URL + "/api/getoff/setup_reminder";
    public static final String CANCEL_REMINDER = BASE_URL + "/api/getoff/cancel_reminder";
    public static final String GETOFF_ROUTE_STOPS = BASE_URL + "/api/getoff/get_route_stops";

    public static final String REPORT_ROUTE_ISSUES = BASE_URL + "/api/feedback/report_route_issue";

    /**
     * GET_EDGE_FEED_DATA is the only path written in camelCase, and P2P_SEARCH uses the search
     * segment even though it is listed here.
     */
    public static final String GET_EDGE_FEED_DATA = BASE_URL + "/api/edge/getEdgeData";
    public static final String P2P_SEARCH = BASE_URL + "/api/search/p2p_search";

}
