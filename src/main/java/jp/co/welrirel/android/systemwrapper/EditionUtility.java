/*
 * Classifies the running build: which edition is installed, which model lists the device is in,
 * and version numbers taken from the display ID, the security patch date and the version manager.
 * getEdition decides the edition by the system service package's version suffix, then by whether
 * DurableFile loads, then by a hardware feature, and every is*Edition predicate goes through it.
 * The edition and the version manager value are kept in static fields under the class lock.
 */
package jp.co.welrirel.android.systemwrapper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.android.emopar.library.DurableFile;
import jp.co.welrirel.android.emopar.systemservice.VersionManager;

public abstract class EditionUtility {

    /**
     * Last computed edition. When the library check passes it is reassigned on every call;
     * otherwise it is computed on the first call and reused.
     */
    private static Edition currentEdition = null;

    private static final List legacyModels =
            Arrays.asList("SH-03G", "SH-01H", "SH-02H", "SHV32");

    private static final List kddiModels =
            Arrays.asList("IDY", "SHV36");

    private static final List specialModels =
            Arrays.asList("SH-M11", "901SH", "SH-RM11", "SHV46");

    /**
     * -1 means not yet fetched; getVersion replaces it with the version manager result, or with 0
     * when that class or method is missing.
     */
    private static int cachedVersion = -1;

    /**
     * Reads each part as a base-36 number, appends it as at least two decimal digits, then parses
     * the joined string. For the parts 1, 0, 1 and E this gives 01, 00, 01 and 14, so 01000114
     * becomes 1000114.0.
     */
    private static Float parseVersionParts(String[] versions) {
        StringBuilder doubleNumber = new StringBuilder();
        for (String numberString : versions) {
            doubleNumber.append(String.format(Locale.getDefault(), "%02d", Integer.parseInt(numberString, 36)));
        }
        return Float.valueOf(doubleNumber.toString());
    }

    /**
     * Tries the three display ID shapes in order and returns null for anything else.
     */
    private static Float parseDisplayVersion(String id) {
        Pattern pattern1 = Pattern.compile("^\\d{2}.\\d{2}.\\d{2}$"); // 例: 01.01.00
        Pattern pattern2 = Pattern.compile("^S[0-9A-Z]{4}$"); // 例: SDPK1
        Pattern pattern3 = Pattern.compile("^[0-9A-Z]{4}_\\d{1}_\\d{2}[0-9A-Z]{1}$"); // 例: JAI5_1_01E
        Matcher matcher1 = pattern1.matcher(id);
        Matcher matcher2 = pattern2.matcher(id);
        Matcher matcher3 = pattern3.matcher(id);

        // Any exception during parsing is swallowed, so the method falls through to the null
        // return.
        try {
            if (matcher1.matches()) {
                // For 01.01.00 the dots are dropped, leaving 010100, which Float.valueOf reads as
                // 10100.0.
                String numberString = id.replace(".", "");

                if (isNumeric(numberString)) return Float.valueOf(numberString);
            } else if (matcher2.matches()) {
                // For SDPK1 every S is removed, leaving DPK1, whose base-36 digits 13, 25, 20 and
                // 1 give 13252001.0.
                return parseVersionParts(id.replace("S", "").split(""));
            } else if (matcher3.matches()) {
                String[] part = id.split("_");

                // For JAI5_1_01E the second and third parts join to 101E, which gives 1000114.0;
                // the four-character prefix is ignored.
                String tempNumber = part[1] + part[2];
                return parseVersionParts(tempNumber.split(""));
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    public static Float getDisplayId() {
        System.out.println("getDisplayId");

        final String id = Build.DISPLAY;
        // A null display ID yields null without any parsing.
        if (id != null) return parseDisplayVersion(id);

        return null;
    }

    /**
     * When the library check passes, the service package's version name decides: a suffix of fp
     * gives NFP, a suffix of w gives OVERSEA, and any other suffix, a null context or a missing
     * package gives SYSTEM_SERVICE. Otherwise the edition is worked out once: PURE if DurableFile
     * links, else LITE or NEXT_LITE by the hardware feature.
     */
    private static synchronized Edition getEdition(final Context context) {

        if (SystemServiceManager.checkLibraryAvailable(context)) {
            if (context != null) {
                PackageManager pm = context.getPackageManager();
                try {
                    PackageInfo pi = pm.getPackageInfo(
                            "jp.co.welrirel.android.emopa.systemservice", 0);

                    String version = pi.versionName;
                    if (version.endsWith("fp")) {
                        currentEdition = Edition.NFP;
                        return currentEdition;
                    } else if (version.endsWith("w")) {
                        currentEdition = Edition.OVERSEA;
                        return currentEdition;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            currentEdition = Edition.SYSTEM_SERVICE;
        } else {
            if (currentEdition == null) {
                try {
                    // The call serves only to see whether the DurableFile class links; its result
                    // is discarded.
                    DurableFile.getPath();
                    currentEdition = Edition.PURE;
                } catch (NoClassDefFoundError e) {
                    DebugLog.logInfo(EditionUtility.class.getSimpleName(), e.getMessage());
                    // In this branch context is used without a null check, so callers must pass a
                    // non-null one.
                    if (context.getPackageManager().hasSystemFeature(
                            "jp.co.welrirel.android.hardware.flashlight"
                    )) {
                        currentEdition = Edition.LITE;
                    } else {
                        currentEdition = Edition.NEXT_LITE;
                    }
                }
            }
        }
        return currentEdition;
    }

    /**
     * @return 現在のセキュリティパッチ日付のエポック時間。
     *         取得失敗時はnullを返す。
     */
    public static Float getSecurityPatchTime() {
        // Parses SECURITY_PATCH as midnight of that day in the default time zone and returns its
        // epoch milliseconds; text that does not begin with a yyyy-MM-dd date raises
        // ParseException and yields null.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        try {
            Date date = simpleDateFormat.parse(Build.VERSION.SECURITY_PATCH);
            return (float) date.getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Asks the version manager once under the class lock; a missing class or method stores 0,
     * which FlipCover.getFlipType treats as no cover support.
     */
    public static synchronized int getVersion() {
        if (EditionUtility.cachedVersion == -1) {
            try {
                 EditionUtility.cachedVersion = VersionManager.getVersion();
            } catch (NoClassDefFoundError | NoSuchMethodError e) {
                EditionUtility.cachedVersion = 0;
            }
        }
        return EditionUtility.cachedVersion;
    }

    public static boolean isSpecialModel() {
        return specialModels.contains(Build.MODEL);
    }

    public static boolean isLiteEdition(final Context context) {
        Edition currentEdition = getEdition(context);

        // Both LITE and NEXT_LITE count as lite; isNextLiteEdition narrows this to the second.
        return currentEdition == Edition.LITE ||
            currentEdition == Edition.NEXT_LITE;
    }

    public static boolean isNextLiteEdition(final Context context) {
        return getEdition(context) == Edition.NEXT_LITE;
    }

    /** The lite editions (the simple phones) show their text large. */
    public static boolean isLargeFontEnabled(final Context context) {
        return isLiteEdition(context);
    }

    public static boolean isLegacyModel() {
        return legacyModels.contains(Build.MODEL);
    }

    public static boolean isNfpEdition(final Context context) {
        return getEdition(context) == Edition.NFP;
    }

    /**
     * True when Float.valueOf accepts the string.
     */
    private static boolean isNumeric(String str) {
        try {
            Float.valueOf(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isOverseaEdition(final Context context) {
        return getEdition(context) == Edition.OVERSEA;
    }

    public static boolean isStandardEdition(final Context context) {
        Edition currentEdition = getEdition(context);
        // PURE and SYSTEM_SERVICE count as standard, and the other four editions do not.
        return currentEdition == Edition.PURE ||
            currentEdition == Edition.SYSTEM_SERVICE;
    }

    public static boolean isKddiSpecialModel() {
        // Both the brand and a model from the short list must match; either one alone returns
        // false.
        return "KDDI".equals(Build.BRAND) && kddiModels.contains(Build.MODEL);
    }

    /**
     * Set only by getEdition; NFP and OVERSEA come only from the service package's version suffix.
     */
    enum Edition {
        PURE,
        LITE,
        SYSTEM_SERVICE,
        NFP,
        NEXT_LITE,
        OVERSEA
    }
}
