/*
 * Returns the first of two fixed package names that the package manager reports as installed,
 * checked in array order, or null when neither is found.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class PedometerPackageFinder {
    public static String findInstalledPackage(Context context) {
        String[] packageNames = {"jp.co.welrirel.android.karadamate", "jp.co.welrirel.android.pedometer"};
        for (int i = 0; i < 2; i++) {
            String pkg = packageNames[i];
            try {
                // A missing package throws NameNotFoundException, which is ignored so the next
                // name is tried.
                if (context.getPackageManager().getPackageInfo(pkg, 8704) != null) {
                    return pkg;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return null;
    }
}
