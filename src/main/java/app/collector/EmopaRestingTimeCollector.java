/*
 * Reports the seconds elapsed since the stored resting timestamp, or null when none is stored or
 * it lies in the future.
 */
package app.collector;

import android.content.Context;

import app.device2.LorroDorManager;

/**
 * エモパーの停止からの経過時間(秒)
 */
public class EmopaRestingTimeCollector extends AbstractDataCollector {

    private final Context context;

    EmopaRestingTimeCollector(Context context) {
        this.context = context;
        addVariable(ValueType.Number, "EmopaRestingTime");
    }

    @Override
    void loadVariable(String key, String... options) {

        if (key.equals("EmopaRestingTime")) {
            LorroDorManager edm = LorroDorManager.getInstance(context);
            long downTime = edm.getLong("KeyRestingTime", 0L);
            // Zero, the default when the key is missing, means no resting time.
            if (downTime <= 0) {
                this.putNumber("EmopaRestingTime", null);
                return;
            }
            // Integer division drops fractions: 90.9 s ago gives 90.
            long secTime = (System.currentTimeMillis() - downTime) / 1000;
            if (secTime < 0) {
                this.putNumber("EmopaRestingTime", null);
                return;
            }
            this.putNumber("EmopaRestingTime", (float)secTime);
        }
    }
}
