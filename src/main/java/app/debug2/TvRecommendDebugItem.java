/*
 * Fills the TvRecommendPlanner preference keys with one fixed sample program, then confirms with a
 * toast.
 */
package app.debug2;

import android.content.Context;
import android.widget.Toast;

import settings.AppPreferences;

public class TvRecommendDebugItem extends DebugItem {
    public TvRecommendDebugItem(Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "もうすぐ始まるテレビ番組";
    }

    @Override
    public String getKey() {
        return "TvRecommend";
    }

    @Override
    public void showDialog() {
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.putString("TvRecommendPlanner_KEY_PROGRAM_NAME", "世界不思議発見");
        prefs.putString("TvRecommendPlanner_KEY_PROGRAM_NAME_KANA", "セカイフシギハッケン");
        // 1000*60*10 is 600,000 ms, so the program start is ten minutes after the moment this item
        // runs.
        prefs.putLong("TvRecommendPlanner_KEY_PROGRAM_START_TIME", System.currentTimeMillis() + (1000 * 60 * 10));
        prefs.putString("TvRecommendPlanner_KEY_STATION_NAME", "テレビ朝日");
        prefs.putString("TvRecommendPlanner_KEY_CATEGORY_NAME", "バラエティー");
        prefs.putBoolean("TvRecommendPlanner_KEY_IS_NEW_PROGRAM", false);
        prefs.putString("TvRecommendPlanner_KEY_KT_CODE", "0000");
        prefs.putString("TvRecommendPlanner_KEY_KEYWORD", "不思議");
        prefs.putInt("TvRecommendPlanner_KEY_KEYWORD_TYPE", 0);
        // The message reuses getTitle(), so the toast reads as the title followed by the set
        // confirmation.
        Toast.makeText(getContext(), getTitle() + "をセットしました", Toast.LENGTH_SHORT).show();
    }
}
