/*
 * EnvListener callback that passes two integers and a long value.
 */
package app.environment.listener;

public interface TripleListener extends EnvListener {
    /**
     * 通知
     */
    void onTriple(int first, int second, long value);
}
