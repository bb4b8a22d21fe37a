package app.download3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.db.SpotRepository;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.welrirel.android.environment.db.contact.Spot2Data;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** A spot data file: fetched from the data folder, decrypted with the pass, stored under its pref code. */
@RunWith(RobolectricTestRunner.class)
public class Spot2DataDownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** bzip2, then the salted AES form that EncryptedStreams reads. */
    private static byte[] pack(String text, String pass) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (OutputStream out = new BZip2CompressorOutputStream(plain)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] salt = "saltsalt".getBytes(StandardCharsets.US_ASCII);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(pass.getBytes(StandardCharsets.UTF_8));
        byte[] key = md5.digest(salt);
        md5.update(key);
        md5.update(pass.getBytes(StandardCharsets.UTF_8));
        byte[] iv = md5.digest(salt);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("Salted__".getBytes(StandardCharsets.US_ASCII));
        out.write(salt);
        out.write(cipher.doFinal(plain.toByteArray()));
        return out.toByteArray();
    }

    @Test
    public void aDownloadCutShortKeepsThePrefecturesStoredSpots() throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SpotRepository.SpotDao.insertSpots(context, new Spot2Data[] {new Spot2Data(7, "Tower", "たわー", 35.0, 139.0,
                "http://s/7", "site", "13101", "a", "addr", "g", "d", 0L, "sch", "k", "0.0")});
        // A new file of 80 spots with their 768 vector values, more than one bzip2 block; its
        // download breaks off before the end.
        StringBuilder json = new StringBuilder("{");
        Random random = new Random(1);
        for (int spot = 0; spot < 80; spot++) {
            json.append(spot == 0 ? "" : ",").append("\"").append(spot + 8)
                    .append("\":{\"spot_name\":\"Park\",\"lat\":\"35.1\",\"lng\":\"139.1\",\"CITYCODE\":\"13102\"");
            for (int v = 0; v < 768; v++) {
                json.append(",\"").append(v).append("\":").append(random.nextDouble());
            }
            json.append("}");
        }
        byte[] file = pack(json.append("}").toString(), "secret");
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

        assertEquals(1, SpotRepository.SpotDao.countSpots(context, "13", null));
    }
}
