/*
 * Exposes the app version code and the platform SDK level as numeric variables.
 */
package app.collector;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import settings.AppPreferences;

public class VersionVariableCollector extends AbstractDataCollector {

    private final Context context;

    VersionVariableCollector(Context context) {
        this.context = context;
        addVariable(ValueType.Number, "TargetVersion");
        addVariable(ValueType.Number, "AndroidVersion");
    }

    @Override
    void loadVariable(String key, String... args) {

        switch (key) {
            case "TargetVersion":
                // A nonzero DebugKeyUpdateVersionCode preference overrides the installed version;
                // 0 means there is no override.
                int verCode = AppPreferences.getInstance().getIntOrDefault("DebugKeyUpdateVersionCode", 0);
                if (verCode == 0) {

                    final PackageManager pm = context.getPackageManager();
                    // If the package lookup throws, the error is ignored and 0 is stored.
                    try {
                        verCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
                    } catch (final Exception ignored) {
                    }
                }
                putNumber("TargetVersion", (float) verCode);
                break;
            case "AndroidVersion":
                // SDK_INT is the platform API level, e.g. 30 for Android 11, widened to float for
                // putNumber.
                putNumber("AndroidVersion", (float) Build.VERSION.SDK_INT);
                break;
            default:
                break;
        }
    }
}
