package firehose;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Amazon Kinesis Data Firehose, the outside service that the analytics recorder
 * (pridania) sends to. It listens on loopback and answers PutRecordBatch as the JSON API does,
 * keeping each record's data per delivery stream; an empty stream name is refused with a
 * ValidationException. Point the recorder at it with the system property
 * kinesis.firehose.url = {@link #getUrl()}.
 */
public final class FirehoseStandIn implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, List<byte[]>> streams = new ConcurrentHashMap<>();

    public FirehoseStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            String answer;
            try (InputStream in = exchange.getRequestBody()) {
                JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                String stream = request.optString("DeliveryStreamName", "");
                if (!"Firehose_20150804.PutRecordBatch".equals(exchange.getRequestHeaders().getFirst("X-Amz-Target"))
                        || stream.isEmpty()) {
                    status = 400;
                    answer = "{\"__type\":\"ValidationException\"}";
                } else {
                    JSONArray records = request.getJSONArray("Records");
                    JSONArray responses = new JSONArray();
                    List<byte[]> kept = streams.computeIfAbsent(stream, k -> new ArrayList<>());
                    for (int i = 0; i < records.length(); i++) {
                        synchronized (kept) {
                            kept.add(Base64.decode(records.getJSONObject(i).getString("Data"), Base64.DEFAULT));
                            responses.put(new JSONObject().put("RecordId", stream + "-" + kept.size()));
                        }
                    }
                    answer = new JSONObject().put("FailedPutCount", 0).put("RequestResponses", responses).toString();
                }
            } catch (Exception e) {
                status = 400;
                answer = "{\"__type\":\"SerializationException\"}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The records delivered to a stream so far, in order. */
    public List<byte[]> records(String stream) {
        return streams.getOrDefault(stream, new ArrayList<>());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
