package app.environment.listener;

public interface TripleStringListener extends EnvListener {
    /**
     * 文字リスト
     */
    void onTripleString(String str, String str1, String str2);
}
