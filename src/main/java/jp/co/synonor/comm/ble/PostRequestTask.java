/*
 * Sends the JSON string as the body of a single HTTP POST to url, then logs either the response
 * code or the IOException, so a caller never learns the outcome. All the work happens in run on
 * whichever thread executes the task, which blocks for up to the ten-second connect timeout and
 * the ten-second read timeout.
 */
package jp.co.synonor.comm.ble;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.co.synonor.comm.ble.logging.Logger2;

/**
 * Posts one JSON report to the collector. The result is only logged; a null body sends nothing.
 */
final class PostRequestTask implements Runnable {
    private final String json;
    private final String url;

    PostRequestTask(String json, String url) {
        this.json = json;
        this.url = url;
    }

    @Override
    public final void run() {
        if (json == null) {
            return;
        }
        // Declared outside the try so the finally block can disconnect even when a later step
        // throws.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            Logger2.log("post " + url + ": " + connection.getResponseCode());
        } catch (IOException e) {
            Logger2.log(e, "failed to post " + url);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
