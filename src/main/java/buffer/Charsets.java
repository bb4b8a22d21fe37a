package buffer;

/**
 * Charset names used by the buffers.
 */
public abstract class Charsets {
    public static final String UTF_8 = "UTF-8";

    /** Multi-byte, so one character may encode to several bytes. */
    public static final String DEFAULT_CHARSET = UTF_8;
}
