package collector;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the scale library's report collector, an outside server that can't be had here.
 * It listens on loopback, answers every POST with 200 and keeps each report as "path body".
 * Point the library at it with the system property ble.collector.url = {@link #getUrl()}.
 */
public final class CollectorStandIn implements AutoCloseable {
    private final HttpServer server;
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();

    public CollectorStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if ("POST".equals(exchange.getRequestMethod())) {
                    reports.add(exchange.getRequestURI().getPath() + " " + body);
                }
            }
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 200 : 405, -1);
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next report received, or null when none comes within the given seconds. */
    public String awaitReport(int seconds) throws InterruptedException {
        return reports.poll(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
