/*
 * EnvListener callback that passes a string value with a long timestamp.
 */
package app.environment.listener;

public interface TimestampListener extends EnvListener {
    void onTimestamped(String value, long timestamp);
}
