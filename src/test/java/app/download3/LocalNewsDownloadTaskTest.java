/*
 * Serves a one-item news list from a local server, runs a LocalNewsDownloadTask for pref 13, and
 * checks three things: the query it sent, the listener call and what the news table holds
 * afterwards. The listener is a method reference that appends each boolean it gets to a list, so
 * the test can assert a single call with true. setNewsList is called before execute() to supply
 * the pref codes that the query is built from.
 */
package app.download3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.db.LocalNewsDao;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** The local news download as LocalNewsCatcher runs it: the listed prefs' news stored, the news listener told. */
@RunWith(RobolectricTestRunner.class)
public class LocalNewsDownloadTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newsOfTheListedPrefsIsStored() throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Records the raw query string of each request; one entry means one request for the one
        // listed pref.
        List<String> queries = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/localnews/list", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            // The item carries its own pref_code, matching the listed pref, and the current time
            // as its date.
            byte[] body = ("{\"news\":[{\"title\":\"a fire\",\"date\":" + System.currentTimeMillis()
                    + ",\"url\":\"http://n/1\",\"pref_code\":\"13\",\"site\":\"s\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ShadowSystemProperties.override("contents.server.url", "http://localhost:" + server.getAddress().getPort() + "/");
        List<Boolean> told = new ArrayList<>();
        LocalNewsDownloadTask task = new LocalNewsDownloadTask(context, null, told::add);
        task.setNewsList(Collections.singletonList("13"));
        try {
            assertTrue(task.execute());
        } finally {
            server.stop(0);
        }

        // A single listed pref gives a single request whose query is that pref's code.
        assertEquals(Collections.singletonList("pref_code=13"), queries);
        assertEquals(Collections.singletonList(true), told);
        assertEquals(1, LocalNewsDao.Companion.countNewsByPrefCode(context, "13"));
        assertEquals("a fire", LocalNewsDao.Companion.getNewsByPrefCodes(context, Collections.singletonList("13")).get(0).getTitle());
        // A positive value shows that the run recorded an update time for pref 13.
        assertTrue(LocalNewsDao.Companion.getLastUpdateTimestamp(context, "13") > 0);
    }
}
