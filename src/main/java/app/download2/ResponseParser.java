package app.download2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of a successful response. Returns whether the data was taken.
 */
public interface ResponseParser {
    boolean parse(InputStream in) throws IOException;
}
