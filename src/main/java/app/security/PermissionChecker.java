/*
 * Resolves a permission to the certificate hash of the package that declares it, then matches that
 * hash against a caller-supplied list of fingerprints. The hashing is done by SignatureVerifier.
 */
package app.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.List;

public abstract class PermissionChecker {
    /**
     * Returns null for a null name, an unknown permission, or a protection level other than
     * signature.
     */
    public static String getPermissionSignature(Context context, String permissionName) {
        if (permissionName == null) {
            return null;
        }
        try {
            // 128 = PackageManager.GET_META_DATA
            PermissionInfo permissionInfo = context.getPackageManager().getPermissionInfo(permissionName, 128);
            String packageName = permissionInfo.packageName;
            // 2 = PermissionInfo.PROTECTION_SIGNATURE
            if (permissionInfo.protectionLevel != 2) {
                // The exact comparison means any level other than plain 2 returns null, including
                // 2 combined with extra flag bits.
                return null;
            }
            return SignatureVerifier.getSignatureHash(context, packageName);
        } catch (PackageManager.NameNotFoundException unused) {
            return null;
        }
    }

    public static boolean isPermissionTrusted(Context context, String permissionName, List hashList) {
        if (hashList == null) {
            return false;
        }
        String permissionSignature = getPermissionSignature(context, permissionName);
        // Colons are stripped from each entry, so "AB:CD" matches "ABCD". The comparison is
        // case-sensitive against uppercase hex, and a null signature matches nothing.
        for (String hash : (List<String>) hashList) {
            if (hash.replaceAll(":", "").equals(permissionSignature)) {
                return true;
            }
        }
        return false;
    }
}
