package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime (dangerous) permissions that the app's manifest asks for: the ones the permission
 * screens request and the planners check.
 */
public abstract class RuntimePermissions {
    private static String[] cached;

    /** Every dangerous permission in the manifest, read from the package manager. */
    public static String[] getAllPermissionArray(Context context) {
        PackageManager pm = context.getPackageManager();
        List<String> result = new ArrayList<>();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (isDangerous(pm, permission)) {
                        result.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always found.
        }
        return result.toArray(new String[0]);
    }

    private static boolean isDangerous(PackageManager pm, String permission) {
        try {
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            return (info.getProtection() & PermissionInfo.PROTECTION_DANGEROUS) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String[] getRequiredPermissions(Context context) {
        return getAllPermissionArray(context);
    }

    /** getAllPermissionArray, read once; the manifest does not change while the app runs. */
    public static synchronized String[] getCachedPermissions(Context context) {
        if (cached == null) {
            cached = getAllPermissionArray(context);
        }
        return cached;
    }
}
