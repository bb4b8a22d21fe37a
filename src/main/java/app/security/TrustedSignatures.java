/*
 * Chooses one of two fixed lists of colon-separated SHA-256 certificate fingerprints, depending on
 * whether the running app is debuggable. The list is then used to check a named permission's
 * declaring package through PermissionChecker, and a named package through SignatureVerifier. The
 * list is picked on first use and kept in a static field.
 */
package app.security;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

public abstract class TrustedSignatures {
    /**
     * Filled on the first lookup and never reset, so the debuggable flag is read only once per
     * process.
     */
    private static List cachedSignatures;

    /**
     * A failed lookup of the app's own info counts as not debuggable, which selects the second
     * list.
     */
    private static boolean isDebuggable(Context context) {
        try {
            // 2 = ApplicationInfo.FLAG_DEBUGGABLE
            if ((context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).flags & 2) == 2) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException unused) {
        }
        return false;
    }

    private static List getTrustedSignatures(Context context) {
        if (cachedSignatures == null) {
            if (isDebuggable(context)) {
                cachedSignatures = Arrays.asList(new String[]{"C8:A2:E9:BC:CF:59:7C:2F:B6:DC:66:BE:E2:93:FC:13:F2:FC:47:EC:77:BC:6B:2B:0D:52:C1:1F:51:19:2A:B8", "52:54:0C:17:BE:10:BC:86:17:9F:3C:C9:39:EE:95:FC:1D:15:26:19:09:FB:08:0B:7C:ED:59:39:CE:27:C6:C5"});
            } else {
                cachedSignatures = Arrays.asList(new String[]{"1B:5E:87:2C:1A:31:F4:F3:23:AD:90:2B:9C:28:55:2E:84:E9:92:B7:C4:85:A5:49:53:90:A5:8B:E3:07:0B:09", "29:3E:65:26:20:24:2B:90:87:7B:C0:12:AE:FA:32:C4:A9:2C:D2:03:3F:C5:EA:70:25:B1:E1:AF:71:BC:7B:5C"});
            }
        }
        return cachedSignatures;
    }

    public static boolean isBackupPermissionTrusted(Context context) {
        // True only when the named permission has plain signature protection and its declaring
        // package's single-signer hash is in the chosen list.
        return PermissionChecker.isPermissionTrusted(context, "jp.co.welrirel.android.emopar.activity.DATABACKUP_PERMISSION", getTrustedSignatures(context));
    }

    public static boolean isEmopPackageTrusted(Context context) {
        // True only when the named package has exactly one signer whose hash is in the chosen
        // list.
        return SignatureVerifier.isSignatureListed(context, "jp.co.welrirel.android.emopar", getTrustedSignatures(context));
    }
}
