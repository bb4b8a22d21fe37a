/*
 * Builds an encrypted, compressed news file in memory, serves it under the data folder path of a
 * local server, and checks that LocalNewsDataDownload stores its valid entry under the given pref
 * code. The JSON holds a full news item keyed 5 and an item keyed x with only a title. The count
 * of 1 shows the second item is not stored. The pack helper is also used by the spot download
 * test, so both downloads read the same file layout.
 */
package app.download3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.db.LocalNewsDao;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** A local news data file: fetched from the data folder, decrypted with the pass, stored under its pref code. */
@RunWith(RobolectricTestRunner.class)
public class LocalNewsDataDownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** bzip2, then the salted AES form that EncryptedStreams reads. */
    static byte[] pack(String text, String pass) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (OutputStream out = new BZip2CompressorOutputStream(plain)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // A fixed eight-byte salt makes the output the same on every run; the Salted__ layout
        // carries exactly eight salt bytes.
        byte[] salt = "saltsalt".getBytes(StandardCharsets.US_ASCII);
        // Key and IV follow the MD5 chaining that OpenSSL uses for salted passwords, one 16-byte
        // digest each.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(pass.getBytes(StandardCharsets.UTF_8));
        // digest(salt) appends the salt and resets the digest, so key = MD5(pass + salt), 16
        // bytes, which selects AES-128.
        byte[] key = md5.digest(salt);
        md5.update(key);
        md5.update(pass.getBytes(StandardCharsets.UTF_8));
        // The second round chains the first: IV = MD5(key + pass + salt), again 16 bytes, the AES
        // block size.
        byte[] iv = md5.digest(salt);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Layout: the 8-byte marker, the 8-byte salt, then the ciphertext, so the first 16 bytes
        // are header and the rest is whole 16-byte blocks.
        out.write("Salted__".getBytes(StandardCharsets.US_ASCII));
        out.write(salt);
        out.write(cipher.doFinal(plain.toByteArray()));
        return out.toByteArray();
    }

    @Test
    public void newsOfTheDataFileIsStoredUnderItsPrefCode() throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        String json = "{\"5\":{\"title\":\"a fire\",\"date\":" + System.currentTimeMillis()
                + ",\"url\":\"http://n/1\",\"site\":\"s\"},\"x\":{\"title\":\"skipped\"}}";
        byte[] body = pack(json, "secret");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The path is the data folder plus the file name handed to the download below.
        server.createContext("/data/27_news.bz2", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Data files come from contents.server.url, not the eps.server.url used by the
        // request-style downloads.
        ShadowSystemProperties.override("contents.server.url", "http://localhost:" + server.getAddress().getPort() + "/");
        try {
            // Arguments here: context, decryption pass, file name, pref code and a null last
            // argument.
            assertTrue(new LocalNewsDataDownload(context, "secret", "27_news.bz2", "27", null).execute());
        } finally {
            server.stop(0);
        }

        // 1, not 2: the title-only x entry is left out.
        assertEquals(1, LocalNewsDao.Companion.countNewsByPrefCode(context, "27"));
        assertEquals("a fire", LocalNewsDao.Companion.getNewsByPrefCodes(context, Collections.singletonList("27")).get(0).getTitle());
    }
}
