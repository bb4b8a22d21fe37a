/*
 * Queues records on disk and, on submitAllRecords, posts each stream's records as one
 * PutRecordBatch request; this stub sends them with no SigV4 signature, whereas the AWS SDK signs
 * every request with the provider's credentials.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import android.util.Base64;

import com.amazonaws.AmazonClientException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the recorder of aws-android-sdk-kinesis (not served by the registry), with the
 * members the app calls. Records are kept on disk, one line each ("stream TAB base64 data"), until
 * submitAllRecords sends them, one PutRecordBatch request a stream, to the service's JSON API at
 * {@link #endpoint()}; a failed request throws AmazonClientException and keeps the records.
 */
public abstract class AbstractKinesisRecorder {
    private final File store;

    protected AbstractKinesisRecorder(File directory, String storeName) {
        this.store = new File(directory, storeName);
    }

    /** The service's address: the system property kinesis.firehose.url, else the region's. */
    protected abstract String endpoint();

    /** The JSON API's target prefix, e.g. "Firehose_20150804". */
    protected abstract String target();

    public synchronized void saveRecord(String data, String streamName) {
        try (FileWriter out = new FileWriter(store, true)) {
            out.write(streamName + "\t"
                    + Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\n");
        } catch (IOException e) {
            throw new AmazonClientException("Error saving record", e);
        }
    }

    public synchronized void submitAllRecords() {
        Map<String, List<String>> byStream = new LinkedHashMap<>();
        if (store.exists()) {
            try (BufferedReader in = new BufferedReader(new FileReader(store))) {
                String line;
                while ((line = in.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    byStream.computeIfAbsent(line.substring(0, tab), k -> new ArrayList<>())
                            .add(line.substring(tab + 1));
                }
            } catch (IOException e) {
                throw new AmazonClientException("Error reading records", e);
            }
        }
        for (Map.Entry<String, List<String>> entry : byStream.entrySet()) {
            // This stub puts all of a stream's records into one request, but the service accepts
            // at most 500 records per PutRecordBatch.
            putRecordBatch(entry.getKey(), entry.getValue());
        }
        store.delete();
    }

    public synchronized void deleteAllRecords() {
        store.delete();
    }

    private void putRecordBatch(String streamName, List<String> records) {
        try {
            JSONArray list = new JSONArray();
            for (String data : records) {
                list.put(new JSONObject().put("Data", data));
            }
            byte[] body = new JSONObject().put("DeliveryStreamName", streamName).put("Records", list)
                    .toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-amz-json-1.1");
            connection.setRequestProperty("X-Amz-Target", target() + ".PutRecordBatch");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status != 200 || new JSONObject(answer).optInt("FailedPutCount", 0) > 0) {
                throw new AmazonClientException("PutRecordBatch failed: " + status + " " + answer);
            }
        } catch (IOException | JSONException e) {
            throw new AmazonClientException("Unable to execute HTTP request: " + e.getMessage(), e);
        }
    }
}
