package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

/**
 * Advertisementプロバイダ用 Columns定義クラス.
 *
 */
public final class Advertisement {
    /** typeキー. */
    public static final String TYPE_KEY = "TYPE";
    /** typeの種類(notification). */
    public static final int TYPE_NOTIFICATION = 0;
    /** typeの種類(character). */
    public static final int TYPE_CHARACTER = 1;
    /** typeの種類(UNKNOWN). */
    public static final int TYPE_UNKNOWN = -1;
    
    /** wordキー. */
    public static final String WORD_KEY  = "WORD";
    
    /** word typeキー. */
    public static final String WORD_TYPE_KEY  = "WORD_TYPE";
    
    /** speak user interestキー. */
    public static final String SPEAK_USER_INTEREST_KEY  = "SPEAK_USER_INTEREST";
    
	/** トランザクション用commit名. */
    public static final String NAME_COMMIT = "commit";

    /** トランザクション用rollback名. */
    public static final String NAME_ROLLBACK = "rollback";
    
    /** トランザクション用transaction名. */
    public static final String NAME_TRANSACTION = "transaction";
    
    /** AUTHORITY. */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.advertisement";

    /**
     * コンストラクタ.
     */
    private Advertisement() {
    }

    /** ロールバックコマンド送信用URI. */
    public static final Uri URI_ROLLBACK = Uri.parse("content://" + AUTHORITY + "/" + NAME_ROLLBACK);

    /** コミットコマンド送信用URI. */
    public static final Uri URI_COMMIT = Uri.parse("content://" + AUTHORITY + "/" + NAME_COMMIT);

    /** トランザクションコマンド送信用URI. */
    public static final Uri URI_TRANSACTION =
            Uri.parse("content://" + AUTHORITY + "/" + NAME_TRANSACTION);

    /** URI_CHARACTER. */
    public static final Uri URI_CHARACTER = 
            Uri.parse("content://" + AUTHORITY + "/" + Advertisement.TABLE_NAME_CHARACTER);

    /** URI_ADVERTISEMENT. */
    public static final Uri URI_ADVERTISEMENT = 
            Uri.parse("content://" + AUTHORITY + "/" + Advertisement.TABLE_NAME_ADVERTISEMENT);
    // テーブル名
    /** テーブル名：広告 **/
    public static final String TABLE_NAME_ADVERTISEMENT = "advertisement";
    /** テーブル名：キャラクター **/
    public static final String TABLE_NAME_CHARACTER = "charactor";

    // カラム名（ 共通 ）
    /** 識別ID **/
    public static final String ID = "ID";
    /** 広告区分（ 0:通知表示のみ ／ 1:キャラクター発話＋通知表示 ） **/
    public static final String TYPE = "TYPE";
    /** 広告文 **/
    public static final String NOTIFICATION = "NOTIFICATION";
    /** 機器種別 **/
    public static final String DEVICE = "DEVICE";
    /** リンク先URL **/
    public static final String LINK = "LINK";
    /** タップ表示アイコンパス **/
    public static final String ICON = "ICON";
    /** 広告開始日 **/
    public static final String STARTDATE = "STARTDATE";
    /** 広告終了日 **/
    public static final String ENDDATE = "ENDDATE";

    // カラム名（ 広告 ）
    /** 掲載間隔 **/
    public static final String INTERVAL = "INTERVAL";
    /** 掲載回数制限 **/
    public static final String LIMIT = "EXPOSURE_LIMIT";

    // カラム名（ キャラクター ）
    /** キャラクター名 **/
    public static final String CHARA_NAME = "CHARA_NAME";
    /** 表示キャラクター **/
    public static final String CHARA_DISP = "CHARA_DISP";
    /** 発話内容 **/
    public static final String CHARA_SPEAK = "CHARA_SPEAK";

}
