package hardware;

import android.content.Context;

import jp.co.welrirel.android.systemwrapper.LedControl;

/**
 * The notification LED of the three-light model, driven through the system service's RGB call
 * (LedControl); without the maker's library the calls do nothing.
 */
public class LedManager {

    private static LedManager instance;

    private LedManager() {
    }

    public static synchronized LedManager get(Context context) {
        if (instance == null) instance = new LedManager();
        return instance;
    }

    public void setRgb(int red, int green, int blue) {
        LedControl.setLedRgb(red, green, blue);
    }

    public void turnOff() {
        setRgb(0, 0, 0);
    }
}
