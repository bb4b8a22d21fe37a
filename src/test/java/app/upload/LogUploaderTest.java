/*
 * Exercises the log upload against local HTTP servers: a log file is written to the cache
 * directory, wrapped in a ZipSource and sent by ZipUploader to one or more URIs. Both listeners
 * put every final UploadResult on the shared results queue, which the test thread polls with a
 * timeout. The server handlers unzip the request body and report what arrived on their own queues.
 * LogUploader.upload is also run directly, to check its result when nothing can be reached and
 * when the telephony service lookup returns null.
 */
package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The log upload: the logs go zipped to a server that takes them; with no server it can't be sent. */
@RunWith(RobolectricTestRunner.class)
public class LogUploaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by both listeners; the tests poll it with a timeout rather than expecting a result as
     * soon as an upload is started.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Progress is ignored; only the final result is recorded.
     */
    private final LogUploader.UploadListener listener = new LogUploader.UploadListener() {
        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onResult(UploadResult ret, String path, String msg) {
            results.add(ret);
        }
    };

    /**
     * Records results the same way, for ZipUploader's own listener interface.
     */
    private final ZipUploader.UploadListener zipListener = new ZipUploader.UploadListener() {
        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onResult(UploadResult ret, String path, String msg) {
            results.add(ret);
        }
    };

    @Test
    public void theLogIsZippedToTheServerAndWithoutServersItCannotBeSent() throws Exception {
        File log = new File(context.getCacheDir(), "emopa.log");
        Files.write(log.toPath(), "line one".getBytes(StandardCharsets.UTF_8));
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free loopback port, read back later through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Reads only the first zip entry and records the AppName header, the entry name and
            // the entry's text, joined by spaces, e.g. "emopa …emopa.log line one".
            try (ZipInputStream zip = new ZipInputStream(exchange.getRequestBody())) {
                ZipEntry entry = zip.getNextEntry();
                received.add(exchange.getRequestHeaders().getFirst("AppName") + " " + entry.getName() + " "
                        + new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            UploadHeader header = new UploadHeader(context, null, null);
            // This field is expected to reach the server as the AppName request header.
            header.addField("AppName", "emopa");
            ZipSource.Source logSource = new ZipSource.Source(log, null, "Log", -1);
            // A validate() code of 0 is taken as the log being acceptable before it is zipped.
            assertEquals(0, logSource.validate().code);
            ZipSource source = new ZipSource(new ZipSource.Source[] {logSource});
            new ZipUploader(header, source, new URI[] {URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/")},
                    zipListener, context).start();
            // FINISH must arrive within ten seconds before the server's record is checked.
            assertEquals(UploadResult.FINISH, results.poll(10, TimeUnit.SECONDS));
            String got = received.poll(1, TimeUnit.SECONDS);
            assertTrue(got, got.startsWith("emopa ") && got.endsWith("emopa.log line one"));
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            server.stop(0);
        }

        // LogUploader picks its own destinations; here it is expected to report CANNOT_SEND.
        new LogUploader().upload(context, Collections.singletonList(log.getPath()), listener);
        assertEquals(UploadResult.CANNOT_SEND, results.poll(10, TimeUnit.SECONDS));
    }

    /** A phone whose telephony service can't be had gets the system error alone; nothing is uploaded after it. */
    @Test
    public void aFailedTelephonyLookupEndsTheUploadWithOneSystemError() throws Exception {
        File log = new File(context.getCacheDir(), "emopa.log");
        Files.write(log.toPath(), "line one".getBytes(StandardCharsets.UTF_8));
        // Only the telephony lookup returns null; every other service comes from the real context.
        Context noTelephony = new ContextWrapper(context) {
            @Override
            public Object getSystemService(String name) {
                return Context.TELEPHONY_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };

        new LogUploader().upload(noTelephony, Collections.singletonList(log.getPath()), listener);
        assertEquals(UploadResult.SYSTEM_ERROR, results.poll(10, TimeUnit.SECONDS));
        // Nothing more arrives within two seconds, so the system error is the only result.
        assertNull(results.poll(2, TimeUnit.SECONDS));
    }

    /** A server that refuses the upload after reading it leaves it unsent; the next server gets no empty archive. */
    @Test
    public void anUploadRefusedAfterItWasSentIsNotReportedAsFinished() throws Exception {
        File log = new File(context.getCacheDir(), "emopa.log");
        Files.write(log.toPath(), "line one".getBytes(StandardCharsets.UTF_8));
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            // The whole body is read before the 500, so the refusal comes after the upload was
            // sent.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        HttpServer taking = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        taking.createContext("/", exchange -> {
            try (ZipInputStream zip = new ZipInputStream(exchange.getRequestBody())) {
                ZipEntry entry = zip.getNextEntry();
                // Records "no entry" when an empty archive arrives, so the check below catches any
                // request at all.
                received.add(entry == null ? "no entry" : entry.getName());
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        refusing.start();
        taking.start();
        try {
            ZipSource.Source logSource = new ZipSource.Source(log, null, "Log", -1);
            assertEquals(0, logSource.validate().code);
            ZipSource source = new ZipSource(new ZipSource.Source[] {logSource});
            new ZipUploader(new UploadHeader(context, null, null), source, new URI[] {
                    URI.create("http://127.0.0.1:" + refusing.getAddress().getPort() + "/"),
                    URI.create("http://127.0.0.1:" + taking.getAddress().getPort() + "/")},
                    zipListener, context).start();
            // With the refusing URI first, the result must be CANNOT_SEND, not FINISH.
            assertEquals(UploadResult.CANNOT_SEND, results.poll(10, TimeUnit.SECONDS));
            assertNull(received.poll(1, TimeUnit.SECONDS));
        } finally {
            refusing.stop(0);
            taking.stop(0);
        }
    }
}
