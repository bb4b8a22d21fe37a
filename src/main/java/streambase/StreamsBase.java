package streambase;

/**
 * Base of the stream helper classes.
 */
public abstract class StreamsBase {
}
