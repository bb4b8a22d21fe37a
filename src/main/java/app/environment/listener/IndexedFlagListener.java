/*
 * EnvListener callback that reports a boolean result for an integer index.
 */
package app.environment.listener;

public interface IndexedFlagListener extends EnvListener {
    public void onIndexedFlag(int index, boolean result);
}
