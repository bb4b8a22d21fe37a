package jp.co.welrirel.android.environment.db.contact;

/**
 * クレードル取り外し後電池利用時間取得用インテントのデータクラス.
 * クレードル取り外し後からの電池の残量、クレードルの状態をまとめて保持するためのクラス
 *
 */
public class BatteryChargeData {

    /**
     * コンストラクタ.
     */
    private BatteryChargeData() {
    }

    /**
     * インタンスデータを保持するキー値.
     */
    public static final String KEY_BATTERY_POWER = "BatteryPowerKey";

    /**
     * インタンスデータを保持するキー値.
     */
    public static final String KEY_CHARGE_STATE = "ChargeStateKey";

    /**
     * 取り外し状態の詳細.
     */
    public enum ChargeState {
       /** 外された状態 */
       START,
       /** 戻された状態 */
       STOP
    }
}
