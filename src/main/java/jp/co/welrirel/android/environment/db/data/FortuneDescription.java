package jp.co.welrirel.android.environment.db.data;

/** 占いの説明文とランク(等級)を保持するクラス
 */
public class FortuneDescription {

    /** 占いのカテゴリ */
    public enum FortuneCategory {
        /**
         * The declaration order fixes each constant's ordinal(), so reordering the constants
         * changes those values.
         */
        All, Love, Money, Business
    }

    private String mDescription;
    private int mGrade;

    /**
     * 占いの説明文とランク(等級)を保持するクラスのコンストラクタ
     * @param description 説明文
     * @param grade ランク
     */
    public FortuneDescription(final String description, final int grade) {
        // Both values are stored unchecked, and no range is enforced for grade.
        mDescription = description;
        mGrade = grade;
    }

    /** 説明文を取得する
     * @return 説明文
     */
    public String getDescription() {
        return mDescription;
    }

    /** ランクを取得する
     * @return ランク
     */
    public int getGrade() {
        return mGrade;
    }
}
