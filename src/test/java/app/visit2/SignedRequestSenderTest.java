/*
 * Runs a one-shot HTTP server on a raw ServerSocket and routes every https URL to it, then checks
 * that VisitClient.fetchVisit sends its JSON body as UTF-8 and reads a gzip-encoded reply. The
 * serving thread parses the request itself, queues the decoded body (or the text of an
 * IOException) and answers once with Connection: close.
 */
package app.visit2;

import static org.junit.Assert.assertEquals;

import api.KeyValue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The visit request: its JSON body goes out as UTF-8 and the server's gzip answer is read as text. */
@RunWith(RobolectricTestRunner.class)
public class SignedRequestSenderTest {

    @Test
    public void aJapaneseNameGoesOutWholeAndTheGzipAnswerIsRead() throws Exception {
        // A backlog of 1 on loopback with a free port; only one connection is accepted.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        Thread serving = new Thread(() -> {
            try (Socket socket = server.accept()) {
                // ISO-8859-1 maps each byte to one char, so the Content-Length in bytes is also
                // the number of chars to read.
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                int length = 0;
                // Reads header lines up to the blank line; "content-length:" has 15 characters, so
                // substring(15) is the value.
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                char[] body = new char[length];
                // read may return fewer chars than asked for, so it loops until all length chars
                // are in.
                for (int read = 0; read < length; ) {
                    read += in.read(body, read, length - read);
                }
                // Turns the chars back into the sent bytes and decodes them as UTF-8, so a
                // mis-encoded multi-byte name would not equal request.toString().
                bodies.add(new String(new String(body).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
                    gzip.write("{\"visits\":[\"tower\"]}".getBytes(StandardCharsets.UTF_8));
                }
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Encoding: gzip\r\n"
                        + "Content-Length: " + gzipped.size() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                // The gzip stream was closed above, so its trailer is already in gzipped and the
                // Content-Length matches.
                gzipped.writeTo(out);
                out.flush();
            } catch (IOException e) {
                // The exception text is queued in place of a body, so the assertion shows it
                // instead of timing out.
                bodies.add(e.toString());
            }
        });
        serving.start();
        // The api's host is fixed: its https urls are sent to the server on this machine.
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http://127.0.0.1:" + server.getLocalPort() + url.getFile()).openConnection();
            }
        } : null);
        try {
            JSONObject request = new JSONObject().put("name", "東京タワー");
            KeyValue answer = new VisitClient(RuntimeEnvironment.getApplication()).fetchVisit(request);

            assertEquals(request.toString(), bodies.poll(10, TimeUnit.SECONDS));
            assertEquals(0L, answer.getValue());
            // The expected key is the reply's JSON followed by a carriage return.
            assertEquals("{\"visits\":[\"tower\"]}\r", answer.getKey());
        } finally {
            server.close();
        }
    }
}
