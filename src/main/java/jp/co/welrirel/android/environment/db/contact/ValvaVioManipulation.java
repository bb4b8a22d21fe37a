package jp.co.welrirel.android.environment.db.contact;

/**
 * ロボドックへのイベントに関する情報を保持します。
 * 
 */
public class ValvaVioManipulation {
    /**
     * 制御タイプ 状態が開始
     */
    public static final int STATE_START = 1;
    
    /**
     * 制御タイプ 状態が停止
     */
    public static final int STATE_STOP = 0;
    
    /**
     * ロボドックの制御状態の変更を通知するリスナー種別
     */
    public static final String LISTENER_TYPE_STATECHANGE = 
        "ValvaVioManipulationStateChange";
    
    /**
     * ロボドックの制御状態を問い合わせるリスナー種別
     */
    public static final String LISTENER_TYPE = "ValvaVioManipulation";
    
    /**
     * ロボドックの制御状態の問い合わせリスナー種別用パラメータキー
     */
    public static final String PARAM_RESULT = "ValvaVioManipulationStateResult";
    
    /**
     * 設定する制御状態キー
     */
    public static final String PARAM_STATE = "ValvaVioManipulationState";
    
    /**
     * ロボドックの制御状態を変更する理由キー
     */
    public static final String PARAM_REASON = "ValvaVioManipulationStateReason";
    
    /**
     * 変更の理由
     * EMOPAシナリオの為
     */
    public static final String REASON_EMOPA_SCENARIO = "EmopaScenario";
    
    /**
     * 変更の理由
     * EMOPA発話の為
     */
    public static final String REASON_EMOPA_SPEAK = "EmopaSpeak";
    
    /**
     * 変更の理由
     * EMOPAメモ受付の為
     */
    public static final String REASON_EMOPA_MEMO = "EmopaMemo";
    
    /**
     * 変更の理由
     * 呼び出しの為
     */
    public static final String REASON_CALL_TRIGGER = "CallTrigger";
    
    /**
     * 変更の理由
     * アラームの為
     */
    public static final String REASON_ALARM_TRIGGER = "AlarmTrigger";
    
    /**
     * 変更の理由
     * 大会話モードの為
     */
    public static final String REASON_SCREEN_ON = "ScreenOn";
    
    /**
     * 変更の理由
     * EMOPAの発話終了の為
     */
    public static final String REASON_EMOPA_FINISHSPEAK = "EmopaSpeakFinish";
    
    
    /**
     * 顔検出パラメータキー
     */
    public static final String KEY_FACEDETECT = "FACE_DETECT";
    
    /**
     * 顔検出パラメータ viewRectkey 幅
     */
    public static final String FACEPARAM_WIDTH = "width";
    
    /**
     * 顔検出パラメータ viewRectkey 高さ
     */
    public static final String FACEPARAM_HEIGHT = "height";
    
    /**
     * 顔検出パラメータ 笑顔度
     */
    public static final String FACEPARAM_SMILEPROBABILITY = "smilingProbability";
    
    /**
     * シナリオ実行要求キー
     */
    public static final String PARAM_SCENARIO = "SCENARIO_DATA";
    
	/**
	 * コマンド実行アプリ用コマンドキー
	 */
	public static final String PARAM_COMMAND = "COMMAND";
	
	/**
	 * コマンド実行アプリ用コマンド遅延用キー
	 */
	public static final String PARAM_DELAY = "COMMAND_DELAY";
	
    /**
     * コマンドキー
     * 探索開始
     */
    public static final String COMMAND_KEY_STARTSEARCH = "StartSearch";
    
    /**
     * コマンドキー
     * 探索停止
     */
    public static final String COMMAND_KEY_STOPSEARCH = "StopSearch";
    
    /**
     * コマンドキー
     * シナリオ開始
     */
    public static final String COMMAND_KEY_STARTSCENARIO = "StartScenario";
    
    /**
     * コマンドキー
     * シナリオ停止
     */
    public static final String COMMAND_KEY_STOPSCENARIO = "StopScenario";
    
    /**
     * 操作結果のキー
     * 
     */
    public static final String KEY_RESULT = "CONNECTED";
}
