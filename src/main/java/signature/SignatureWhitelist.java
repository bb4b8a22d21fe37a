/*
 * Decides whether a caller of a ContentProvider passes a signature check against a hash list that
 * is built lazily and cached per process. BuildCheck chooses the test: when enabled, the hash of
 * the package declaring a fixed permission is compared; when disabled, the calling package's own
 * hash is compared. If the check fails, or neither mode applies, the result falls back to whether
 * this app is debuggable. The list differs between debuggable and release builds and, for release
 * builds, can include a hash read at runtime from an installed package.
 */
package signature;

import app.device2.BuildCheck;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SignatureWhitelist {
    /**
     * Reads the FLAG_DEBUGGABLE bit of this app's own ApplicationInfo; a failed lookup counts as
     * not debuggable.
     */
    private static boolean isDebuggable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0);
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        } catch (NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * Built on first use and never rebuilt, so later package installs or updates do not change it
     * within the process.
     */
    private static List trustedSignatures = null;

    private synchronized static List getTrustedSignatures(Context context) {
        // Synchronized on the class so concurrent first calls build the list only once.
        if (trustedSignatures == null) {
                // Debuggable builds use a fixed list of signatures
                if (isDebuggable(context)) {
                        // Arrays.asList gives a fixed-size list; nothing is added to it on this
                        // branch.
                        trustedSignatures = Arrays.asList("C8:A2:E9:BC:CF:59:7C:2F:B6:DC:66:BE:E2:93:FC:13:F2:FC:47:EC:77:BC:6B:2B:0D:52:C1:1F:51:19:2A:B8",
                                        "44:32:F9:A2:8E:1B:4D:57:AF:90:46:48:E8:62:9C:75:5A:BE:2B:DB:BF:DE:13:DB:7D:50:6C:0A:42:0A:13:D0",
                                        "52:54:0C:17:BE:10:BC:86:17:9F:3C:C9:39:EE:95:FC:1D:15:26:19:09:FB:08:0B:7C:ED:59:39:CE:27:C6:C5");
                } else {
                        // A growable list is used here because one more hash may be appended
                        // below.
                        trustedSignatures = new ArrayList<String>();
                        trustedSignatures.add(
                                        "1B:5E:87:2C:1A:31:F4:F3:23:AD:90:2B:9C:28:55:2E:84:E9:92:B7:C4:85:A5:49:53:90:A5:8B:E3:07:0B:09");
                        trustedSignatures.add(
                                        "B3:AB:AB:7C:48:E5:6B:81:07:B8:BE:C4:5C:51:21:B9:D2:F9:E1:A9:9F:60:3F:0F:69:7E:21:EE:DE:BE:02:C2");
                        trustedSignatures.add(
                                        "29:3E:65:26:20:24:2B:90:87:7B:C0:12:AE:FA:32:C4:A9:2C:D2:03:3F:C5:EA:70:25:B1:E1:AF:71:BC:7B:5C");

			trustedSignatures.add(
                                        "AB:65:0A:65:44:89:D7:10:43:1C:78:96:79:66:BA:C6:B5:86:AD:05:26:FD:A6:F6:A3:2D:5E:70:E1:F8:B0:42");

			// Also trust the signature of the installed system service package
			String packagename = "jp.co.welrirel.android.emopa.systemservice";
                        // If the package is absent or has more than one signer, the hash is null
                        // and nothing is added.
                        String hash = PackageSignatures.getPackageSignatureHash(context,
                                        packagename);
                        if (hash != null) {
                                trustedSignatures.add(hash);
                        }
                }
        }

        return trustedSignatures;
    }

    public static boolean isTrustedCaller(final Context context,
            final ContentProvider provider) {
        if (context == null)
            return false;

        // When BuildCheck reports neither enabled nor disabled, no signature test runs and only
        // the debuggable fallback decides.
        if (BuildCheck.isEnabled()) {
            if (PackageSignatures.isPermissionSignatureTrusted(context,
                    "jp.co.welrirel.android.emopar.permission.ACCESS_SETTINGS",
                    getTrustedSignatures(context))) {
                return true;
            }
        } else if (BuildCheck.isDisabled()) {
            // A null calling package gives a null hash and so no match.
            if (PackageSignatures.isPackageSignatureTrusted(context,
                    provider.getCallingPackage(), getTrustedSignatures(context))) {
                return true;
            }
        }
        // A debuggable app returns true even after a failed signature check.
        return isDebuggable(context);
    }
}
