/*
 * Runs a station search and then a route search against one local server that records each posted
 * body, and separately checks a route search whose server answers 500. The server, its three paths
 * and the eps.server.url property are set up before each test and stopped after it. JUnit makes a
 * new instance per test, so each test starts with an empty body list. The route request uses fixed
 * codes rather than the station results. The callbacks are Kotlin function types, so each Java
 * lambda returns Unit.INSTANCE.
 */
package app.download3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.LineSection;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** Station search then route search, as the rail route screens run them, against a local EPS server. */
@RunWith(RobolectricTestRunner.class)
public class SearchRouteDownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Request bodies in arrival order: index 0 is the station search, index 1 the route search.
     */
    private final List<String> bodies = new ArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // The access log provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/ekitan_station.php", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
            // The from list has one candidate and the to list two, which the size assertions
            // check.
            reply(exchange, 200, "{\"status\":\"0\",\"from\":[{\"name\":\"東京\",\"code\":\"1\"}],"
                    + "\"to\":[{\"name\":\"新宿\",\"code\":\"2\"},{\"name\":\"新宿三丁目\",\"code\":\"3\"}]}");
        });
        server.createContext("/ekitan_route.php", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
            // One route made of one section; the colour is a six-digit hex string that
            // getLineColorInt is checked to read as 0xF15A22.
            reply(exchange, 200, "{\"status\":\"0\",\"routes\":[[{\"rideon\":\"東京\",\"rideon_code\":\"1\","
                    + "\"getoff\":\"新宿\",\"getoff_code\":\"2\",\"line\":\"中央線\",\"color\":\"F15A22\","
                    + "\"rescue_code\":\"11\",\"rescue_name\":\"JR\",\"read_name\":\"ちゅうおうせん\"}]]}");
        });
        // Any path under broken/ answers 500 with no body, for the failure test.
        server.createContext("/broken/", exchange -> reply(exchange, 500, ""));
        server.start();
        ShadowSystemProperties.override("eps.server.url", "http://localhost:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For HttpServer, -1 means no response body, while 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void stationCandidatesThenRouteSections() {
        HashMap<String, List<SearchStationDownload.StationCandidate>> found = new HashMap<>();
        // Array slots let the lambdas store results, since captured locals must be effectively
        // final.
        String[] status = new String[2];
        new SearchStationDownload(context, "東京", "新宿", (s, map) -> {
            status[0] = s;
            found.putAll(map);
            return Unit.INSTANCE;
        }).execute();

        assertEquals("0", status[0]);
        assertEquals("1", found.get("from").get(0).getCode());
        assertEquals(2, found.get("to").size());
        // The station names go UTF-8 percent-encoded in the form body; the token value that
        // follows is not checked.
        assertTrue(bodies.get(0), bodies.get(0).startsWith("appid=YOUR_APP_ID&from=%E6%9D%B1%E4%BA%AC&to=%E6%96%B0%E5%AE%BF&token="));

        List<ArrayList<LineSection>> routes = new ArrayList<>();
        // Three codes: the first is sent as from, the middle as via1 and the last as to, as the
        // body assertion shows.
        new SearchRouteDownload(context, Arrays.asList("1", "9", "2"), (s, list) -> {
            status[1] = s;
            routes.addAll(list);
            return Unit.INSTANCE;
        }).execute();

        assertEquals("0", status[1]);
        assertTrue(bodies.get(1), bodies.get(1).startsWith("appid=YOUR_APP_ID&from=1&via1=9&to=2&"));
        // toString joins ride-on station, line name in brackets and get-off station with dashes.
        assertEquals("東京-[中央線]-新宿", routes.get(0).get(0).toString());
        assertEquals(0xF15A22, routes.get(0).get(0).getLineColorInt());
    }

    @Test
    public void serverFailureGivesServerErrorStatusAndNoRoutes() {
        // Points the base URL at the failing path, so the route request reaches the 500 handler.
        ShadowSystemProperties.override("eps.server.url", "http://localhost:" + server.getAddress().getPort() + "/broken/");
        String[] status = new String[1];
        List<ArrayList<LineSection>> routes = new ArrayList<>();
        boolean result = new SearchRouteDownload(context, Arrays.asList("1", "2"), (s, list) -> {
            status[0] = s;
            routes.addAll(list);
            return Unit.INSTANCE;
        }).execute();

        assertEquals(false, result);
        assertEquals("200", status[0]);
        // The callback still runs on failure, and the list it gets is empty.
        assertTrue(routes.isEmpty());
    }
}
