/*
 * Runs a weather download for area 13 against a local server that records each request's query and
 * body together, answers with an XML forecast for one point, and checks the stored row. Character
 * and area are set on the download before execute(). The request assertion shows the area in both
 * the URL query and the form body, with the character only in the body. The stored row is read
 * through the content resolver by point name. Its time is the item's day at midnight plus its
 * hour.
 */
package app.download3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.contact.Weather;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** The weather download as its crawler runs it: area and character posted to the EPS server, points stored. */
@RunWith(RobolectricTestRunner.class)
public class WniWeatherDownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pointForecastIsStoredForTheNamedArea() throws Exception {
        // The access log provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Each entry is the query, a space, then the raw body, so one string assertion covers
        // both.
        List<String> requests = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/weather.php", exchange -> {
            requests.add(exchange.getRequestURI().getQuery() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
            // One point with one item whose day is in yyyyMMdd form and whose hour is a separate
            // field.
            byte[] body = ("<weathernews><point><name>TOKYO</name><item><day>20261216</day><hour>9</hour>"
                    + "<weather>100</weather><temp>12</temp><rain>0</rain></item></point></weathernews>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ShadowSystemProperties.override("eps.server.url", "http://localhost:" + server.getAddress().getPort() + "/");
        // Declared outside the try so the server is stopped before the result is asserted.
        boolean result;
        try {
            WniWeatherDownload download = new WniWeatherDownload(context, null);
            download.setCharacter("emo");
            download.setArea("13");
            result = download.execute();
        } finally {
            server.stop(0);
        }

        assertTrue(result);
        assertEquals("area=13 appid=YOUR_APP_ID&area=13&char=emo&token=disapproval", requests.get(0));
        // Expected TIMEMILLIS: the day parsed at midnight in the default time zone, plus 9 ×
        // 3,600,000 = 32,400,000 ms.
        long nine = new SimpleDateFormat("yyyyMMdd", Locale.US).parse("20261216").getTime() + 9 * 3600 * 1000L;
        // Rows are keyed by the point's name from the XML, not by the area code that was
        // requested.
        try (Cursor cursor = context.getContentResolver().query(Weather.URI_POINT, null, "AREA=?",
                new String[] {"TOKYO"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(nine, cursor.getLong(cursor.getColumnIndexOrThrow("TIMEMILLIS")));
            // The temperature is stored and read back as text.
            assertEquals("12", cursor.getString(cursor.getColumnIndexOrThrow("TEMP")));
        }
    }
}
