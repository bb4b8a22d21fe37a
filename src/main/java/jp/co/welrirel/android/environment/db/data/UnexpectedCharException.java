/*
 * Checked exception that carries only a message, so callers must catch or declare it when an
 * unexpected character turns up.
 */
package jp.co.welrirel.android.environment.db.data;

/**
 * 予期しない文字を受け取ったことを表す例外
 */
public class UnexpectedCharException extends Exception {

    /**
     * シリアルバージョン
     */
    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ
     * @param pErrMsg エラーメッセージ
     */
    public UnexpectedCharException(final String pErrMsg) {
        super(pErrMsg);
    }
}
