/*
 * Runs the station search and route search screens against an HttpServer on a free localhost port,
 * whose address reaches the app through the eps.server.url system property. The station endpoint
 * returns one departure and two arrival candidates to every request. The route endpoint returns an
 * empty route list when the request body contains to=3, and one route with a single section
 * otherwise. The searches answer on another thread, so waitForResult polls the main looper until
 * an activity has been started or a toast shown. The tests then follow the intents from screen to
 * screen, building each next activity from the intent the previous one started.
 */
package jp.co.welrirel.android.emopar.preference.railroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.EditText;
import app.db.RailRouteDao;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import jp.co.welrirel.android.emopar.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/** The rail route screens search stations, then routes, through the download jobs against a local EPS server. */
@RunWith(RobolectricTestRunner.class)
public class RailRouteSearchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created for each test in startServer and stopped in stopServer.
     */
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // The access log provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Port 0 lets the system pick any free port; the real port is read back through getAddress
        // when the property is set.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/ekitan_station.php", exchange -> reply(exchange,
                "{\"status\":\"0\",\"from\":[{\"name\":\"東京\",\"code\":\"1\"}],"
                        + "\"to\":[{\"name\":\"新宿\",\"code\":\"2\"},{\"name\":\"新宿三丁目\",\"code\":\"3\"}]}"));
        server.createContext("/ekitan_route.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
            // Choosing 新宿三丁目 (code 3) as the arrival yields no routes, which the second test
            // relies on. Any other body gets the 中央線 route.
            reply(exchange, body.contains("to=3") ? "{\"status\":\"0\",\"routes\":[]}"
                    : "{\"status\":\"0\",\"routes\":[[{\"rideon\":\"東京\",\"rideon_code\":\"1\","
                    + "\"getoff\":\"新宿\",\"getoff_code\":\"2\",\"line\":\"中央線\",\"color\":\"F15A22\","
                    + "\"rescue_code\":\"11\",\"rescue_name\":\"JR\",\"read_name\":\"ちゅうおうせん\"}]]}");
        });
        server.start();
        // The property is set after start, when the port is known and the server already accepts
        // requests.
        ShadowSystemProperties.override("eps.server.url", "http://localhost:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String body) throws java.io.IOException {
        // The length is taken from the UTF-8 bytes, not the string, because the Japanese text
        // takes more bytes than characters.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the main looper until the search thread has handed on a started screen or a toast. */
    private Intent waitForResult() throws InterruptedException {
        // At most 200 rounds of 25 ms, about five seconds, before the test fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Returns null when only a toast appeared, which the no-route test expects.
            if (next != null || ShadowToast.getLatestToast() != null) {
                return next;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no result from the search");
    }

    @Test
    public void stationSearchWithSeveralCandidatesOpensTheStationChoice() throws Exception {
        RailRouteSearchActivity search = Robolectric.buildActivity(RailRouteSearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.searHistoryStartStain)).setText("東京");
        ((EditText) search.findViewById(R.id.searHistoryEndStain)).setText("新宿");
        search.findViewById(R.id.searHistorySearchButton).performClick();

        Intent choice = waitForResult();
        assertEquals(RailRouteStationSelectActivity.class.getName(), choice.getComponent().getClassName());
        // Candidates arrive as JSON strings keyed by index, then by name to code: departure index
        // 0 is 東京 with code 1, and arrival index 1 is 新宿三丁目 with code 3.
        assertEquals("1", new JSONObject(choice.getStringExtra("rideonstations")).getJSONObject("0").getString("東京"));
        assertEquals("3", new JSONObject(choice.getStringExtra("getoffstations")).getJSONObject("1").getString("新宿三丁目"));

        // The first candidates are preselected: the route search for 東京 -> 新宿 opens the route choice.
        RailRouteStationSelectActivity select = Robolectric.buildActivity(RailRouteStationSelectActivity.class, choice).setup().get();
        select.findViewById(R.id.search_button).performClick();
        Intent routes = waitForResult();
        assertNotNull(routes);
        assertTrue(routes.getComponent().getClassName().endsWith(".preference.railroute.RailRouteSelectActivity"));
        // linesections is an array of routes, each an array of sections, so [0][0] is the only
        // section of the only route served.
        JSONObject section = new JSONArray(routes.getStringExtra("linesections")).getJSONArray(0).getJSONObject(0);
        assertEquals("中央線", section.getString("line"));
        assertEquals("11", section.getString("rescue_code"));

        // The route choice lists the route; choosing it stores it and opens the route settings.
        RailRouteSelectActivity routeChoice = Robolectric.buildActivity(RailRouteSelectActivity.class, routes).setup().get();
        // Choosing the route is expected to store it through RailRouteDao and then start the route
        // settings with SHOWTOAST set.
        routeChoice.findViewById(R.id.snttCardRyutouButton).performClick();
        assertEquals("中央線", RailRouteDao.getAllRoutes(app).get(0).getLineSections().get(0).getLine());
        Intent settings = shadowOf(routeChoice).getNextStartedActivity();
        assertEquals(RailRouteSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("SHOWTOAST", false));

        // Opened without routes, it closes.
        assertTrue(Robolectric.buildActivity(RailRouteSelectActivity.class).setup().get().isFinishing());
    }

    @Test
    public void routeSearchWithNoRoutesShowsTheNoRouteToast() throws Exception {
        // Built by hand in the same JSON shape the station search produces, with 新宿三丁目 as the only
        // arrival, so the server takes its empty-route branch.
        Intent choice = new Intent(app, RailRouteStationSelectActivity.class)
                .putExtra("rideonstations", "{\"0\":{\"東京\":\"1\"}}")
                .putExtra("getoffstations", "{\"0\":{\"新宿三丁目\":\"3\"}}");
        RailRouteStationSelectActivity select = Robolectric.buildActivity(RailRouteStationSelectActivity.class, choice).setup().get();
        select.findViewById(R.id.search_button).performClick();

        // A toast with no started activity makes waitForResult return null.
        assertEquals(null, waitForResult());
        assertEquals(app.getString(R.string.route_not_exist), ShadowToast.getTextOfLatestToast());
    }
}
