package jp.co.welrirel.android.environment.db.contact;

/**
 * TVレコメンデーションのリスナクラス。
 */
public class TvRecommend {

    /**
     * リスナのタイプを表す文字列
     */
    public static final String LISTENER_TYPE = "TvRecommend";

}
