/*
 * EnvListener callback that reports a boolean flag together with an integer index and a name.
 */
package app.environment.listener;

public interface NamedFlagListener extends EnvListener {
    /**
     * 状態通知
     */
    void onNamedFlag(int index, String name, boolean flag);
}
