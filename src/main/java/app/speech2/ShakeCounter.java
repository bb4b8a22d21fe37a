/*
 * Keeps a count of consecutive shakes in the shared AppPreferences store under a single key. The
 * static methods read, increment and reset that one stored value.
 */
package app.speech2;

import settings.AppPreferences;

public abstract class ShakeCounter {
    /**
     * 続けて揺らされた回数を表すカウンターを１増加させる。
     */
    public static void incrementShakeCount() {
        int cnt = getShakeCount();
        cnt++;

        AppPreferences.getInstance().putInt("ShakeCountKey", cnt);
    }

    /**
     * 続けて揺らされた回数を表すカウンターをリセットする。
     */
    public static void resetShakeCount() {
        AppPreferences.getInstance().putInt("ShakeCountKey", 0);
    }

    /**
     * 続けて揺らされた回数を表すカウンターを返す。
     */
    public static int getShakeCount() {
        return AppPreferences.getInstance().getInt("ShakeCountKey");
    }
}
