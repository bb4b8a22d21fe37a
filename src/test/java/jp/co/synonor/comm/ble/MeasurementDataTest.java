/*
 * Parses a sixteen-byte item buffer into a measurement record and reads both 6.25 kHz foot values
 * back through their getters. It then writes the record as JSON and gathers each element's "t"
 * name and "v" value into one object. A swap between the 50 kHz and 6.25 kHz foot items, or
 * between resistance and reactance, then shows up as a wrong value under a name.
 */
package jp.co.synonor.comm.ble;

import static org.junit.Assert.assertEquals;

import android.util.JsonWriter;

import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A scale's measurement record, parsed from its items, keeps each impedance under its own name. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementDataTest {

    @Test
    public void footImpedanceAt6_25kHzKeepsResistanceBeforeReactance() throws Exception {
        // 50 kHz foot: 24907 R 500.0, 24908 X 50.0; 6.25 kHz foot: 24913 R 520.0, 24914 X 30.0
        byte[] data = {0x61, 0x4b, 0x13, (byte) 0x88, 0x61, 0x4c, 0x01, (byte) 0xf4,
                0x61, 0x51, 0x14, 0x50, 0x61, 0x52, 0x01, 0x2c};
        TNTMeasurementInformation m = MeasurementData.parse(0, data);
        assertEquals("520.0", m.getImpedanceFoot6_25kHzR());
        assertEquals("30.0", m.getImpedanceFoot6_25kHzX());

        StringWriter out = new StringWriter();
        m.writeData(new JsonWriter(out));
        // writeData emits an array of objects, each with a "t" name and a "v" value string, which
        // is how the loop below reads them.
        JSONArray fields = new JSONArray(out.toString());
        JSONObject values = new JSONObject();
        for (int i = 0; i < fields.length(); i++) {
            values.put(fields.getJSONObject(i).getString("t"), fields.getJSONObject(i).getString("v"));
        }
        assertEquals("500.0", values.getString("ImpFoot50R"));
        assertEquals("50.0", values.getString("ImpFoot50X"));
        assertEquals("520.0", values.getString("ImpFoot6.25R"));
        assertEquals("30.0", values.getString("ImpFoot6.25X"));
    }
}
