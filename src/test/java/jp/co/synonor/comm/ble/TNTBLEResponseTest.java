/*
 * Builds a valid reply frame by appending the inverted low byte of the sum of its other bytes, and
 * checks that parse splits it into type, status and payload. It then checks that parse returns
 * null for a payload byte changed without a new checksum, and for a longer declared length whose
 * checksum was corrected.
 */
package jp.co.synonor.comm.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reply frames from the scale: length, type, status, payload and the inverted byte sum. */
@RunWith(RobolectricTestRunner.class)
public class TNTBLEResponseTest {

    @Test
    public void checksumAndLengthDecideWhetherAReplyIsTaken() {
        byte[] reply = {0x00, 0x06, (byte) 0x80, 0x10, 0x00, 0x07, 0x08, 0};
        int sum = 0;
        for (int i = 0; i < reply.length - 1; i++) {
            sum += reply[i] & 0xFF;
        }
        // The bytes before the last add up to 0+6+128+16+0+7+8 = 165 (0xA5), so the last byte
        // becomes 0xA5 ^ 0xFF = 0x5A.
        reply[reply.length - 1] = (byte) ((sum & 0xFF) ^ 0xFF);

        TNTBLEResponse response = TNTBLEResponse.parse(reply);
        assertEquals(0x8010, response.type);
        assertEquals(0, response.status);
        assertArrayEquals(new byte[] {0x07, 0x08}, response.payload);

        byte[] corrupted = reply.clone();
        corrupted[5] = 0x09;
        assertNull(TNTBLEResponse.parse(corrupted));

        byte[] tooLong = reply.clone();
        tooLong[1] = 0x08;
        // Raising the length byte from 6 to 8 raises the sum by 2, so the checksum drops by 2 and
        // stays valid; only the length, now past what the eight-byte frame holds, can cause the
        // rejection.
        tooLong[tooLong.length - 1] = (byte) (tooLong[tooLong.length - 1] - 2);
        assertNull(TNTBLEResponse.parse(tooLong));
    }
}
