/*
 * Holds a news keyword with a count and a timestamp. The constructor fixes all three values and
 * there are no setters, so they only change by building a new instance.
 */
package jp.co.welrirel.android.environment.db.data;

/**
 * 閲覧ニュースキーワードクラス
 *
 */
public class ViewNewsKeyword {

    /**
     * カウント
     */
    private int mCount = 0;

    /**
     * 文字列
     */
    private String mKeyword = null;

    /**
     * タイムスタンプ
     */
    private long mTimestamp = 0;

    public ViewNewsKeyword(final String pKeyword, final int pCount, final long pTimestamp) {
        mKeyword = pKeyword;
        mCount = pCount;
        mTimestamp = pTimestamp;
    }

    public int getCount() {
        return mCount;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
