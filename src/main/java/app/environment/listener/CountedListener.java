/*
 * EnvListener callback that passes a single integer count.
 */
package app.environment.listener;

public interface CountedListener extends EnvListener {
    /**
     * 情報送信
     */
    void onCounted(int count);
}
