package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;

import jp.co.welrirel.android.pedometersetting.PedometerSetting;

/**
 * 歩数計機能に関する情報を保持します。
 */
public final class Pedometer {
    
    /**
     * 歩数計設定のContentProviderのURI
     */
    public static final Uri SETTING_URI = PedometerSetting.CONTENT_URI;
    
    
    /**
     * 歩数計設定でリセット時間が変更された際に通知されるAction
     */
    public static final String ACTION_RESETTIME_CHANGED = 
        "jp.co.welrirel.android.settings.pedometersetting.ACTION_RESETTIME_CHANGED";
    
    /**
     * 体重変更Broadcastのアクション名
     */
    public static final String ACTION_WEIGHT_CHANGED = 
        "jp.co.welrirel.android.karadamate.ACTION_WEIGHT_CHANGED";

    /**
     * 体重値変更アプリ(カラダメイトアプリ)起動Broadcastのアクション名
     */
    public static final String ACTION_START = "jp.co.welrirel.android.pedometer.ACTION_START";
    
    /**
     * 体重値変更アプリ(カラダメイトアプリ)終了Broadcastのアクション名
     */
    public static final String ACTION_STOP = "jp.co.welrirel.android.pedometer.ACTION_STOP";
    
    /**
     * 体重値変更アプリ(カラダメイトアプリ)終了Broadcast送信用intent の体重入力経路を取得するキー
     */
    public static final String INT_WEIGHT_INPUTPATH_KEY = "InputPath";
    
    /**
     * 歩数計設定でリセット時間が変更された際に通知されるIntentのKey
     */
    public static final String INT_RESETTIME_KEY = "ResetTimeInfo";
    
    
    /**
     * コンストラクタ
     */
    private Pedometer() {
        // ユーティリティクラスであるため、 インスタンス化禁止。
    }
    
}
