package obnovia;

import android.content.Context;

import jp.co.welrirel.android.robot.ObnoViaManager;
import jp.co.welrirel.android.systemwrapper.DebugLog;

public class ObnoViaFacade {

    private static final String TAG = "e";

    private final ObnoViaHandler servo;

    /**
     * The implementation is chosen once; servo is final, so support is never re-checked.
     */
    public ObnoViaFacade(Context context) {
        if (isSupported(context)) {
            DebugLog.logDebug(TAG, "ObnoViaManager is supported.");
            servo = new SupportedObnoVia(context);
        } else {
            DebugLog.logDebug(TAG, "ObnoViaManager is NOT supported.");
            servo = new UnsupportedObnoVia();
        }
    }

    /**
     * A missing library class surfaces as NoClassDefFoundError. A null instance still counts as
     * supported, leaving the retry to SupportedObnoVia.
     */
    public static boolean isSupported(Context context) {
        try {
            ObnoViaManager.createInstance(context);
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * 動作状態を取得
     */
    public int getPose() {
        return servo.getPose();
    }

    /**
     * リスナーを登録
     *
     * @param listener コールバック
     */
    public int registerListener(ServoCallback listener) {
        return servo.registerListener(listener);
    }

    /**
     * リスナーを解除
     *
     * @param listener コールバック
     */
    public void unregisterListener(ServoCallback listener) {
        servo.unregisterListener(listener);
    }
}
