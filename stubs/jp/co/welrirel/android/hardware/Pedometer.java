package jp.co.welrirel.android.hardware;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the pedometer hardware API of the maker's phones (a device, not rebuilt here).
 * This machine has no such pedometer, so createInstance answers null as the API does on a phone
 * without one, and PedometerDao takes its no-pedometer path.
 */
public class Pedometer {
    private Pedometer() {
    }

    public static Pedometer createInstance(Context context) {
        return null;
    }

    public int getIntParameter(String key) {
        return 0;
    }

    public Bundle getParameters(String[] keys) {
        return new Bundle();
    }
}
