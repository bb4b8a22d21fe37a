/*
 * EnvListener callback that passes three strings in order.
 */
package app.environment.listener;

public interface TripleStringListener extends EnvListener {
    /**
     * 文字リスト
     */
    void onTripleString(String first, String second, String third);
}
