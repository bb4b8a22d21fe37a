/*
 * Computes the uppercase hex SHA-256 of an installed package's signing certificate and compares it
 * with a list of colon-separated hex hashes. The permission variant first finds the package that
 * defines a permission and then hashes that package. Every lookup failure, null input or
 * multi-signer package gives a null hash, and a null hash never equals any list entry.
 */
package signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public abstract class PackageSignatures {
    /**
     * Two uppercase hex digits per byte, with no separators: bytes {0x0A, 0xFF} give "0AFF", and a
     * 32-byte digest gives 64 characters. Null input passes through as null.
     */
    private static String toHex(final byte[] bytes) {
        if (bytes == null)
            return null;

        final StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static byte[] sha256(final byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            // Null here flows through toHex as a null hash.
            return null;
        }
    }

    public static String getPackageSignatureHash(final Context context,
            final String packageName) {
        if (packageName == null)
            return null;

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            // Packages with zero or several signatures yield null and so never match any list
            // entry.
            if (info.signatures.length != 1)
                return null;

            Signature signature = info.signatures[0];
            return toHex(sha256(signature.toByteArray()));
        } catch (NameNotFoundException e) {
            return null;
        }
    }

    public static String getPermissionSignatureHash(final Context context,
            final String permission) {
        if (permission == null)
            return null;

        PackageManager pm = context.getPackageManager();
        try {
            PermissionInfo info = pm.getPermissionInfo(permission,
                    PackageManager.GET_META_DATA);
            // Hashes the package that declares the permission, not the package that holds it.
            return getPackageSignatureHash(context, info.packageName);
        } catch (NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isPackageSignatureTrusted(final Context context,
            final String packageName, final List trustedHashes) {
        if (trustedHashes == null) {
            return false;
        }

        String packageHash = getPackageSignatureHash(context, packageName);
        for (String hash : (List<String>) trustedHashes) {
            // Colons are stripped so "0A:FF" compares with "0AFF"; equals is case-sensitive, so
            // entries must be uppercase to match toHex output. A non-String element throws
            // ClassCastException.
            final String hash2 = hash.replaceAll(":", "");
            if (hash2.equals(packageHash)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPermissionSignatureTrusted(final Context context,
            final String permission, final List trustedHashes) {
        if (trustedHashes == null) {
            return false;
        }

        String permissionHash = getPermissionSignatureHash(context, permission);
        for (String hash : (List<String>) trustedHashes) {
            final String hash2 = hash.replaceAll(":", "");
            if (hash2.equals(permissionHash)) {
                return true;
            }
        }
        return false;
    }
}
