package jp.co.welrirel.android.environment.db.contact;

/**
 * 興味キーワード取得用Contract.
 *
 */
public class Interests {
    /** Listener登録時に付与するtype */
    public static final String  LISTENER_TYPE   = "Interests";

}
