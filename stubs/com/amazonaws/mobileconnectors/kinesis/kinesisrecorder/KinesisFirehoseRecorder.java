// Stand-in for the Kinesis Firehose recorder of the AWS Mobile SDK (aws-android-sdk-kinesis is not
// served). Each record is POSTed to <endpoint>/<stream name>, the endpoint being the system
// property upload.collector.url (the upload collector's stand-in on this machine), else the
// region's Firehose address. The credentials are kept but sign nothing.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class KinesisFirehoseRecorder extends AbstractKinesisRecorder {
    private final String endpoint;
    private final AWSCredentialsProvider credentialsProvider;

    public KinesisFirehoseRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        super(directory, "kinesis_firehose_records");
        this.endpoint = System.getProperty("upload.collector.url", "https://firehose." + region.getName() + ".amazonaws.com");
        this.credentialsProvider = credentialsProvider;
    }

    @Override
    protected void send(String streamName, String data) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "/" + streamName).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code / 100 != 2) {
                throw new AmazonClientException("record refused: " + code);
            }
        } catch (IOException e) {
            throw new AmazonClientException("can't send the record", e);
        }
    }
}
