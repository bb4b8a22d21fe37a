package com.google.android.vending.expansion.downloader;

import android.content.Context;

/**
 * Stand-in for the Play expansion-file downloader library (not served by the registry): only the
 * expansion file name that app.content's ObbCleaner asks for. Expansion files are named
 * "main.<version>.<package>.obb" and "patch.<version>.<package>.obb".
 */
public class Helpers {
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }
}
