/*
 * Tests the finance search screen against a real HTTP server from the JDK, bound to a free
 * localhost port, whose /finance_table.php handler returns a one-row JSON table chosen by the
 * request's query value. The eps.server.url system property is pointed at that port before the
 * activity is built. The test types words into the query box, uses waitUntil to let the downloads
 * and the search settle, then clicks the single matching row and checks the result extras the
 * activity hands back. The server is stopped in a finally block, so the port is released even when
 * an assert fails.
 */
package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.welrirel.android.emopar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The finance search screen loads the STOCK and FX tables from a local EPS server, finds the typed
 * word in them and hands the chosen row back to its caller.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingFinanceSearchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the exact string STOCK selects the stock table; any other value, for example an FX
     * type, gets the FX row.
     */
    private static String table(String type) {
        return "STOCK".equals(type)
                ? "{\"items\":[{\"symbol\":\"7203.T\",\"stockcode\":\"7203\",\"displayname\":\"トヨタ自動車\","
                + "\"shortname\":\"トヨタ\",\"hiragananame\":\"とよたじどうしゃ\",\"searchstring\":\"7203 トヨタ自動車 とよたじどうしゃ\","
                + "\"type\":\"STOCK\"}]}"
                : "{\"items\":[{\"symbol\":\"EURJPY=X\",\"stockcode\":\"EURJPY=X\",\"displayname\":\"ユーロ / 円\","
                + "\"shortname\":\"ユーロ\",\"hiragananame\":\"ゆーろ\",\"searchstring\":\"EURJPY=X ゆーろ\",\"type\":\"FX-REU\"}]}";
    }

    /**
     * Tries up to 200 rounds; each sleeps 20 ms of real time for the download threads and then
     * advances the main looper by 200 ms so queued and delayed UI work runs. It gives up after
     * about 4 seconds of sleep without failing, leaving the verdict to the caller's asserts.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    @Test
    public void typedWordFindsTheDownloadedRowAndReturnsIt() throws Exception {
        // The access log provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Port 0 lets the system pick a free port; it is read back later with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/finance_table.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Takes everything after the first '=' of the query as the table type: a query such as
            // x=STOCK yields STOCK.
            byte[] body = table(query.substring(query.indexOf('=') + 1)).getBytes(StandardCharsets.UTF_8);
            // The header gets the byte length, not the character count, because the Japanese text
            // takes several bytes per character in UTF-8.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ShadowSystemProperties.override("eps.server.url", "http://localhost:" + server.getAddress().getPort() + "/");
        try {
            ActivityController<SettingFinanceSearch> controller = Robolectric.buildActivity(SettingFinanceSearch.class).setup();
            SettingFinanceSearch activity = controller.get();
            EditText query = activity.findViewById(R.id.editbox_query);
            ListView list = activity.findViewById(R.id.list_result);
            TextView status = activity.findViewById(R.id.text_status);

            // A word that no row holds leaves the list empty, once both tables have arrived.
            query.setText("そにー");
            // contentEquals compares the view's CharSequence with the formatted zero count
            // directly, without converting the view's text to a String first.
            waitUntil(() -> activity.getString(R.string.finance_search_count, 0).contentEquals(status.getText()));
            assertEquals(0, list.getAdapter().getCount());

            query.setText("とよた");
            // Only the stock row holds とよた in its hiragana name and search string, so exactly one
            // result is expected.
            waitUntil(() -> list.getAdapter().getCount() > 0);
            assertEquals(activity.getString(R.string.finance_search_count, 1), status.getText().toString());
            // Position 0 is the single matching row; the click ends the screen with its result.
            shadowOf(list).performItemClick(0);

            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            // The asserted values show the mapping: stockcode becomes id, symbol becomes code,
            // displayname becomes name and type is passed through.
            assertEquals("7203", result.getStringExtra("id"));
            assertEquals("7203.T", result.getStringExtra("code"));
            assertEquals("トヨタ自動車", result.getStringExtra("name"));
            assertEquals("STOCK", result.getStringExtra("type"));
        } finally {
            server.stop(0);
        }
    }
}
