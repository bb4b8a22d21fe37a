/*
 * Reports whether location is usable on the device as the boolean variable IsGpsSetting,
 * registered in the constructor and filled in loadVariable through LocationModeUtils. A missing
 * system setting is logged and reported as false, so the variable still receives a value.
 */
package app.collector;

import android.content.Context;
import android.provider.Settings;

import app.util.DebugLog;
import app.util.LocationModeUtils;

public class GpsSettingCollector extends AbstractDataCollector {
    private final Context context;

    GpsSettingCollector(Context context) {
        this.context = context;
        addVariable(ValueType.Boolean, "IsGpsSetting");
    }

    private boolean isGpsEnabled() throws Settings.SettingNotFoundException {
        return LocationModeUtils.isLocationUsable(context);
    }

    @Override
    void loadVariable(String name, String... options) {
        // Other names are ignored; only the one registered name is filled here.
        if (name.equals("IsGpsSetting")) {
            Boolean isEnabled;
            try {
                isEnabled = isGpsEnabled();
            } catch (Settings.SettingNotFoundException e) {
                DebugLog.logInfo("GpsSettingCollector", e.getMessage());
                isEnabled = Boolean.FALSE;
            }
            putBoolean("IsGpsSetting", isEnabled);
        }
    }
}
