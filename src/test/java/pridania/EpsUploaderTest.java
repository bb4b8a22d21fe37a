package pridania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import collector.CollectorStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The upload of the collected data: compressed, encoded and sent to the collector's stream. */
@RunWith(RobolectricTestRunner.class)
public class EpsUploaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void forgetCollector() {
        System.clearProperty("upload.collector.url");
    }

    @Test
    public void thePayloadReachesTheCollectorAndAClosedCollectorFailsTheUpload() throws Exception {
        JSONObject payload = new JSONObject().put("model", "robolectric").put("steps", 1200);
        String report;
        try (CollectorStandIn collector = new CollectorStandIn()) {
            System.setProperty("upload.collector.url", collector.getUrl());
            assertTrue(new EpsUploader(context).upload(payload));
            report = collector.awaitReport(5);
        }
        String[] parts = report.split(" ", 2);
        assertEquals("/eps_upload_prod", parts[0]);
        assertEquals(payload.toString(), inflate(Base64.decode(parts[1], Base64.DEFAULT)));

        assertFalse(new EpsUploader(context).upload(payload));
    }

    private static String inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!inflater.finished()) {
            out.write(buffer, 0, inflater.inflate(buffer));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
