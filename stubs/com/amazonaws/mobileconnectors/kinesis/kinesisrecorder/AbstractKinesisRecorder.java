// Stand-in for the Kinesis recorder of the AWS Mobile SDK (aws-android-sdk-kinesis is not served):
// records are kept in a file of the given directory until submitAllRecords sends them. Subclasses
// say where a record goes; a record that can't be sent stays for the next submit.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractKinesisRecorder {
    private final File recordsFile;

    protected AbstractKinesisRecorder(File directory, String fileName) {
        this.recordsFile = new File(directory, fileName);
    }

    /** Keeps one record for the stream: the stream name and the data, on one line. */
    public synchronized void saveRecord(String data, String streamName) {
        try {
            Files.write(recordsFile.toPath(), (streamName + "\t" + data.replace("\n", "") + "\n").getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new AmazonClientException("can't keep the record", e);
        }
    }

    /** Sends every kept record in order; those sent are dropped, the rest stay. */
    public synchronized void submitAllRecords() {
        if (!recordsFile.exists()) {
            return;
        }
        List<String> left;
        try {
            left = new ArrayList<>(Files.readAllLines(recordsFile.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AmazonClientException("can't read the records", e);
        }
        try {
            while (!left.isEmpty()) {
                String[] record = left.get(0).split("\t", 2);
                send(record[0], record[1]);
                left.remove(0);
            }
        } finally {
            try {
                Files.write(recordsFile.toPath(), left.isEmpty() ? new byte[0]
                        : (String.join("\n", left) + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new AmazonClientException("can't keep the records", e);
            }
        }
    }

    public synchronized void deleteAllRecords() {
        recordsFile.delete();
    }

    protected abstract void send(String streamName, String data);
}
