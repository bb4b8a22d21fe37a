/*
 * Builds short ids from the current time, written in base 64 with digits, upper and lower letters,
 * '-' and '_'. The first id in a given millisecond is the bare encoded timestamp. Repeats within
 * that millisecond get "." plus an encoded counter, and the counter resets when the timestamp
 * changes. All state is static and shared across callers.
 */
package app.encoding;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class IdGenerator {

    private static char[] alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_".toCharArray();
    private static int base = alphabet.length;
    private static Map charIndex;
    private static String lastTimestamp;
    private static int sequence;

    static {
        sequence = 0;
        charIndex = new HashMap(base);
        for (int index = 0; index < base; index++) {
            charIndex.put(alphabet[index], index);
        }
    }

    /**
     * Digits are produced least significant first and inserted at the front, so 64 encodes as "10"
     * and 63 as "_". The do-while makes 0 encode as "0" rather than as an empty string.
     */
    public static String encode(long value) {
        StringBuilder result = new StringBuilder();
        do {
            result.insert(0, alphabet[(int) (value % base)]);
            value /= base;
        } while (value > 0);
        return result.toString();
    }

    public static String nextId() {
        Date now = new Date();
        String timestamp = encode(now.getTime());
        if (!timestamp.equals(lastTimestamp)) {
            sequence = 0;
            lastTimestamp = timestamp;
            return timestamp;
        }
        // The counter starts at 0 for the second id in a millisecond, so three calls give "T",
        // "T.0" and "T.1" for the same encoded time T.
        String suffix = encode(sequence++);
        return timestamp + "." + suffix;
    }
}
