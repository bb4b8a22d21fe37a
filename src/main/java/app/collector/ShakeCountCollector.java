/*
 * Answers two shake-count variables. One is today's total read from ShakeCountStore; the other is
 * the current continuous count read from ShakeCounter, raised to at least 1. Each value is logged
 * and written as a float.
 */
package app.collector;

import android.content.Context;

import app.db.ShakeCountStore;
import app.speech2.ShakeCounter;
import app.util.DebugLog;

/**
 * 振った回数を送信です。
 *
 */
public class ShakeCountCollector extends AbstractDataCollector {
    private Context context;

    public ShakeCountCollector(final Context context) {
        this.context = context;
        addVariable(ValueType.Number, "TodayShakeCount");
        addVariable(ValueType.Number, "ContinuousShakeCount");
    }

    @Override
    void loadVariable(String pluginId, final String... opts) {
        // equals is called on pluginId itself, so a null name throws NullPointerException here.
        if (pluginId.equals("TodayShakeCount")) {
            int shakeCountToday = ShakeCountStore.getShakeCountToday(context);
            DebugLog.debugLog("ShakeCountCollector",
                "TodayShakeCount: " + shakeCountToday);
            putNumber("TodayShakeCount", (float) shakeCountToday, opts);
        } else if (pluginId.equals("ContinuousShakeCount")) {
            int shakeCount = ShakeCounter.getShakeCount();
            // 最低でも 1 で入れるようにします。
            if (1 > shakeCount) {
                shakeCount = 1;
            }
            DebugLog.debugLog("ShakeCountCollector",
                "ContinuousShakeCount: " + shakeCount);
            putNumber("ContinuousShakeCount", (float) shakeCount, opts);
        }
    }
}
