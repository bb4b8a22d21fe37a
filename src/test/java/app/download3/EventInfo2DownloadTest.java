/*
 * Runs EventInfo2Download against a local HttpServer. The server gives a bzip2 passphrase at
 * /text, a bzip2 file list encrypted with that passphrase at /list, and encrypted CSV data under
 * /data/. execute() reads the passphrase and the list and schedules an alarm. The test broadcasts
 * the alarm's action and idles the main looper, then reads what reached the EventInfo2 provider
 * and EventRepository. The first case stores one prefecture and skips its file on a repeat run.
 * The second shows that a failed data fetch is requested again. The third calls the CSV parser
 * directly.
 */
package app.download3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.db.EventRepository;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.welrirel.android.environment.db.contact.EventInfo2;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The event download as its catcher runs it: passphrase, then the encrypted list, then the data
 * file of the wanted prefecture when the download manager's alarm fires.
 */
@RunWith(RobolectricTestRunner.class)
public class EventInfo2DownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Compresses UTF-8 text with bzip2. The try-with-resources block closes the stream, which
     * writes the end of the bzip2 stream before the bytes are taken.
     */
    private static byte[] bzip2(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new BZip2CompressorOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** The salted AES form that EncryptedStreams reads: key and IV from MD5 over password and salt. */
    private static byte[] encrypt(byte[] plain, String pass) throws Exception {
        // A fixed eight-byte salt. It is written right after the Salted__ marker, ahead of the
        // ciphertext.
        byte[] salt = "saltsalt".getBytes(StandardCharsets.US_ASCII);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(pass.getBytes(StandardCharsets.UTF_8));
        // The key is MD5(pass + salt), 16 bytes, which gives AES-128.
        byte[] key = md5.digest(salt);
        md5.update(key);
        md5.update(pass.getBytes(StandardCharsets.UTF_8));
        // digest() reset the MD5 object, so the IV is MD5(key + pass + salt), 16 bytes, which is
        // one AES block.
        byte[] iv = md5.digest(salt);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("Salted__".getBytes(StandardCharsets.US_ASCII));
        out.write(salt);
        // With PKCS5 padding the ciphertext length is a multiple of 16; for example, 10 plain
        // bytes become 16.
        out.write(cipher.doFinal(plain));
        return out.toByteArray();
    }

    @Test
    public void wantedPrefectureEventsAreStoredWhenTheManagersAlarmFiresAndNotFetchedAgain() throws Exception {
        // The manager holds its jobs back in the first minutes of 02:00 and 05:00 local time.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        TimeZone zone = TimeZone.getDefault();
        // If the UTC hour is 2 or 5, the default zone is moved one hour ahead so local time falls
        // outside those windows; for example, 02:10 UTC becomes 03:10 local. The old zone is kept
        // so it can be restored.
        TimeZone.setDefault(TimeZone.getTimeZone(hour == 2 || hour == 5 ? "GMT+01:00" : "GMT"));
        // The access log and event providers trust a debuggable build; the release key is not here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // An executor that runs each task on the calling thread makes WorkManager do its work
        // inline rather than on a pool.
        WorkManager.initialize(context, new Configuration.Builder().setExecutor(Runnable::run).build());

        // One CSV row with index 7, the name Expo and CITYCODE 13101. Of its values, only the name
        // is checked below.
        String csv = "no,index,address,date,description,event_name,event_pronounce,genre,preword_genre,"
                + "genre_speech,lat,lng,og_image,og_site_name,schema,url,period_end,period_start,place,"
                + "preword_place,CITYCODE,city_name,city_pronounce,town_name,town_pronounce,duplicate_indexes,expire\n"
                + "1,7,addr,d,desc,Expo,えきすぽ,g,pg,gs,35.0,135.0,img,site,sch,url,2099/12/31,2026/01/01,"
                + "place,pp,13101,city,cp,town,tp,,2099/12/31\n";
        // Every request path is recorded in order, and the final assertion compares the whole
        // sequence.
        List<String> paths = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            byte[] body;
            try {
                // The list names the files for prefectures 13 and 27, and only 13's data file is
                // served. Any other path gets a null body, which becomes a 404.
                body = path.equals("/text") ? bzip2("secret\n")
                        : path.equals("/list") ? encrypt(bzip2("13_2026-12-01.bz2\n27_2026-12-01.bz2\n"), "secret")
                        : path.equals("/data/13_2026-12-01.bz2") ? encrypt(bzip2(csv), "secret") : null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // A length of -1 tells HttpServer that the 404 response has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // The date in the listed file name, parsed in the current default zone, is the last-update
        // time the repository is expected to record for 13.
        long listDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse("2026-12-01").getTime();
        // The download takes its base URL from this system property, which here points at the
        // local server.
        ShadowSystemProperties.override("contents.server.url", "http://localhost:" + server.getAddress().getPort() + "/");
        try {
            CountDownLatch stored = new CountDownLatch(1);
            // The callback counts the latch down, and the test waits for that for up to 20 s.
            EventInfo2Download download = new EventInfo2Download(context, null, success -> stored.countDown());
            // Only prefecture 13 is wanted, so 27's listed file is never requested.
            download.setStations(Arrays.asList("13"));
            // This first run reads /text and /list; the data file is fetched only after the alarm
            // checked next.
            assertTrue(download.execute());

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());
            // The alarm is not left to the clock; broadcasting its action to this package starts
            // the data fetch.
            context.sendBroadcast(new Intent("jp.co.welrirel.android.environment.intent.action.alarm.contents.download")
                    .setPackage(context.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(stored.await(20, TimeUnit.SECONDS));
            // A file whose date is not newer than the stored one is not fetched again.
            assertTrue(download.execute());
        } finally {
            // Stopping the server and restoring the zone in finally keeps them from carrying into
            // later tests if an assertion fails.
            server.stop(0);
            TimeZone.setDefault(zone);
        }

        // The second run reads /text and /list again but does not request the data file.
        assertEquals(Arrays.asList("/text", "/list", "/data/13_2026-12-01.bz2", "/text", "/list"), paths);
        try (Cursor cursor = context.getContentResolver().query(EventInfo2.URI, null, null, null, null)) {
            // Exactly one stored event, from the single CSV row.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Expo", cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        // The stored last-update time equals the date taken from the file name.
        assertEquals(listDate, EventRepository.Companion.getLastUpdateTimestamp(context, "13"));
    }

    @Test
    public void aPrefectureWhoseDataDownloadFailsIsFetchedAgainOnTheNextListRead() throws Exception {
        // Same zone shift as in the first case, for the same hour windows.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(hour == 2 || hour == 5 ? "GMT+01:00" : "GMT"));
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The other case of this class, run first in the same process, sets WorkManager up.
        if (WorkManagerImpl.getInstance() == null) {
            WorkManager.initialize(context, new Configuration.Builder().setExecutor(Runnable::run).build());
        }

        // The data file is missing on the server, so its download fails.
        List<String> paths = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            byte[] body;
            try {
                body = path.equals("/text") ? bzip2("secret\n")
                        : path.equals("/list") ? encrypt(bzip2("13_2026-12-01.bz2\n"), "secret") : null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        ShadowSystemProperties.override("contents.server.url", "http://localhost:" + server.getAddress().getPort() + "/");
        try {
            BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
            // Each callback result is queued, so the outcome of each run is read in turn.
            EventInfo2Download download = new EventInfo2Download(context, null, results::add);
            download.setStations(Arrays.asList("13"));
            // Two runs. Each run requests text, list and data file, because the failure saves no
            // update date.
            for (int run = 0; run < 2; run++) {
                assertTrue(download.execute());
                context.sendBroadcast(new Intent("jp.co.welrirel.android.environment.intent.action.alarm.contents.download")
                        .setPackage(context.getPackageName()));
                shadowOf(Looper.getMainLooper()).idle();
                // FALSE is how the callback reports the failed data fetch; poll returns null, and
                // the assertion fails, if no result arrives within 20 s.
                assertEquals(Boolean.FALSE, results.poll(20, TimeUnit.SECONDS));
            }
        } finally {
            server.stop(0);
            TimeZone.setDefault(zone);
        }

        assertEquals(Arrays.asList("/text", "/list", "/data/13_2026-12-01.bz2",
                "/text", "/list", "/data/13_2026-12-01.bz2"), paths);
        // -1 means no update date is stored for 13, which is why the second run requested the data
        // file again.
        assertEquals(-1L, EventRepository.Companion.getLastUpdateTimestamp(context, "13"));
    }

    @Test
    public void aFileWithAnUnreadableDateKeepsThePrefecturesStoredEvents() {
        // Only the provider flag is needed here, since the parser is called directly without a
        // server or WorkManager.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // A header with just the columns these rows fill.
        String header = "no,index,lat,lng,period_end,period_start,expire,CITYCODE\n";
        String row = "1,7,35.0,135.0,2099/12/31,2026/01/01,2099/12/31,13101\n";
        // The first import stores one event for 13.
        EventInfo2CsvParser.ParserCompanion.importEvents(context, "13", reader(header + row));
        try {
            EventInfo2CsvParser.ParserCompanion.importEvents(context, "13",
                    reader(header + row + "2,8,35.0,135.0,2099/12/31,,2099/12/31,13101\n"));
            fail();
        } catch (Exception expected) {
            // the empty period_start does not parse
        }
        try (Cursor cursor = context.getContentResolver().query(EventInfo2.URI, null, null, null, null)) {
            // The failed import left the event already stored for 13, so the count stays at 1.
            assertEquals(1, cursor.getCount());
        }
    }

    private static InputStreamReader reader(String text) {
        // Wraps the text as a UTF-8 reader for the parser.
        return new InputStreamReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }
}
