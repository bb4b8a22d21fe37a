/*
 * EnvListener callback that reports a range as long minimum and maximum values.
 */
package app.environment.listener;

public interface RangeListener extends EnvListener {
    void onRangeUpdate(long min, long max);
}
