package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The stand-in server's rules that the jobs rest on, asked over http as the app asks. */
public class StubServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    static JSONObject get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    public void nearbyStopsComeNearestFirstWithTheRoutesLeavingThem() throws Exception {
        // Near the Star Ferry: its stop, then Jordan Road; Hung Hom is further than 1.5 km.
        JSONArray data = get("http://stops.service.example/api/search/stops?location=&lat=22.2940&lng=114.1690").getJSONArray("data");
        List<String> stops = new ArrayList<>();
        List<Integer> metres = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.getJSONObject(i);
            if (o.getInt("type") == 0) {
                stops.add(o.getString("stop"));
                metres.add(Integer.parseInt(o.getString("distance").replace("m", "")));
            }
        }
        assertEquals(List.of("Tsim Sha Tsui Star Ferry", "Jordan Road"), stops);
        assertTrue(metres.get(0) < 100 && metres.get(0) < metres.get(1));

        // The Star Ferry is the first stop of 1A and 2 and the last of their way back, so only
        // direction 1 leaves it: route rows follow their stop, heading for the far end.
        JSONObject first = data.getJSONObject(1);
        assertEquals("1A", first.getString("route_name"));
        assertEquals(1, first.getInt("route_seq"));
        assertEquals(1, first.getInt("stop_seq"));
        assertEquals("Kowloon Tong", first.getString("destination"));
        assertEquals("2", data.getJSONObject(2).getString("route_name"));
        assertEquals(0, data.getJSONObject(3).getInt("type"));

        // Nowhere near a stop: an empty list.
        assertEquals(0, get("http://stops.service.example/api/search/stops?location=&lat=22.5&lng=114.0").getJSONArray("data").length());
    }

    @Test
    public void pointToPointRidesEachRouteTheWayItGoes() throws Exception {
        String tst = "geo_lat1=22.2935&geo_lng1=114.1688";
        String mok = "geo_lat2=22.3193&geo_lng2=114.1694";
        JSONObject out = get("http://transit.example/api/search/p2p_search?location1=A&" + tst + "&location2=B&" + mok);
        JSONArray options = out.getJSONArray("data");
        assertEquals(2, options.length());
        for (int i = 0; i < options.length(); i++) {
            JSONObject leg = options.getJSONArray(i).getJSONObject(0);
            assertEquals(1, leg.getInt("route_seq"));
            assertEquals("Tsim Sha Tsui Star Ferry", leg.getString("stop"));
            assertEquals("Mong Kok (Nathan Road)", leg.getString("stop2"));
            assertTrue(leg.getInt("stop_seq") < leg.getInt("stop_seq2"));
        }
        // The taxi fare follows the tariff over 1.3 times the 2.87 km: $27 for 2 km, then 9 steps of $1.9.
        assertEquals(44.1, Double.parseDouble(out.getJSONObject("taxi").getString("fare")), 0.01);

        // The way back rides direction 2.
        JSONObject back = get("http://transit.example/api/search/p2p_search?location1=B&geo_lat1=22.3193&geo_lng1=114.1694"
                + "&location2=A&geo_lat2=22.2935&geo_lng2=114.1688").getJSONArray("data").getJSONArray(0).getJSONObject(0);
        assertEquals(2, back.getInt("route_seq"));
    }

    @Test
    public void pointToPointChangesRouteOnlyWhenNoneGoesThrough() throws Exception {
        // Central to Sha Tin by name, coordinates unknown: 5B to Causeway Bay, then 170 or N170.
        JSONArray options = get("http://transit.example/api/search/p2p_search?location1=" + enc("Central")
                + "&geo_lat1=0.0&geo_lng1=0.0&location2=" + enc("Sha Tin") + "&geo_lat2=0.0&geo_lng2=0.0").getJSONArray("data");
        assertTrue(options.length() > 0);
        JSONArray legs = options.getJSONArray(0);
        assertEquals(2, legs.length());
        assertEquals("5B", legs.getJSONObject(0).getString("route_name"));
        assertEquals(legs.getJSONObject(0).getString("stop2"), legs.getJSONObject(1).getString("stop"));
        assertEquals("Sha Tin Central", legs.getJSONObject(1).getString("stop2"));

        // A name that is nowhere: no options and no taxi.
        JSONObject none = get("http://transit.example/api/search/p2p_search?location1=Atlantis&geo_lat1=0&geo_lng1=0"
                + "&location2=B&geo_lat2=22.3193&geo_lng2=114.1694");
        assertEquals(0, none.getJSONArray("data").length());
        assertTrue(!none.has("taxi"));
    }

    @Test
    public void suggestionsMatchRouteNumbersByPrefixAndPlacesByName() throws Exception {
        JSONArray routes = get("http://transit.example/api/search/suggestions?q=1").getJSONArray("data");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < routes.length(); i++) {
            assertEquals("ROUTE", routes.getJSONObject(i).getString("type"));
            names.add(routes.getJSONObject(i).getString("suggestion"));
        }
        assertEquals(List.of("1A", "170"), names);

        // A name typed by the app is URL-encoded twice on the way; the server reads it as typed.
        JSONArray places = get("http://transit.example/api/search/suggestions?q=" + enc(enc("mong kok"))).getJSONArray("data");
        assertEquals(1, places.length());
        assertEquals("LOCATION", places.getJSONObject(0).getString("type"));
        assertEquals("22.3193,114.1694", places.getJSONObject(0).getString("company"));
    }
}
