package app.db;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * The battery level in percent, read from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public abstract class BatteryMonitor {

    /** 0 to 100, or -1 when the level is not known. */
    public static int getBatteryLevel(Context context) {
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) {
            return -1;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        return level * 100 / scale;
    }

    public static int getBatteryPower(Context context) {
        return getBatteryLevel(context);
    }
}
