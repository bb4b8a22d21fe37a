package app.advertising;

import android.os.Build;

public abstract class BuildInfo {
    public static String getBuildCode()
    {
        String str = Build.ID;

        if (str.length() == 5) {
            return str;
        }

        return Build.DISPLAY;
    }

    public static boolean isJapanBuild()
    {
        String str = getBuildCode();

        if (str.length() == 5) {
            return str.startsWith("S");
        }

        // Codes shorter than four characters throw StringIndexOutOfBoundsException here.
        return "JP".equals(str.substring(2, 4));
    }
}
