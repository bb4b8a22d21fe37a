/*
 * Takes Build.ID as the build code when it has exactly five characters, else Build.DISPLAY, and
 * classifies that code as a Japan build or not.
 */
package app.advertising;

import android.os.Build;

public abstract class BuildInfo {
    public static String getBuildCode()
    {
        String buildId = Build.ID;

        if (buildId.length() == 5) {
            return buildId;
        }

        return Build.DISPLAY;
    }

    public static boolean isJapanBuild()
    {
        String buildCode = getBuildCode();

        if (buildCode.length() == 5) {
            return buildCode.startsWith("S");
        }

        // Checks the characters at index 2 and 3, so "abJPx1" gives true; a code shorter than four
        // characters throws StringIndexOutOfBoundsException.
        return "JP".equals(buildCode.substring(2, 4));
    }
}
