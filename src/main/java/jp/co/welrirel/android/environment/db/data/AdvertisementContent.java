package jp.co.welrirel.android.environment.db.data;

/**
 * Advertisementのデータクラス。
 */
public class AdvertisementContent {
    /**
     * All fields are final and there are no setters, so an instance keeps the values it was built
     * with.
     */
    private final String mDisplayContent;
    private final String mNotification;
    private final String mIcon;
    private final String mUrl;
    private final long mStartTime;
    private final long mEndTime;
    private final String mSpeakContent;
    private final int mLimit;
    private final long mInterval;
    private final int mType;

    /**
     * コンストラクタ。
     *
     * @param start_time  出力指定コンテンツ表示開始時間
     * @param end_time    出力指定コンテンツ表示終了時間
     * @param limit       出力指定コンテンツ通知上限回数。
     * @param interval    出力指定コンテンツ通知間隔秒数
     * @param speak      音声発話一致用データ
     * @param displayContent カード表示情報
     * @param notification 通知文字情報
     * @param icon 通知アイコン情報
     * @param url リンク
     * @param type 通知タイプ
     */

    public AdvertisementContent(long start_time, long end_time, int limit, long interval, String speak,
            String displayContent, String notification, String icon, String url, int type) {

        // The argument order (times, limit, interval, speech text, then display strings) is not
        // the field order. Callers must follow the parameter list. String arguments are stored as
        // given, so null stays null.
        this.mStartTime = start_time;
        this.mEndTime = end_time;
        this.mLimit = limit;
        this.mInterval = interval;
        this.mSpeakContent = speak;
        this.mDisplayContent = displayContent;
        this.mNotification = notification;
        this.mIcon = icon;
        this.mUrl = url;
        this.mType = type;
    }
    /**
     * 開始時間を返す。
     *
     * @return long
     */
    public long getStartTime() {
        return this.mStartTime;
    }

    /**
     * 終了時間を返す。
     *
     * @return long
     */
    public long getEndTime() {
        return this.mEndTime;
    }

    /**
     * 上限回数を返す。
     *
     * @return int
     */
    public int getLimit() {
        return this.mLimit;
    }

    /**
     * 通知間隔を返す。
     *
     * @return long
     */
    public long getInterval() {
        return this.mInterval;
    }

    /**
     * 音声発話用文言を返す。
     *
     * @return String
     */
    public String getSpeakContent() {
        return this.mSpeakContent;
    }

    /**
     * カード表示情報を返す。
     *
     * @return String
     */
    public String getDisplayContent() {
        return this.mDisplayContent;
    }

    /**
     * 通知文字情報を返す。
     *
     * @return String
     */
    public String getNotificationContent() {
        // Returns the value passed as the notification argument. The getter name differs from the
        // field name.
        return this.mNotification;
    }

    /**
     * 通知アイコン情報を返す。
     *
     * @return String
     */
    public String getNotificationIcon() {
        return this.mIcon;
    }

    /**
     * リンクを返す。
     *
     * @return {@link String}
     */
    public String getUrl() {
        return this.mUrl;
    }

    /**
     * タイプを返す。
     *
     * @return type
     */
    public int getType() {
        return this.mType;
    }

}
