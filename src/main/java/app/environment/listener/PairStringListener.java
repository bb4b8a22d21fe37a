/*
 * EnvListener callback that passes an ordered pair of strings.
 */
package app.environment.listener;

/**
 * 文字列ペア
 */
public interface PairStringListener extends EnvListener {
    void onPairString(String first, String second);
}
