/*
 * Sends one JSON object through EpsUploader to a local Firehose server and decodes the record it
 * stored. The system property kinesis.firehose.url points the uploader at that server, and
 * clearEndpoint removes the property after each test. The record is reversed by Base64 decoding
 * and then inflating it.
 */
package pridania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import firehose.FirehoseStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * EpsUploader sends its data, deflated and Base64 encoded, through the Firehose recorder to the
 * delivery stream; the service stand-in on loopback receives it.
 */
@RunWith(RobolectricTestRunner.class)
public class EpsUploaderTest {

    @After
    public void clearEndpoint() {
        // Leaves no loopback address behind for later tests in the same JVM.
        System.clearProperty("kinesis.firehose.url");
    }

    @Test
    public void uploadsTheDataToTheDeliveryStream() throws Exception {
        try (FirehoseStandIn firehose = new FirehoseStandIn()) {
            System.setProperty("kinesis.firehose.url", firehose.getUrl());
            EpsUploader uploader = new EpsUploader(RuntimeEnvironment.getApplication());
            // A null payload is expected to be refused with false.
            assertFalse(uploader.upload(null));
            assertTrue(uploader.upload(new JSONObject().put("speak_count", 3)));

            // Exactly one record must reach the stream named eps_upload_prod.
            assertEquals(1, firehose.records("eps_upload_prod").size());
            String line = new String(firehose.records("eps_upload_prod").get(0), StandardCharsets.UTF_8);
            Inflater inflater = new Inflater();
            // trim drops the whitespace around the record line before decoding. An Inflater made
            // without nowrap expects a zlib header.
            inflater.setInput(Base64.decode(line.trim(), Base64.DEFAULT));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            // inflate fills at most 256 bytes each pass, so the loop collects output until the
            // stream ends.
            while (!inflater.finished()) {
                out.write(buffer, 0, inflater.inflate(buffer));
            }
            assertEquals(3, new JSONObject(out.toString("UTF-8")).getInt("speak_count"));
        }
    }
}
