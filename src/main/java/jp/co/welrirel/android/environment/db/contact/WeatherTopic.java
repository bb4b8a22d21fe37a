/*
 * Constants for a weather-topic content provider: authority, a data URI plus transaction, commit
 * and rollback URIs, column keys, the table name and a listener type. VALID_DURATION is 24h, which
 * gives 86,400,000 ms and stays inside int range before widening. Each URI's last segment matches
 * TABLE_NAME_WEATHERTOPIC or a NAME_* value.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

public final class WeatherTopic {

    /**
     * 天気トピックデータベースのContentProviderのオーソリティ.
     */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.weathertopic";
    /**
     * 天気トピックデータベースのカスタムURI(天気トピックデータ).
     */
    public static final Uri URI_WEATHERTOPIC = Uri.parse("content://" + AUTHORITY + "/" + "weathertopic");
    /**
     * 天気トピックデータベースのカスタムURI(トランザクション).
     */
    public static final Uri URI_TRANSACTION = Uri.parse("content://" + AUTHORITY + "/" + "transaction");
    /**
     * 天気トピックデータベースのカスタムURI(コミット).
     */
    public static final Uri URI_COMMIT = Uri.parse("content://" + AUTHORITY + "/" + "commit");
    /**
     * 天気トピックデータベースのカスタムURI(ロールバック).
     */
    public static final Uri URI_ROLLBACK = Uri.parse("content://" + AUTHORITY + "/" + "rollback");
    /**
     * 有効期間(24時間、ミリ秒).
     */
    public static final long VALID_DURATION = 24 * 60 * 60 * 1000;
    /**
     * Upper-case column keys for topic rows.
     */
    public static final String WORD_KEY = "WORD";
    public static final String CATEGORY_KEY = "CATEGORY";
    public static final String TIMELIMIT_KEY = "TIMELIMIT";
    public static final String EXPIRE_KEY = "EXPIRE";
    /**
     * Must match the "weathertopic" path segment of URI_WEATHERTOPIC.
     */
    public static final String TABLE_NAME_WEATHERTOPIC = "weathertopic";
    public static final String LISTENER_TYPE = "WeatherTopic";
    /**
     * トランザクション名.
     */
    public static final String NAME_TRANSACTION = "transaction";
    /**
     * コミット名.
     */
    public static final String NAME_COMMIT = "commit";
    /**
     * ロールバック名.
     */
    public static final String NAME_ROLLBACK = "rollback";

    /**
     * Blocks instantiation of this constant holder.
     */
    private WeatherTopic() {
    }
}
