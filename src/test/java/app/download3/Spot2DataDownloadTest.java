/*
 * Checks that a spot data download that stops short leaves the spots already stored for its
 * prefecture in place. One spot with city code 13101 is inserted first. The served file holds 80
 * new spots under city code 13102 but lacks its last 20 bytes. execute() returns false and the
 * count for pref 13 stays at 1.
 */
package app.download3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.db.SpotRepository;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;

import jp.co.welrirel.android.environment.db.contact.Spot2Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** A spot data file: fetched from the data folder, decrypted with the pass, stored under its pref code. */
@RunWith(RobolectricTestRunner.class)
public class Spot2DataDownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aDownloadCutShortKeepsThePrefecturesStoredSpots() throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SpotRepository.SpotDao.insertSpots(context, new Spot2Data[] {new Spot2Data(7, "Tower", "たわー", 35.0, 139.0,
                "http://s/7", "site", "13101", "a", "addr", "g", "d", 0L, "sch", "k", "0.0")});
        // A new file of 80 spots with their 768 vector values, more than one bzip2 block; its
        // download breaks off before the end.
        StringBuilder json = new StringBuilder("{");
        // A fixed seed makes the vector values, and so the file, the same on every run.
        Random random = new Random(1);
        for (int spot = 0; spot < 80; spot++) {
            // Spot keys run from 8 to 87, so none of them clashes with the stored spot 7.
            json.append(spot == 0 ? "" : ",").append("\"").append(spot + 8)
                    .append("\":{\"spot_name\":\"Park\",\"lat\":\"35.1\",\"lng\":\"139.1\",\"CITYCODE\":\"13102\"");
            for (int v = 0; v < 768; v++) {
                json.append(",\"").append(v).append("\":").append(random.nextDouble());
            }
            json.append("}");
        }
        byte[] file = LocalNewsDataDownloadTest.pack(json.append("}").toString(), "secret");
        // The packed file is 16 header bytes plus whole 16-byte blocks; cutting 20 bytes leaves a
        // ciphertext 4 bytes short of a block boundary, and the end of the bzip2 stream is lost
        // with it.
        byte[] body = Arrays.copyOf(file, file.length - 20);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/data/13_spot.bz2", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ShadowSystemProperties.override("contents.server.url", "http://localhost:" + server.getAddress().getPort() + "/");
        try {
            assertFalse(new Spot2DataDownload(context, "secret", "13_spot.bz2", "13", null).execute());
        } finally {
            server.stop(0);
        }

        // 1: the earlier spot survives and none of the 80 spots from the broken file are kept.
        assertEquals(1, SpotRepository.SpotDao.countSpots(context, "13", null));
    }
}
