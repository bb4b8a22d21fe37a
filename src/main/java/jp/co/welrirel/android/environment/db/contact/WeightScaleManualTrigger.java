/*
 * Holds only the listener-type string for a scale's manual-mode event.
 */
package jp.co.welrirel.android.environment.db.contact;

public class WeightScaleManualTrigger {

    /**
     * 体重計連動で、体重計本体からマニュアルモードに入った時の処理を表す.
     */
    public static final String LISTENER_TYPE = "WeightScaleManualTrigger";

    private WeightScaleManualTrigger() {
        // スタティックのみ定義するため、デフォルトコンストラクタを無効にする.
    }

}
