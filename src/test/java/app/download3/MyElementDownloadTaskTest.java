/*
 * Checks the access limit of MyElementDownloadTask. A first execute() fetches one element from a
 * local server and stores it, and a second task created right after returns false without making a
 * request. The handler's call counter proves that the second run stayed local. The lookup by word
 * shows that the stored element kept its category.
 */
package app.download3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.db.MyElementRepository;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.welrirel.android.environment.db.data.MyElementData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** The my-element download as MyElementCatcher runs it: new elements stored, then no access until the limit passes. */
@RunWith(RobolectricTestRunner.class)
public class MyElementDownloadTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void elementsAreStoredAndTheServerIsAskedOncePerLimit() throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Atomic because the handler runs on the HTTP server's thread while the test thread reads
        // the count.
        AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/myelement.php", exchange -> {
            calls.incrementAndGet();
            byte[] body = "{\"elements\":[{\"word\":\"tennis\",\"category\":\"hobby\",\"timelimit\":0}]}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ShadowSystemProperties.override("eps.server.url", "http://localhost:" + server.getAddress().getPort() + "/");
        try {
            // The first run finds no earlier access, so it asks the server and returns true after
            // storing the element.
            assertTrue(new MyElementDownloadTask(context, null).execute());
            // Within the access limit the server is not asked again, and nothing changed.
            assertFalse(new MyElementDownloadTask(context, null).execute());
        } finally {
            server.stop(0);
        }

        // Exactly one request over both runs.
        assertEquals(1, calls.get());
        // getElementsByWord hands back untyped items, hence the cast to MyElementData.
        assertEquals("hobby", ((MyElementData) MyElementRepository.getElementsByWord(context, "tennis").get(0)).getCategory());
    }
}
