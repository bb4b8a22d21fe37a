package jp.co.welrirel.android.environment.db.contact;

/**
 * ロボドックへのイベントに関する情報を保持します。
 * 
 */
public class ValvaVioState{

    /**
     * ロボドックの接続状態を変更したことを通知するリスナー種別
     */
    public static final String LISTENER_TYPE = "ValvaVioState";
    
    /**
     * ロボドック接続状態 
     */
    public static final String KEY_CONNECTED = "CONNECTED";
    
    /**
     * 状態変更イベント種別
     */
    public static final String EVENT_CHANGE_CONNECTSTATE = "ChangeConnectState";
}
