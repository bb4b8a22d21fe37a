/*
 * Reports the whole seconds elapsed since a start time stored in the private "StayTimeCache"
 * preferences.
 */
package app.collector;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 滞在秒数を返す数値型の変数プロバイダ。
 */
public class StayTimeProvider extends AbstractDataCollector {
    private Context context;

    /**
     * コンストラクタ
     *
     * @param context アプリケーションコンテキスト
     */
    public StayTimeProvider(Context context) {
        this.context = context;

        addVariable(ValueType.Number, "StayTime");
    }

    @Override
    void loadVariable(String key, String... options) {

        // 記録された開始時刻を取得する
        long start = 0;
        SharedPreferences privatePrefs = context.getSharedPreferences("StayTimeCache", Context.MODE_PRIVATE);
        start = privatePrefs.getLong("Time", 0L);

        // A missing entry reads as 0, meaning no start is recorded, so the value is null.
        if (start == 0) {
            this.putNumber("StayTime", null);
        } else {
            long time = System.currentTimeMillis();
            // Example: a start 125,500 ms ago gives 125 after integer division, before conversion
            // to float.
            this.putNumber("StayTime", (float) ((time - start) / 1000));
        }
    }
}
