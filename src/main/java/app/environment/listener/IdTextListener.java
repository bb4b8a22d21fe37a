/*
 * EnvListener callback that pairs an integer index with a string value.
 */
package app.environment.listener;

public interface IdTextListener extends EnvListener {
    /**
     * ID文字列マッピング
     */
    void onIdText(int idx, String value);
}
