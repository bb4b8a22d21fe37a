package app.content;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The version of the app's expansion (OBB) files: they are named by the version code of the app
 * that delivered them.
 */
public abstract class ExpansionClientBase {
    public static int getResourceVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
