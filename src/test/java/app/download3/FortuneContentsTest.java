/*
 * Serves a fixed JSON body at /fortune.php from a local HttpServer, whose address reaches
 * FortuneContents through the eps.server.url property. It runs execute() and stops the server. It
 * then checks that the JSON's date is reported by getDay, that ZodiacFortune reports a recent
 * fortune, and that the one listed constellation's total fortune text can be queried back.
 */
package app.download3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.db.ZodiacFortune;
import jp.co.welrirel.android.environment.db.data.FortuneDescription;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** The fortune download as FortuneCatcher runs it: the day's fortunes stored for ZodiacFortune. */
@RunWith(RobolectricTestRunner.class)
public class FortuneContentsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fortunesOfTheDayAreStored() throws Exception {
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Port 0 lets the system choose a free port, which is put into the property below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/fortune.php", exchange -> {
            // One constellation with a ranking, a text and a grade under the date 20261216. Only
            // the date and the text are asserted.
            byte[] body = ("{\"date\":\"20261216\",\"fortunes\":[{\"constellation\":\"牡羊座\",\"ranking\":3,"
                    + "\"total_fortune_text\":\"good\",\"total_fortune_grade\":4}]}").getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, not the character count, because the
            // body has Japanese characters.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The base URL ends with a slash, and the server answers only under /fortune.php.
        ShadowSystemProperties.override("eps.server.url", "http://localhost:" + server.getAddress().getPort() + "/");
        FortuneContents contents = new FortuneContents(context, null);
        try {
            assertTrue(contents.execute());
        } finally {
            // The server is stopped even if execute throws; the checks that follow read stored
            // data, not the network.
            server.stop(0);
        }

        // getDay gives back the date string exactly as it appears in the JSON.
        assertEquals("20261216", contents.getDay());
        assertTrue(ZodiacFortune.hasRecentFortune(context));
        // For this constellation, the All category's description is the total_fortune_text value,
        // good.
        assertEquals("good", ZodiacFortune.queryFortune(context, "牡羊座",
                FortuneDescription.FortuneCategory.All).getDescription());
    }
}
