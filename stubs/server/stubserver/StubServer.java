/*
 * Stand-in for the app's own server, which cannot be had here. It listens on this machine's ports
 * 80 (http) and 443 (https, with the certificate that stubs/make-certificate.sh makes) and answers
 * every path the app calls, whatever placeholder host the URL names (stubs/hosts points them all
 * here). Every answer is computed from the request and the records in stubs/data.json: filters,
 * nearest stops, route matching, ids it hands out. It also keeps what the app sent, so that tests
 * can read it, and lets a test make a path fail, answer badly or wait, as a real server may.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the app's HTTP and HTTPS calls from one JSON data file held in memory. start() reads the
 * data and binds both listeners to the same handle method. handle turns the query and any POST
 * form into one parameter map, logs it and computes an answer under the instance lock, then
 * applies any hold and any override a test has set before sending. answer picks a method by path;
 * each reads data and builds a fresh JSON object, HTML page or PNG, copying records before
 * changing them so the data stays as loaded. Tests call the static requests, override, hold and
 * release between the app's calls.
 */
public final class StubServer {

    /**
     * Set only after both listeners have started; requests() locks on it, so a test must call
     * start() first or that lock throws NullPointerException.
     */
    private static StubServer running;

    /** Values that the app URL-encodes itself before its request layer encodes them again. */
    private static final List<String> ENCODED_BY_CALLER = List.of("location", "location1", "location2", "q");

    /** Paths that answer a test's status and body instead of their own, and paths held back. */
    private static final Map<String, Object[]> overridden = new ConcurrentHashMap<>();
    /**
     * One latch per path, counted down by release; a waiting request goes on after that or after
     * its 10 s timeout, whichever comes first.
     */
    private static final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();

    /**
     * Read only after construction: every answer that changes a record first copies it through
     * toString.
     */
    private final JSONObject data;
    /**
     * Guarded by this instance's lock; each map holds the request's parameters plus "_path",
     * "_method" and "_scheme". purchased() also reads it to decide the ad-free flag.
     */
    private final List<Map<String, String>> requests = new ArrayList<>();
    /**
     * One counter for both destination and reminder ids, so they interleave: adding a destination
     * gives 1, then setting a reminder gives 2.
     */
    private int nextId = 1;

    private StubServer(JSONObject data) {
        this.data = data;
    }

    /**
     * Starts the server once per JVM, on ports 80 and 443, with the data file named by the
     * system property stub.data (default stubs/data.json).
     */
    public static synchronized void start() throws Exception {
        // A second call keeps the first server and its data; stub.data is read only on the first
        // call.
        if (running != null) {
            return;
        }
        String file = System.getProperty("stub.data", "stubs/data.json");
        StubServer server = new StubServer(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));

        // Bound to the loopback address only, with a backlog of 50 pending connections.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", server::handle);
        // A cached pool starts a thread when none is idle, so a request waiting on a held path
        // does not block requests to other paths.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", server::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        // Set last, so requests() and later start() calls see a server only once both listeners
        // run.
        running = server;
    }

    /** The JDK's own TLS, with the key in the trust store file that the app's side trusts. */
    private static SSLContext sslContext() throws Exception {
        // The password property falls back to the fixed default when unset; the same password
        // opens the store and its key.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The trust store property must name a file: the store is loaded as PKCS12 and used as the
        // key store, so it has to hold the server's private key, not just its certificate.
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        // Null trust managers and random source take the JDK defaults; only the key managers are
        // needed to present the certificate.
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Runs the server by hand, e.g. to try the app's URLs with curl. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on ports 80 and 443");
    }

    /** What the app sent to a path, oldest first: each request's parameters and "_method". */
    public static List<Map<String, String>> requests(String path) {
        // Matches "_path" exactly, which is the decoded path without its query string.
        List<Map<String, String>> found = new ArrayList<>();
        // Same lock that handle holds while appending, so the list is not read mid-append. The
        // maps returned are the logged ones, not copies.
        synchronized (running) {
            for (Map<String, String> request : running.requests) {
                if (request.get("_path").equals(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /** The path answers this status and body, e.g. 503 as when the server is down; a null body ends it. */
    public static void override(String path, int status, String body) {
        // With a null body the status is ignored and the path answers as its own code does again.
        if (body == null) {
            overridden.remove(path);
        } else {
            overridden.put(path, new Object[]{status, body});
        }
    }

    /** Requests to the path are kept and then wait, 10 s at most, until release(path). */
    public static void hold(String path) {
        // Replaces any latch already there; a request waiting on the replaced latch keeps waiting
        // until its 10 s run out.
        held.put(path, new CountDownLatch(1));
    }

    public static void release(String path) {
        // Removed before counting down, so requests arriving after release do not wait.
        CountDownLatch latch = held.remove(path);
        if (latch != null) {
            latch.countDown();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Request handling

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            // Query pairs go in first and POST form pairs after, so a key in both keeps the body's
            // value.
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            if (exchange.getRequestMethod().equals("POST")) {
                parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            }
            // Put after the parameters, so a parameter named "_path", "_method" or "_scheme" is
            // overwritten.
            params.put("_path", path);
            params.put("_method", exchange.getRequestMethod());
            params.put("_scheme", exchange instanceof HttpsExchange ? "https" : "http");
            // String.valueOf gives "null" when there is no Host header, which never matches the
            // short-link host.
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            if (host.startsWith("bybus.hk")) {
                // Short-link requests skip the log, holds and overrides.
                shortLink(exchange, path.substring(1));
                return;
            }
            Object answer;
            // The lock covers logging and answering together, so nextId and purchased() see the
            // log in a single order even with requests on many threads.
            synchronized (this) {
                requests.add(params);
                answer = answer(path, params);
            }
            CountDownLatch latch = held.get(path);
            if (latch != null) {
                // The return value is ignored: after a timeout the request goes on exactly as
                // after a release.
                latch.await(10, TimeUnit.SECONDS);
            }
            Object[] instead = overridden.get(path);
            if (instead != null) {
                // An override is always sent as application/json, whatever its body holds.
                send(exchange, (Integer) instead[0], "application/json", ((String) instead[1]).getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The answer's type picks the status and content type: null 404, bytes PNG, String
            // HTML, anything else its JSON text.
            if (answer == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof byte[]) {
                send(exchange, 200, "image/png", (byte[]) answer);
            } else if (answer instanceof String) {
                send(exchange, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Bad or missing parameters (a number that won't parse, an unknown route or company)
            // and an interrupted wait all land here and answer 500 with the exception's text.
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A short link's code redirects to the link for the place it names. */
    private void shortLink(HttpExchange exchange, String code) throws Exception {
        // An unknown code gives null from optJSONObject, but a data file without "short_links"
        // throws and answers 500.
        JSONObject link = data.getJSONObject("short_links").optJSONObject(code);
        if (link == null) {
            send(exchange, 404, "text/plain", "No such link".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Location", qrLink(link.getDouble("lat1"), link.getDouble("lng1"), link.getString("loc1")));
        // HttpExchange treats a length of 0 as chunked with any length, so the empty body goes out
        // as an empty chunked stream.
        send(exchange, 302, "text/plain", new byte[0]);
    }

    /**
     * The name is form-encoded in UTF-8, so spaces become "+": qrLink(22.3, 114.2, "Mong Kok")
     * ends "lat1=22.3&lng1=114.2&loc1=Mong+Kok".
     */
    static String qrLink(double lat, double lng, String name) {
        return "http://transit-server.example/qr/link?lat1=" + lat + "&lng1=" + lng
                + "&loc1=" + java.net.URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    /**
     * A pair without "=" gives the key an empty value; a repeated key keeps its last value, and
     * URLDecoder turns "+" into a space.
     */
    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            // After one decode, "q=Mong%2BKok" sent as "Mong%252BKok" still shows an escape, so it
            // is decoded again to "Mong+Kok"; a plain value with neither sign stays as it is.
            if (ENCODED_BY_CALLER.contains(key) && value.matches(".*(%[0-9A-Fa-f]{2}|\\+).*")) {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            }
            params.put(key, value);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length given must equal the bytes written; an empty body gives 0, which this library
        // sends chunked.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A JSONObject or JSONArray, an HTML String, PNG bytes, or null for an unknown path. */
    private Object answer(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/api/home/get_news_with_ads":
                return news(p);
            case "/api/home/terms":
                return page(data.getJSONObject("pages").getString("terms"));
            case "/api/home/privacy":
                return page(data.getJSONObject("pages").getString("privacy"));
            case "/api/route/get_companies":
                return new JSONObject().put("data", data.getJSONArray("companies"));
            case "/api/route/get_routes":
                return routes(p);
            case "/api/route/get_route_details":
                return routeDetails(p);
            case "/api/route/get_route_stops":
                return routeStops(p);
            case "/api/search/suggestions":
                return suggestions(p);
            case "/api/search/stops":
                return nearbyStops(p);
            case "/api/search/p2p_search":
                return p2pSearch(p);
            case "/api/search2/p2p_search":
                // Copied through toString so the data's banner keeps its file name; the copy's
                // inner "banner" field is swapped for the image URL.
                JSONObject banner = new JSONObject(data.getJSONObject("banner").toString());
                return p2pSearch(p).put("banner", banner.put("banner", imageUrl(banner.getString("banner"))));
            case "/qr/link":
                // loc1 arrives decoded by parseForm, so the heading shows the place name as the
                // link encoded it.
                return page("<h1>" + p.get("loc1") + "</h1><p>Open this link in the app for routes there.</p>");
            case "/api/food/get_foodpanda_restaurants":
                return restaurants(p);
            case "/api/discussion/get_threads":
                return discussion(data.getJSONArray("threads"), p);
            case "/api/discussion/get_thread_replies":
                // The id is compared as text, so "7" matches thread 7 but "07" does not; an
                // unknown id gives an empty page.
                for (JSONObject thread : list(data.getJSONArray("threads"))) {
                    if (String.valueOf(thread.getInt("id")).equals(p.get("thread_id"))) {
                        return discussion(thread.getJSONArray("replies"), p);
                    }
                }
                return discussion(new JSONArray(), p);
            case "/api/user2/get_profile_pic_list":
                JSONArray pics = new JSONArray();
                for (JSONObject pic : list(data.getJSONArray("profile_pics"))) {
                    pics.put(new JSONObject().put("name", pic.getString("name")).put("url", imageUrl(pic.getString("image"))));
                }
                return new JSONObject().put("data", pics);
            case "/api/partner/v2/promotions/native":
                return gameAds(p);
            case "/api/user/generate_share_link":
                return shareLink(p);
            case "/api/user/add_destination":
                // Runs under handle's lock, so two adds never get the same id.
                return new JSONObject().put("destination_id", nextId++);
            case "/api/getoff/setup_reminder":
                return new JSONObject().put("record_id", nextId++);
            case "/api/getoff/get_route_suggestions":
                return routeSuggestions(p);
            case "/api/getoff/get_route_stops":
                return getoffRouteStops(p);
            case "/api/place/get_categories":
                return new JSONObject().put("data", withImageUrls(data.getJSONArray("place_categories")));
            case "/api/place/get_category_items":
                return placeItems(p);
            case "/api/place/get_item_details":
                return placeDetails(p);
            case "/api/report/report_click":
            case "/api/user/add_favourite_route":
            case "/api/user/remove_favourite_route":
            case "/api/user/update_address":
            case "/api/user/submit_comment":
            case "/api/user/update_device_token":
            case "/api/user/remove_destination":
            case "/api/getoff/cancel_reminder":
            case "/api/getoff/log":
            case "/api/feedback/report_route_issue":
            case "/api/report/report_installed":
            case "/api/user/submit_purchase_record":
                // Kept in the request log, which is what these records are.
                return new JSONObject();
            default:
                // Any such path answers a generated square, whether or not the data names that
                // file.
                if (path.startsWith("/images/") && path.endsWith(".png")) {
                    return image(path);
                }
                return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Answers

    /** One page of news from "offset"; "next" is the following offset, or -1 after the last. */
    private JSONObject news(Map<String, String> p) throws Exception {
        JSONArray all = data.getJSONArray("news");
        int size = data.getInt("news_page_size");
        // With 5 items and a page size of 2: offset 0 gives items 0–1 and next 2, offset 4 gives
        // item 4 and next -1, and an offset past the end gives an empty page and next -1.
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(offset + size, all.length()); i++) {
            // A copy, so the data's news keep file names for the next request.
            JSONObject n = new JSONObject(all.getJSONObject(i).toString());
            n.put("icon", imageUrl(n.getString("icon")));
            // An empty image stays empty rather than becoming a URL to a file named "".
            if (!n.getString("image").isEmpty()) {
                n.put("image", imageUrl(n.getString("image")));
            }
            // Fills keys the record leaves out with "", and is_app_ad with 0 below, so every item
            // carries the same fields.
            for (String key : new String[]{"app_url", "play_url", "app_name", "package_name"}) {
                n.put(key, n.optString(key, ""));
            }
            n.put("is_app_ad", n.optInt("is_app_ad", 0));
            page.put(n);
        }
        int next = offset + size < all.length() ? offset + size : -1;
        // The ad-free flag depends on earlier purchase records in the request log from the same
        // uuid.
        return new JSONObject().put("data", page).put("next", next).put("no_ad", purchased(p.get("uuid")));
    }

    private JSONObject routes(Map<String, String> p) throws Exception {
        JSONArray found = new JSONArray();
        for (JSONObject r : list(data.getJSONArray("routes"))) {
            // Compared ignoring case; without company_code only a route whose code is empty would
            // match.
            if (r.getString("company_code").equalsIgnoreCase(p.getOrDefault("company_code", ""))) {
                // The ends come from direction 1, so loc_start_name is the first stop listed.
                List<JSONObject> stops = stops(r, 1);
                found.put(new JSONObject().put("route_id", r.getInt("route_id"))
                        .put("route_name", r.getString("route_name"))
                        .put("company_code", r.getString("company_code"))
                        .put("loc_start_name", stops.get(0).getString("name"))
                        .put("loc_end_name", stops.get(stops.size() - 1).getString("name")));
            }
        }
        return new JSONObject().put("data", found);
    }

    private String routeDetails(Map<String, String> p) throws Exception {
        // An unknown route_id throws in route(), which handle turns into 500.
        JSONObject r = route(p);
        StringBuilder html = new StringBuilder("<h1>" + r.getString("route_name") + " "
                + company(r.getString("company_code")).getString("name_en") + "</h1><p>Full fare $"
                + r.getDouble("fare") + "</p>");
        // Both directions follow, each headed by its own last stop.
        for (int seq = 1; seq <= 2; seq++) {
            List<JSONObject> stops = stops(r, seq);
            html.append("<h2>To ").append(stops.get(stops.size() - 1).getString("name")).append("</h2><ol>");
            for (JSONObject s : stops) {
                html.append("<li>").append(s.getString("name")).append("</li>");
            }
            html.append("</ol>");
        }
        return page(html.toString());
    }

    /** The stops of one direction with the fare from each stop: full on the first half, then half. */
    private JSONObject routeStops(Map<String, String> p) throws Exception {
        JSONObject r = route(p);
        // Any route_seq other than 2 gives direction 1, since stopCodes reverses only for 2; a
        // missing one fails to parse and answers 500.
        List<JSONObject> stops = stops(r, Integer.parseInt(p.get("route_seq")));
        JSONArray found = new JSONArray();
        for (int i = 0; i < stops.size(); i++) {
            JSONObject s = stops.get(i);
            found.put(new JSONObject().put("stop_seq", i + 1).put("stop", s.getString("name"))
                    .put("fare", String.format(Locale.ROOT, "$%.1f", fare(r, i, stops.size())))
                    .put("lat", s.getDouble("lat")).put("lng", s.getDouble("lng")));
        }
        return new JSONObject().put("data", found);
    }

    static double fare(JSONObject route, int index, int count) throws Exception {
        double full = route.getDouble("fare");
        // (count + 1) / 2 rounds up, so 5 stops charge full at the first 3 and 6 stops at the
        // first 3. Half is rounded to tenths: 9.8 gives 4.9, and 9.7 gives round(48.5) / 10 = 4.9.
        return index < (count + 1) / 2 ? full : Math.round(full * 5) / 10.0;
    }

    /** Routes whose number starts with q, then stops and places whose name holds it. */
    private JSONObject suggestions(Map<String, String> p) throws Exception {
        String q = p.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        // Returned early because an empty q would match every place through contains("").
        if (q.isEmpty()) {
            return new JSONObject().put("data", found);
        }
        // Routes come first in data order, then places in name order from places().
        for (JSONObject r : list(data.getJSONArray("routes"))) {
            if (r.getString("route_name").toLowerCase(Locale.ROOT).startsWith(q)) {
                List<JSONObject> stops = stops(r, 1);
                String start = stops.get(0).getString("name");
                String end = stops.get(stops.size() - 1).getString("name");
                found.put(new JSONObject().put("id", r.getInt("route_id")).put("type", "ROUTE")
                        .put("suggestion", r.getString("route_name"))
                        .put("company", company(r.getString("company_code")).getString("name_en"))
                        .put("remarks", start + " - " + end).put("start", start).put("end", end));
            }
        }
        for (JSONObject place : places()) {
            if (place.getString("name").toLowerCase(Locale.ROOT).contains(q)) {
                // A place carries id 0 and puts "lat,lng" in the company field, e.g. "22.3,114.2".
                found.put(new JSONObject().put("id", 0).put("type", "LOCATION")
                        .put("suggestion", place.getString("name"))
                        .put("company", place.getDouble("lat") + "," + place.getDouble("lng"))
                        .put("remarks", place.getString("kind")).put("start", "").put("end", ""));
            }
        }
        return new JSONObject().put("data", found);
    }

    /** Stops within nearby_km of lat/lng, nearest first, each followed by the routes calling there. */
    private JSONObject nearbyStops(Map<String, String> p) throws Exception {
        // lat and lng are required; a missing one makes parseDouble throw and the request answers
        // 500.
        double lat = Double.parseDouble(p.get("lat"));
        double lng = Double.parseDouble(p.get("lng"));
        JSONArray found = new JSONArray();
        for (String code : nearestStops(lat, lng, data.getDouble("nearby_km"))) {
            JSONObject stop = data.getJSONObject("stops").getJSONObject(code);
            found.put(new JSONObject().put("type", 0).put("stop", stop.getString("name"))
                    .put("distance", Math.round(km(lat, lng, stop) * 1000) + "m")
                    .put("geo_lat", stop.getDouble("lat")).put("geo_lng", stop.getDouble("lng")));
            for (JSONObject r : list(data.getJSONArray("routes"))) {
                for (int seq = 1; seq <= 2; seq++) {
                    // The same stop list read in each direction, so one route can add two rows for
                    // a stop, each with that direction's destination and 1-based stop_seq.
                    List<String> codes = stopCodes(r, seq);
                    // indexOf takes the first visit if a route lists the stop twice.
                    int index = codes.indexOf(code);
                    // The last stop of a direction takes nobody further.
                    if (index >= 0 && index < codes.size() - 1) {
                        // start and end always come from direction 1, while destination is the
                        // last stop of the direction found.
                        List<JSONObject> stops = stops(r, 1);
                        found.put(new JSONObject().put("type", 1).put("route_id", r.getInt("route_id"))
                                .put("route_name", r.getString("route_name"))
                                .put("company_code", r.getString("company_code"))
                                .put("company_name", company(r.getString("company_code")).getString("name_en"))
                                .put("start", stops.get(0).getString("name"))
                                .put("end", stops.get(stops.size() - 1).getString("name"))
                                .put("destination", stopName(codes.get(codes.size() - 1)))
                                .put("route_seq", seq).put("stop_seq", index + 1));
                    }
                }
            }
        }
        return new JSONObject().put("data", found);
    }

    /**
     * Options from the start to the end: a route that calls within walk_km of the start and later
     * within walk_km of the end, or two such routes joined at a shared stop. Direct options come
     * first, then the ones with less walking. A place given by name only (0.0 coordinates) is
     * looked up among the stops and places.
     */
    private JSONObject p2pSearch(Map<String, String> p) throws Exception {
        double[] from = point(p.get("location1"), p.get("geo_lat1"), p.get("geo_lng1"));
        double[] to = point(p.get("location2"), p.get("geo_lat2"), p.get("geo_lng2"));
        JSONArray options = new JSONArray();
        // When either end cannot be found, data is an empty array and there is no "taxi" key.
        if (from != null && to != null) {
            for (List<JSONObject> option : journeys(from, to)) {
                options.put(new JSONArray(option));
            }
        }
        JSONObject answer = new JSONObject().put("data", options);
        if (from != null && to != null) {
            answer.put("taxi", taxi(from, to));
        }
        return answer;
    }

    /**
     * Package-visible, with point, stopCodes and nearestStops, to be called directly.
     */
    List<List<JSONObject>> journeys(double[] from, double[] to) throws Exception {
        double walk = data.getDouble("walk_km");
        List<List<JSONObject>> direct = new ArrayList<>();
        List<List<JSONObject>> transfers = new ArrayList<>();
        final Map<List<JSONObject>, Double> walking = new HashMap<>();
        for (JSONObject r : list(data.getJSONArray("routes"))) {
            for (int seq = 1; seq <= 2; seq++) {
                List<String> codes = stopCodes(r, seq);
                // Boarding is searched over all but the last stop so that a stop remains to get
                // off at.
                int on = nearestIndex(codes, from, 0, codes.size() - 1, walk);
                if (on < 0) {
                    continue;
                }
                // Getting off is searched only after the boarding stop, so a route running the
                // wrong way for this direction yields nothing.
                int off = nearestIndex(codes, to, on + 1, codes.size(), walk);
                if (off >= 0) {
                    List<JSONObject> option = List.of(leg(r, seq, on, off));
                    direct.add(option);
                    // Walking is the sum of the two walks, the start to the boarding stop and the
                    // alighting stop to the end.
                    walking.put(option, km(from, codes.get(on)) + km(to, codes.get(off)));
                    continue;
                }
                // Change at a later stop of this route to a route that reaches the end.
                for (int change = on + 1; change < codes.size(); change++) {
                    for (JSONObject r2 : list(data.getJSONArray("routes"))) {
                        // Routes are compared by reference, which holds because each list() call
                        // returns the objects stored in data; the guard in the loop condition
                        // skips both directions of the same route.
                        for (int seq2 = 1; seq2 <= 2 && r2 != r; seq2++) {
                            List<String> codes2 = stopCodes(r2, seq2);
                            // The change stop must appear by code on the second route; its first
                            // visit is used.
                            int on2 = codes2.indexOf(codes.get(change));
                            int off2 = on2 < 0 ? -1 : nearestIndex(codes2, to, on2 + 1, codes2.size(), walk);
                            if (off2 >= 0) {
                                // One option per shared later stop, so a pair of routes can give
                                // several options that differ only in where to change.
                                List<JSONObject> option = List.of(leg(r, seq, on, change), leg(r2, seq2, on2, off2));
                                transfers.add(option);
                                walking.put(option, km(from, codes.get(on)) + km(to, codes2.get(off2)));
                            }
                        }
                    }
                }
            }
        }
        // Every option was put in walking when added; List.of equality by content works here
        // because JSONObject compares by identity. The sorts are stable, so equal walking keeps
        // data order.
        Comparator<List<JSONObject>> byWalking = Comparator.comparing(walking::get);
        direct.sort(byWalking);
        transfers.sort(byWalking);
        // Transfers appear only when no route goes directly.
        return direct.isEmpty() ? transfers : direct;
    }

    private JSONObject leg(JSONObject r, int seq, int on, int off) throws Exception {
        List<String> codes = stopCodes(r, seq);
        JSONObject a = data.getJSONObject("stops").getJSONObject(codes.get(on));
        JSONObject b = data.getJSONObject("stops").getJSONObject(codes.get(off));
        // start and end are direction 1's ends even for a leg in direction 2.
        List<JSONObject> stops = stops(r, 1);
        return new JSONObject().put("route_id", r.getInt("route_id")).put("route_name", r.getString("route_name"))
                .put("company_code", r.getString("company_code"))
                .put("company_name", company(r.getString("company_code")).getString("name_en"))
                .put("stop", a.getString("name")).put("stop_lat", a.getDouble("lat")).put("stop_lng", a.getDouble("lng"))
                .put("stop2", b.getString("name")).put("stop_lat2", b.getDouble("lat")).put("stop_lng2", b.getDouble("lng"))
                .put("route_seq", seq).put("stop_seq", on + 1).put("stop_seq2", off + 1)
                .put("start", stops.get(0).getString("name")).put("end", stops.get(stops.size() - 1).getString("name"));
    }

    /** Hong Kong's urban taxi tariff over the road distance: a flag fall, then a fare per step. */
    private JSONObject taxi(double[] from, double[] to) throws Exception {
        JSONObject t = data.getJSONObject("taxi");
        // With a straight line of 3.75 km and a road factor of 1.2 the road is 4.5 km.
        double km = km(from[0], from[1], to[0], to[1]) * t.getDouble("road_factor");
        double fare = t.getDouble("flag_fall");
        if (km > t.getDouble("flag_fall_km")) {
            // A part step counts as a whole step: with flag_fall_km 2 and step_km 0.5, 4.5 km adds
            // ceil(2.5 / 0.5) = 5 steps and 4.6 km adds ceil(5.2) = 6.
            fare += Math.ceil((km - t.getDouble("flag_fall_km")) / t.getDouble("step_km")) * t.getDouble("step_fare");
        }
        JSONObject taxi = new JSONObject(t.toString());
        // Drops the tariff inputs; any other keys of the data's taxi record go to the app
        // unchanged.
        for (String key : new String[]{"flag_fall", "flag_fall_km", "step_fare", "step_km", "road_factor"}) {
            taxi.remove(key);
        }
        return taxi.put("fare", String.format(Locale.ROOT, "%.1f", fare)).put("icon", imageUrl(t.getString("icon")));
    }

    /** The share text: each leg as sent ("company route@@stop@@lat@@lng@@stop2@@lat2@@lng2"), and a link to the end. */
    private JSONObject shareLink(Map<String, String> p) throws Exception {
        StringBuilder text = new StringBuilder(p.get("start") + " to " + p.get("end") + ":");
        String[] last = null;
        // Legs are split on "!!" and fields on "@@": index 0 is company and route, 1 the boarding
        // stop, 4 the alighting stop, 5 and 6 its coordinates. Without "routes" this throws and
        // the request answers 500.
        for (String leg : p.get("routes").split("!!")) {
            last = leg.split("@@");
            text.append("\n").append(last[0]).append(": ").append(last[1]).append(" to ").append(last[4]);
        }
        // The link goes to the last leg's alighting stop's coordinates but carries the "end" name.
        text.append("\n").append(qrLink(Double.parseDouble(last[5]), Double.parseDouble(last[6]), p.get("end")));
        return new JSONObject().put("data", text.toString());
    }

    /** Restaurants within food_km of lat/lng, nearest first, each with its distance d in km. */
    private JSONObject restaurants(Map<String, String> p) throws Exception {
        double lat = Double.parseDouble(p.get("lat"));
        double lng = Double.parseDouble(p.get("lng"));
        final Map<JSONObject, Double> distance = new HashMap<>();
        for (JSONObject r : list(data.getJSONArray("restaurants"))) {
            double d = km(lat, lng, r);
            if (d <= data.getDouble("food_km")) {
                // Keyed by a fresh copy, so each restaurant is its own key and the data keeps its
                // file name.
                distance.put(new JSONObject(r.toString()).put("image", imageUrl(r.getString("image")))
                        .put("d", Math.round(d * 100) / 100.0), d);
            }
        }
        List<JSONObject> found = new ArrayList<>(distance.keySet());
        found.sort(Comparator.comparing(distance::get));
        return new JSONObject().put("data", new JSONArray(found));
    }

    /** One page of threads or replies from "offset"; "next" is the following offset, or -1. */
    private JSONObject discussion(JSONArray all, Map<String, String> p) throws Exception {
        int size = data.getInt("discussion_page_size");
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(offset + size, all.length()); i++) {
            JSONObject post = new JSONObject(all.getJSONObject(i).toString());
            post.put("author_icon", imageUrl(post.getString("author_icon")));
            // Posts of the asking user would be marked as theirs; the data's authors are others.
            post.put("is_author", 0);
            // Only threads carry "replies", so only threads get a reply count and photo URLs;
            // replies pass with their other fields as stored.
            if (post.has("replies")) {
                post.put("num_replies", post.getJSONArray("replies").length());
                post.remove("replies");
                // These photos belong to the copied post, so rewriting them leaves the data's
                // photos as file names.
                for (JSONObject photo : list(post.getJSONArray("photos"))) {
                    photo.put("photo", imageUrl(photo.getString("photo"))).put("photo_tn", imageUrl(photo.getString("photo_tn")));
                }
            }
            page.put(post);
        }
        int next = offset + size < all.length() ? offset + size : -1;
        return new JSONObject().put("data", page).put("next", next);
    }

    /** The ad network's promotions, as many as ad_count asks for. */
    private JSONObject gameAds(Map<String, String> p) throws Exception {
        int count = Integer.parseInt(p.getOrDefault("ad_count", "50"));
        JSONArray ads = new JSONArray();
        for (JSONObject g : list(data.getJSONArray("game_ads"))) {
            // Takes the first ad_count ads in data order; the loop keeps running but adds no more.
            if (ads.length() < count) {
                ads.put(new JSONObject().put("title", g.getString("title")).put("click_url", g.getString("click_url"))
                        .put("icon_url", imageUrl(g.getString("icon")))
                        .put("app_details", new JSONObject().put("publisher", g.getString("publisher"))
                                .put("store_rating", g.getString("store_rating")).put("category", g.getString("category"))
                                .put("installs", g.getString("installs"))));
            }
        }
        return new JSONObject().put("ads", ads);
    }

    /** Whether the user has sent a purchase record, which buys the app free of ads. */
    private boolean purchased(String uuid) {
        // Called from answer under handle's lock; the current request is already logged, so a
        // purchase record marks its own sender at once.
        for (Map<String, String> request : requests) {
            if (request.get("_path").equals("/api/user/submit_purchase_record") && request.get("uuid").equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    /** Routes whose number starts with q, the one calling nearest to lat/lng first. */
    private JSONObject routeSuggestions(Map<String, String> p) throws Exception {
        final double[] here = {Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng"))};
        // An empty q keeps every route.
        String q = p.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        final Map<JSONObject, Double> distance = new HashMap<>();
        for (JSONObject r : list(data.getJSONArray("routes"))) {
            if (r.getString("route_name").toLowerCase(Locale.ROOT).startsWith(q)) {
                double nearest = Double.MAX_VALUE;
                // Direction 1 alone suffices, since direction 2 lists the same stops reversed.
                for (String code : stopCodes(r, 1)) {
                    nearest = Math.min(nearest, km(here, code));
                }
                List<JSONObject> stops = stops(r, 1);
                JSONObject s = new JSONObject().put("route_id", r.getInt("route_id"))
                        .put("route_name", r.getString("route_name"))
                        .put("company_name", company(r.getString("company_code")).getString("name_en"))
                        .put("start", stops.get(0).getString("name"))
                        .put("end", stops.get(stops.size() - 1).getString("name"));
                distance.put(s, nearest);
                found.add(s);
            }
        }
        found.sort(Comparator.comparing(distance::get));
        return new JSONObject().put("data", new JSONArray(found));
    }

    private JSONObject getoffRouteStops(Map<String, String> p) throws Exception {
        JSONObject r = route(p);
        JSONArray directions = new JSONArray();
        // The answer's data holds two arrays, direction 1 then direction 2, with stop_seq counted
        // from 1 in each.
        for (int seq = 1; seq <= 2; seq++) {
            JSONArray stops = new JSONArray();
            List<JSONObject> list = stops(r, seq);
            for (int i = 0; i < list.size(); i++) {
                stops.put(new JSONObject().put("stop", list.get(i).getString("name")).put("stop_seq", i + 1)
                        .put("lat", list.get(i).getDouble("lat")).put("lng", list.get(i).getDouble("lng")));
            }
            directions.put(stops);
        }
        return new JSONObject().put("data", directions);
    }

    /** The category's places, nearest to lat/lng first. */
    private JSONObject placeItems(Map<String, String> p) throws Exception {
        final double[] here = {Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng"))};
        int category = Integer.parseInt(p.get("cat_id"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : list(data.getJSONArray("places"))) {
            if (place.getInt("cat_id") == category) {
                found.add(place);
            }
        }
        // optDouble gives NaN for a place without coordinates, and Double's ordering puts NaN
        // after every number, so such places come last.
        found.sort(Comparator.comparing(place -> km(here[0], here[1], place.optDouble("lat"), place.optDouble("lng"))));
        JSONArray items = new JSONArray();
        for (JSONObject place : found) {
            items.put(new JSONObject().put("item_id", place.getString("item_id")).put("title", place.getString("title"))
                    .put("image", imageUrl(place.getString("image"))).put("content", place.getString("content")));
        }
        // A category missing from the data keeps template 1; if an id repeats, the last one wins.
        int template = 1;
        for (JSONObject c : list(data.getJSONArray("place_categories"))) {
            if (c.getInt("id") == category) {
                template = c.getInt("template");
            }
        }
        return new JSONObject().put("data", items).put("template", template);
    }

    private JSONObject placeDetails(Map<String, String> p) throws Exception {
        for (JSONObject place : list(data.getJSONArray("places"))) {
            if (place.getString("item_id").equals(p.get("item_id"))) {
                return new JSONObject().put("data", new JSONObject().put("content", place.getString("details"))
                        .put("share_link", qrLink(place.getDouble("lat"), place.getDouble("lng"), place.getString("title")))
                        .put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng")));
            }
        }
        // An unknown item answers an empty object, without a "data" key.
        return new JSONObject();
    }

    /** A plain square of one colour, picked from the image's name. */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // The hue comes from the low 8 bits of the path's hash, so the same path always gives the
        // same colour.
        Color colour = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Data helpers

    private static String page(String body) {
        // Declares UTF-8 to match the charset handle names for HTML answers.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    /** The data names image files; this server serves them under /images/. */
    private static String imageUrl(String name) {
        // The name must end in ".png" for answer to serve it; other names answer 404.
        return "http://api.example/images/" + name;
    }

    private static JSONArray withImageUrls(JSONArray array) throws Exception {
        // Copied through toString so the data keeps file names.
        JSONArray copy = new JSONArray(array.toString());
        for (int i = 0; i < copy.length(); i++) {
            copy.getJSONObject(i).put("image", imageUrl(copy.getJSONObject(i).getString("image")));
        }
        return copy;
    }

    /**
     * Returns the objects held in the array, not copies; journeys compares routes by reference
     * because of this.
     */
    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private JSONObject route(Map<String, String> p) throws Exception {
        for (JSONObject r : list(data.getJSONArray("routes"))) {
            // Compared as text, so "07" does not find route 7; no match throws, which answers 500.
            if (String.valueOf(r.getInt("route_id")).equals(p.get("route_id"))) {
                return r;
            }
        }
        throw new IllegalArgumentException("No route " + p.get("route_id"));
    }

    private JSONObject company(String code) throws Exception {
        for (JSONObject c : list(data.getJSONArray("companies"))) {
            if (c.getString("company_code").equals(code)) {
                return c;
            }
        }
        throw new IllegalArgumentException("No company " + code);
    }

    /** Direction 1 runs from the first stop listed to the last, direction 2 back. */
    List<String> stopCodes(JSONObject route, int seq) throws Exception {
        JSONArray array = route.getJSONArray("stops");
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            codes.add(array.getString(i));
        }
        if (seq == 2) {
            Collections.reverse(codes);
        }
        return codes;
    }

    private List<JSONObject> stops(JSONObject route, int seq) throws Exception {
        List<JSONObject> stops = new ArrayList<>();
        for (String code : stopCodes(route, seq)) {
            stops.add(data.getJSONObject("stops").getJSONObject(code));
        }
        return stops;
    }

    private String stopName(String code) throws Exception {
        return data.getJSONObject("stops").getJSONObject(code).getString("name");
    }

    /** Every stop and place with its name, position and kind, for suggestions and for looking up names. */
    private List<JSONObject> places() throws Exception {
        List<JSONObject> all = new ArrayList<>();
        JSONObject stops = data.getJSONObject("stops");
        // Key order of a JSONObject is not fixed, which is why the list is sorted by name below.
        for (Iterator<String> it = stops.keys(); it.hasNext(); ) {
            JSONObject s = stops.getJSONObject(it.next());
            all.add(new JSONObject().put("name", s.getString("name")).put("lat", s.getDouble("lat"))
                    .put("lng", s.getDouble("lng")).put("kind", "Bus stop"));
        }
        for (JSONObject place : list(data.getJSONArray("places"))) {
            all.add(new JSONObject().put("name", place.getString("title")).put("lat", place.getDouble("lat"))
                    .put("lng", place.getDouble("lng")).put("kind", "Place"));
        }
        all.sort(Comparator.comparing(o -> o.optString("name")));
        return all;
    }

    /** The given coordinates, or when they are 0.0 the stop or place whose name holds the text. */
    double[] point(String name, String lat, String lng) throws Exception {
        // A missing coordinate counts as 0.
        double la = Double.parseDouble(lat == null ? "0" : lat);
        double ln = Double.parseDouble(lng == null ? "0" : lng);
        // Both must be non-zero; a point lying exactly on the equator or meridian is looked up by
        // name instead.
        if (la != 0 && ln != 0) {
            return new double[]{la, ln};
        }
        String wanted = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        for (JSONObject place : places()) {
            // The first name in alphabetical order that contains the text wins: "mong" matches
            // whichever stop or place sorts first among those holding it; an empty or missing name
            // finds nothing and gives null.
            if (!wanted.isEmpty() && place.getString("name").toLowerCase(Locale.ROOT).contains(wanted)) {
                return new double[]{place.getDouble("lat"), place.getDouble("lng")};
            }
        }
        return null;
    }

    List<String> nearestStops(double lat, double lng, double withinKm) throws Exception {
        Map<String, Double> distance = new HashMap<>();
        for (Iterator<String> it = data.getJSONObject("stops").keys(); it.hasNext(); ) {
            String code = it.next();
            double d = km(lat, lng, data.getJSONObject("stops").getJSONObject(code));
            // The bound is inclusive.
            if (d <= withinKm) {
                distance.put(code, d);
            }
        }
        List<String> codes = new ArrayList<>(distance.keySet());
        codes.sort(Comparator.comparing(distance::get));
        return codes;
    }

    /** Index in [from, to) of the stop nearest the point, if within walkKm; -1 otherwise. */
    private int nearestIndex(List<String> codes, double[] point, int from, int to, double walkKm) throws Exception {
        int best = -1;
        for (int i = from; i < to; i++) {
            double d = km(point, codes.get(i));
            // Strict less-than keeps the earlier stop on a tie.
            if (d <= walkKm && (best < 0 || d < km(point, codes.get(best)))) {
                best = i;
            }
        }
        return best;
    }

    private double km(double[] point, String code) throws Exception {
        return km(point[0], point[1], data.getJSONObject("stops").getJSONObject(code));
    }

    private static double km(double lat, double lng, JSONObject stop) throws Exception {
        return km(lat, lng, stop.getDouble("lat"), stop.getDouble("lng"));
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Haversine on a sphere of radius 6371 km: a step of 0.01° of latitude gives about 1.11
        // km.
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
