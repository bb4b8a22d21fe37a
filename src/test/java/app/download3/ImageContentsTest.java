/*
 * Runs an image contents request against a local HTTP server that records each URL-decoded request
 * body and answers with one image entry. Two images are added and one is removed before execute(),
 * so the test can check two things: only the remaining image is posted, and the size given when it
 * was added survives the answer. The removed image reads back as -1.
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** The image URL request as ContentsImageCatcher runs it: the pending images asked, removed ones forgotten. */
@RunWith(RobolectricTestRunner.class)
public class ImageContentsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pendingImagesAreAskedAndTheAnswerKept() throws Exception {
        // The access log provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Filled on the server's thread with each decoded form body, so the assertions can read
        // what execute() posted.
        List<String> requests = new ArrayList<>();
        String answer = "{\"response\":\"E0000000\",\"data\":[{\"category\":\"news\",\"id\":\"7\",\"url\":\"http://x/7.webp\"}]}";
        // Port 0 lets the system pick a free port, which is read back from getAddress() when the
        // server URL property is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/image.php", exchange -> {
            requests.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.US_ASCII), "UTF-8"));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The handler listens on image.php under this base URL; the property is set only after
        // start() because the port is unknown before then.
        ShadowSystemProperties.override("eps.server.url", "http://localhost:" + server.getAddress().getPort() + "/");
        ImageContents contents = new ImageContents(context, null);
        contents.addImage("7", "news", 5000L);
        contents.addImage("8", "news", 6000L);
        // Removing image 8 before execute() is what the first assertion checks: the posted
        // contents list holds image 7 alone.
        contents.removeImage("8", "news");
        try {
            assertTrue(contents.execute());
        } finally {
            // Stopped in finally so a failing execute() still frees the port.
            server.stop(0);
        }

        assertTrue(requests.get(0), requests.get(0).contains("contents=[{\"category\":\"news\",\"id\":\"7\"}]"));
        assertEquals(5000L, contents.getSize("7", "news"));
        // The removed image, never sent and never answered, gives -1 from getSize.
        assertEquals(-1L, contents.getSize("8", "news"));
    }
}
