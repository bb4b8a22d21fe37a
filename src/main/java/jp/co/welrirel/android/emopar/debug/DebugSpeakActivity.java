package jp.co.welrirel.android.emopar.debug;

import android.app.Activity;

/**
 * Debug speak screen: only its BGM pattern table is used (BgmManager.addPattern).
 */
public class DebugSpeakActivity extends Activity {

    /**
     * File name of a BGM pattern in files/bgm/: pattern 3 gives "bgm03.aac". A pattern below 1
     * has no file and gives "".
     */
    public static String getBgmName(int pattern) {
        if (pattern < 1) {
            return "";
        }
        return String.format(java.util.Locale.US, "bgm%02d.aac", pattern);
    }
}
