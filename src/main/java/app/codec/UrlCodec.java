/*
 * Encodes and decodes application/x-www-form-urlencoded text in UTF-8 through the JDK's URLEncoder
 * and URLDecoder, wrapping the checked encoding exception in an unchecked one.
 */
package app.codec;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * application/x-www-form-urlencoded encoding and decoding in UTF-8.
 */
public abstract class UrlCodec {

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String s) {
        try {
            // A malformed percent escape, such as a lone "%", makes URLDecoder throw
            // IllegalArgumentException, which reaches the caller unwrapped.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
