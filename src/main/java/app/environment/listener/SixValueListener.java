/*
 * EnvListener callback that passes five long values followed by one int.
 */
package app.environment.listener;

public interface SixValueListener extends EnvListener {
    void onSixValues(long first, long second, long third, long fourth, long fifth, int value);
}
