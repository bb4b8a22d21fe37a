package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;

/**
 * Stand-in for the Kinesis Data Firehose recorder of aws-android-sdk-kinesis (not served): see
 * {@link AbstractKinesisRecorder}. The system property kinesis.firehose.url points it at another
 * host than the region's service (a stand-in on loopback, stubs/firehose).
 */
public class KinesisFirehoseRecorder extends AbstractKinesisRecorder {
    private final Regions region;
    private final AWSCredentialsProvider provider;

    public KinesisFirehoseRecorder(File directory, Regions region, AWSCredentialsProvider provider) {
        super(directory, "kinesis_firehose_records");
        this.region = region;
        this.provider = provider;
    }

    @Override
    protected String endpoint() {
        return System.getProperty("kinesis.firehose.url", "https://firehose." + region.getName() + ".amazonaws.com");
    }

    @Override
    protected String target() {
        return "Firehose_20150804";
    }
}
