/*
 * Computes an uppercase hex SHA-256 digest of a package's signing certificate and checks it
 * against a list of colon-separated fingerprints. getSignatureHash chains the package lookup,
 * sha256 and toHexString, and returns null if any step fails. isSignatureListed compares each
 * colon-stripped list entry with that result.
 */
package app.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public abstract class SignatureVerifier {
    /**
     * Two uppercase hex digits per byte, so bytes {0x0A, -1} give "0AFF"; a null input passes
     * through as null.
     */
    private static String toHexString(byte[] toHash) {
        if (toHash == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte hash : toHash) {
            hex.append(String.format("%02X", Byte.valueOf(hash)));
        }
        return hex.toString();
    }

    /**
     * Returns null if SHA-256 is unavailable, which toHexString then turns into a null hash.
     */
    private static byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException unused) {
            return null;
        }
    }

    public static String getSignatureHash(Context context, String packageName) {
        Signature[] signature;
        if (packageName == null) {
            return null;
        }
        try {
            // 64 = PackageManager.GET_SIGNATURES; only single-signer packages are accepted
            signature = context.getPackageManager().getPackageInfo(packageName, 64).signatures;
            if (signature.length != 1) {
                // A package with zero or several signers yields null, so it can never match a list
                // entry.
                return null;
            }
            return toHexString(sha256(signature[0].toByteArray()));
        } catch (PackageManager.NameNotFoundException unused) {
            return null;
        }
    }

    /**
     * Returns false for a null list, an unknown package, or a hash that equals no colon-stripped
     * entry.
     */
    public static boolean isSignatureListed(Context context, String packageName, List hashList) {
        if (hashList == null) {
            return false;
        }
        String signatureHash = getSignatureHash(context, packageName);
        for (String hash : (List<String>) hashList) {
            if (hash.replaceAll(":", "").equals(signatureHash)) {
                return true;
            }
        }
        return false;
    }
}
