/*
 * Reads and writes one boolean flag through SharedDataStore under a fixed key, and reading gives
 * false when the flag was never stored.
 */
package app.db;

import android.content.Context;

public abstract class DailyAreaPrefs {
    public static boolean isDailyAreaJudged(Context context) {
        return SharedDataStore.getBoolean(context, "default_daily_area_judged", false);
    }

    public static void setDailyAreaJudged(Context context, boolean judged) {
        SharedDataStore.putBoolean(context, "default_daily_area_judged", judged);
    }
}
