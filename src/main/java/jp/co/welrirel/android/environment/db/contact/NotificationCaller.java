package jp.co.welrirel.android.environment.db.contact;

/**
 * 通知を行うアプリへDBに保存した通知をbroadcastするクラス.
 *
 */
public class NotificationCaller {

    /** プラグイン登録種別. */
    public static final String LISTENER_TYPE = "NotificationCaller";

    /** 新しい通知を出す際のアクション. */
    public static final String ACTION_POST_NOTIFICATION =
            "jp.co.welrirel.android.emopar.planner.notification.ACTION_POST_NOTIFICATION";

    /** 通知を削除する際のアクション. */
    public static final String ACTION_REMOVE_NOTIFICATION =
            "jp.co.welrirel.android.emopar.planner.notification.ACTION_REMOVE_NOTIFICATION";

    /** 通知送信用のbundleのキー. */
    public static final String EXTRA_NOTIFICATIONS_BUNDLE = "extra_notifications_bundle";

    /** key。IDのリスト. */
    public static final String KEY_NOTIFICATIONS_LIST = "key_notifications_list";

    /** key。パッケージ名. */
    public static final String KEY_PACKAGE_NAME = "key_package_name";

    /** key。タイトル. */
    public static final String KEY_TITLE = "key_title";

    /** key。テキスト. */
    public static final String KEY_SUB_TEXT = "key_sub_text";

    /** key。テキスト（長い）. */
    public static final String KEY_TEXT = "key_text";

    /** key。サウンド. */
    public static final String KEY_SOUND = "key_sound";

    /** key。TickerText. */
    public static final String KEY_TICKER_TEXT = "key_ticker_text";

    /** key。グループのキー. */
    public static final String KEY_GROUP_KEY = "key_group_key";

    /** 通知グループの親フラグ用 key. */
    public static final String KEY_GROUP_SUMMARY = "key_group_summary";

    /** 子であることを示す key. */
    public static final String KEY_GROUP_CHILD = "key_group_child";

    /** 投稿済みフラグ用 key. */
    public static final String KEY_IS_POSTED = "key_is_posted";

    /** 消去可否 key. */
    public static final String KEY_CLEARABLE = "key_clearable";

    /** 削除不可フラグ用 key. */
    public static final String KEY_ON_GOING = "key_on_going";

    /** 通知数 key. */
    public static final String KEY_NUMBER = "key_number";

    /** 投稿時間 key. */
    public static final String KEY_POST_TIME = "key_post_time";

    /**
     * 空のコンストラクタ.
     */
    private NotificationCaller() {
    }

}
